/*
 * Shows a transparent popup centred over a given view, in one of three looks: recording,
 * release-to-cancel, or too short. A volume-level image is picked by drawable name. Every update
 * method returns at once when the popup is not showing or the activity is finishing, so calls made
 * before show or after dismiss do nothing. The caller drives the looks from its own touch states.
 */
package com.galleno.android.oldwine.widget.chatbar.speech;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galleno.android.oldwine.R;

/**
 * 说话的音量的显示
 *
 */
public class VolumeView extends PopupWindow {

    /**
     * Must be an Activity, so its isFinishing state can guard every update.
     */
    private Activity mContext;
    private View mRootView;

    private ImageView iv_level;
    private ImageView iv_voice;
    private TextView tv_lable;

    public VolumeView(Activity context) {
        this.mContext = context;
        init();
    }

    @SuppressWarnings("deprecation")
    private void init() {
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Inflated with no parent; the popup's own width and height below set its size.
        mRootView = LayoutInflater.from(mContext).inflate(R.layout.view_volume, null);

        iv_level = (ImageView) mRootView.findViewById(R.id.iv_recording_level);
        iv_voice = (ImageView) mRootView.findViewById(R.id.iv_recording_voic);
        tv_lable = (TextView) mRootView.findViewById(R.id.tv_recording_text);

        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        setContentView(mRootView);

        // Not focusable, so the window underneath keeps focus while the popup is shown.
        setFocusable(false);
        setOutsideTouchable(false);
    }

    /**
     * 设置录音时的时间动画
     */
    public void recording() {
        if (!isShowing() || mContext.isFinishing())
            return;

        // The recording look is the only one that shows the level image, which updateVoicLevel
        // then changes.
        iv_level.setVisibility(View.VISIBLE);
        iv_voice.setVisibility(View.VISIBLE);
        tv_lable.setVisibility(View.VISIBLE);
        iv_voice.setImageResource(R.drawable.icon_recorder);
        tv_lable.setText("手指上滑，取消发送");
    }

    /**
     * 取消录音时的时间动画（即手指向上滑动后）
     */
    public void wantToCancel() {
        if (!isShowing() || mContext.isFinishing())
            return;

        // Hiding the level image leaves only the cancel icon and the hint text.
        iv_level.setVisibility(View.GONE);
        iv_voice.setVisibility(View.VISIBLE);
        tv_lable.setVisibility(View.VISIBLE);
        iv_voice.setImageResource(R.drawable.icon_cancel);
        tv_lable.setText("松开手指，取消发送");
    }

    /**
     * 录音时间太短时的时间动画
     */
    public void tooShort() {
        if (!isShowing() || mContext.isFinishing())
            return;
        iv_level.setVisibility(View.GONE);
        iv_voice.setVisibility(View.VISIBLE);
        tv_lable.setVisibility(View.VISIBLE);
        iv_voice.setImageResource(R.drawable.icon_voice_short);
        tv_lable.setText("录音时间过短");
    }

    /**
     * 更新音量图片
     */
    public void updateVoicLevel(int level) {
        if (!isShowing() || mContext.isFinishing())
            return;
        // The drawable is found by name, so level 3 looks up "icon_volume_3"; the matching
        // drawables must exist in the app package.
        int resId = mContext.getResources().getIdentifier(
                "icon_volume_" + level, "drawable",
                mContext.getPackageName());
        iv_level.setImageResource(resId);
    }

    @SuppressWarnings("deprecation")
    public void show(View view) {
        // Guarded, so repeated show calls do not open a second popup, and a finishing activity
        // gets none.
        if (!isShowing() && !mContext.isFinishing()) {
            recording();

            showAtLocation(view, Gravity.CENTER, 0, 0);
        }
    }
}
