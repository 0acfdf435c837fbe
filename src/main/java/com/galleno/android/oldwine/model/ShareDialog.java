/*
 * Shows a full-screen popup over a mask, offering four social share targets that go through the
 * UMeng share manager. show() stores the title, content, link and image to share, then anchors the
 * popup at the bottom of the screen. A tap on a target shares the stored values, tells the
 * optional listener and closes the popup. Tapping the mask or the cancel button only closes it.
 * Each click uses the values from the latest show() call, so show() has to run before any target
 * is tapped.
 */
package com.galleno.android.oldwine.model;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.common.UMengManager;
import com.umeng.socialize.media.UMImage;

public class ShareDialog extends PopupWindow implements View.OnClickListener {

    OnShareListener mListener;
    Activity mContext;
    View mRootView;
    View view_mask;
    View view_wechat;
    View view_timeline;
    View view_weibo;
    View view_qzone;
    Button btn_cancel;
    TextView tv_wechat;
    TextView tv_timeline;
    TextView tv_weibo;
    TextView tv_qzone;

    public ShareDialog(Activity context) {
        mContext = context;
        mRootView = LayoutInflater.from(mContext).inflate(R.layout.dialog_share, null);
        // PopupWindow needs a background drawable for outside touches and the back key to dismiss
        // it on older Android versions. A drawable with a null bitmap meets that need without
        // drawing anything.
        setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), (Bitmap) null));
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setTouchable(true);
        setFocusable(true);
        setOutsideTouchable(true);
        view_mask = mRootView.findViewById(R.id.view_mask);
        view_wechat = mRootView.findViewById(R.id.view_wechat);
        view_timeline = mRootView.findViewById(R.id.view_timeline);
        view_weibo = mRootView.findViewById(R.id.view_weibo);
        view_qzone = mRootView.findViewById(R.id.view_qzone);
        btn_cancel = (Button) mRootView.findViewById(R.id.btn_cancel);
        tv_wechat = (TextView) mRootView.findViewById(R.id.tv_share_wechat);
        tv_timeline = (TextView) mRootView.findViewById(R.id.tv_share_timeline);
        tv_weibo = (TextView) mRootView.findViewById(R.id.tv_share_weibo);
        tv_qzone = (TextView) mRootView.findViewById(R.id.tv_share_qzone);
        // Each of the four targets gets a quarter of the screen width. For example, a 1080 px wide
        // screen gives 270 px each, so together the row fills the width. One params object is
        // shared by all four views.
        int width = mContext.getResources().getDisplayMetrics().widthPixels / 4;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        view_wechat.setLayoutParams(lp);
        view_timeline.setLayoutParams(lp);
        view_weibo.setLayoutParams(lp);
        view_qzone.setLayoutParams(lp);
        view_mask.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        tv_wechat.setOnClickListener(this);
        tv_timeline.setOnClickListener(this);
        tv_weibo.setOnClickListener(this);
        tv_qzone.setOnClickListener(this);
        setContentView(mRootView);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_share_wechat) {
            UMengManager.get().shareWechat(mContext, title, content, url, image, 2);
            if (null != mListener) mListener.onShareWechat();
        } else if (v.getId() == R.id.tv_share_timeline) {
            UMengManager.get().shareTimeline(mContext, title, content, url, image, 2);
            if (null != mListener) mListener.onShareTimeline();
        } else if (v.getId() == R.id.tv_share_weibo) {
            // The Weibo call gets no title, unlike the other three targets.
            UMengManager.get().shareWeibo(mContext, content, url, image, 2);
            if (null != mListener) mListener.onShareWeibo();
        } else if (v.getId() == R.id.tv_share_qzone) {
            UMengManager.get().shareQzone(mContext, title, content, url, image, 2);
            if (null != mListener) mListener.onShareQzone();
        }
        // Every click ends here, so each target closes the popup after sharing. The mask and the
        // cancel button reach only this line.
        dismiss();
    }

    private String title;
    private String content;
    private String url;
    private UMImage image;

    public void show(View v, String title, String content, String url, UMImage image) {
        this.title = title;
        this.content = content;
        this.url = url;
        this.image = image;
        // The values stay in the fields until the next show call, so a later click shares whatever
        // was passed last.
        showAtLocation(v, Gravity.BOTTOM, 0, 0);
    }

    public void setOnShareListener(OnShareListener l) {
        mListener = l;
    }

    /**
     * One callback per target, fired right after that target's share call is made. Nothing is
     * reported for taps on the mask or the cancel button.
     */
    public interface OnShareListener {
        void onShareWechat();

        void onShareTimeline();

        void onShareWeibo();

        void onShareQzone();
    }
}
