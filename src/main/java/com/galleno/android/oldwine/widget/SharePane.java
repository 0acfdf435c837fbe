/*
 * Shows a full-screen bottom popup that shares a title, content, picture and link to WeChat,
 * Moments, Weibo or QZone through UMengManager, or reports a collect tap to an optional listener.
 * Callers pass the share payload to show, which stores it in fields and sets the collect button's
 * look. onClick reads those fields later, so show must run before any tap is useful. Every tap in
 * the pane ends by dismissing it.
 */
package com.galleno.android.oldwine.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.common.UMengManager;
import com.umeng.socialize.media.UMImage;

public class SharePane extends PopupWindow implements View.OnClickListener {

    private Activity mContext;
    private View mRootView;
    private OnCollectClickListener mOnCollectClickListener;

    /**
     * Share payload stored by show and read by onClick; if title and content are both null, every
     * tap only dismisses the pane.
     */
    private String title;
    private String content;
    private String picture;
    private String url;

    public SharePane(Activity context) {
        mContext = context;
        mRootView = LayoutInflater.from(context).inflate(R.layout.widget_share_pane, null);
        // A non-null background drawable is given because PopupWindow on older platform versions
        // needs one for outside touches and the back key to dismiss it.
        setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), (Bitmap) null));
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setTouchable(true);
        setFocusable(true);
        setOutsideTouchable(true);

        mRootView.findViewById(R.id.tv_wechat).setOnClickListener(this);
        mRootView.findViewById(R.id.tv_moments).setOnClickListener(this);
        mRootView.findViewById(R.id.tv_weibo).setOnClickListener(this);
        mRootView.findViewById(R.id.tv_qzone).setOnClickListener(this);
        mRootView.findViewById(R.id.tv_collect).setOnClickListener(this);

        // The mask and cancel button match no case in onClick's switch, so tapping them only
        // reaches dismiss.
        mRootView.findViewById(R.id.view_mask).setOnClickListener(this);
        mRootView.findViewById(R.id.btn_cancel).setOnClickListener(this);

        setContentView(mRootView);
    }

    public void setOnCollectClickListener(OnCollectClickListener listener) {
        mOnCollectClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        // With nothing to share, even the collect button skips its listener and just closes the
        // pane.
        if (title == null && content == null) {
            dismiss();
        }
        else {
            UMImage image = null;
            // With no picture URL, the launcher icon resource becomes the share image.
            if (picture == null)
                image = new UMImage(mContext, R.drawable.ic_launcher);
            else
                image = new UMImage(mContext, picture);

            switch (v.getId()) {
                case R.id.tv_wechat:
                    UMengManager.get().shareWechat(mContext, title, content, url, image, 3);
                    break;
                case R.id.tv_moments:
                    UMengManager.get().shareTimeline(mContext, title, content, url, image, 3);
                    break;
                case R.id.tv_weibo:
                    // The Weibo share is the only one that leaves out the title and passes just
                    // the content.
                    UMengManager.get().shareWeibo(mContext, content, url, image, 3);
                    break;
                case R.id.tv_qzone:
                    UMengManager.get().shareQzone(mContext, title, content, url, image, 3);
                    break;
                // Collect shares nothing; the listener is optional, so a null one makes this tap
                // just dismiss.
                case R.id.tv_collect:
                    if(null != mOnCollectClickListener){
                        mOnCollectClickListener.onCollectClick();
                    }
                    break;
            }
            dismiss();
        }

    }

    /**
     * fav picks the collect button's icon and label before the popup opens, anchored at the bottom
     * of v's window.
     */
    public void show(View v, String title, String content, String picture, String url, boolean fav){
        this.title = title;
        this.content = content;
        this.picture = picture;
        this.url = url;
        setHasCollect(fav);
        showAtLocation(v, Gravity.BOTTOM, 0, 0);
    }

    /**
     * setBounds is needed because setCompoundDrawables draws with the bounds already on the
     * drawable, and one with empty bounds would not show; each branch sets only the drawable and
     * label text.
     */
    private void setHasCollect(boolean val) {
        TextView tv = (TextView)mRootView.findViewById(R.id.tv_collect);

        Drawable img;
        if (val) {
            img = mContext.getResources().getDrawable(R.drawable.ico_faved);
            img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
            tv.setCompoundDrawables(null, img, null, null);
            tv.setText("已收藏");
        } else {
            img = mContext.getResources().getDrawable(R.drawable.ico_fav);
            img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
            tv.setCompoundDrawables(null, img, null, null);
            tv.setText("收藏");
        }
    }


    public interface OnCollectClickListener {
        void onCollectClick();
    }
}
