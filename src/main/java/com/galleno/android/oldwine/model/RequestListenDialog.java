/*
 * Shows a loading dialog with an animated spinner while a request runs, driven by the request's
 * lifecycle callbacks. onStartRequest shows it and restarts the animation. The finish, error and
 * cancel callbacks dismiss it, which stops the animation and drops it. onNoConnection only posts a
 * message and leaves the dialog as it is. Messages are posted to the main handler rather than
 * shown on the calling thread.
 */
package com.galleno.android.oldwine.model;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.R;

import lib.common.model.communication.interfaces.RequestLiveListener;

public class RequestListenDialog extends Dialog implements RequestLiveListener {

    AnimationDrawable anim;

    @SuppressLint("InflateParams")
    public RequestListenDialog(Context context, CharSequence message) {
        super(context, R.style.MyDialogStyle);
        setContentView(R.layout.dialog_loading);
        TextView tvMsg = (TextView) findViewById(R.id.tv_loading_msg);
        ImageView iv_loading = (ImageView) findViewById(R.id.iv_loading);
        // The spinner is started as soon as the dialog is built, before it is shown. The null
        // check covers an image view with no drawable.
        anim = (AnimationDrawable) iv_loading.getDrawable();
        if (null != anim && !anim.isRunning()) {
            anim.start();
        }
        tvMsg.setText(message);
    }


    @Override
    public void onNoConnection() {
        // This callback does not dismiss the dialog. Only the no-connection message is queued.
        App.getSuite().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                App.getInfoHandler().showMessage("无网络连接");
            }
        });
    }

    @Override
    public void onStartRequest() {
        show();
        // dismiss drops the animation, so it is taken from the view again and started.
        anim = (AnimationDrawable) ((ImageView) findViewById(R.id.iv_loading)).getDrawable();
        if (null != anim && !anim.isRunning()) {
            anim.start();
        }
    }

    @Override
    public void onConnectionError(Object e) {
        // The dialog is dismissed first, and then the error message is queued on the main handler.
        dismiss();
        App.getSuite().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                App.getInfoHandler().showMessage("网络错误");
            }
        });

    }

    @Override
    public void onFinish(Object data) {
        dismiss();
    }

    @Override
    public void dismiss() {
        if (null != anim && anim.isRunning()) {
            anim.stop();
        }
        // onStartRequest takes it again when the dialog is shown again.
        anim = null;
        super.dismiss();
    }

    @Override
    public void onCancel() {
        dismiss();
    }
}
