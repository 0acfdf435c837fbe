/*
 * Shows a full-screen chooser over an activity and starts the publish screen picked. init inflates
 * the layout, wires the five clickable views to this window and sets it as content. showMoreWindow
 * then shows it at the bottom and replays the entry animation, and onClick starts one of three
 * activities before dismissing. init must run first, because showMoreWindow reads mRootView.
 */
package com.galleno.android.oldwine.widget.KickBack;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.PopupWindow;

import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.activity.PublishAuctionActivity;
import com.galleno.android.oldwine.activity.PublishInvitationActivity;
import com.galleno.android.oldwine.activity.PublishPostActivity;

/**
 * Full-screen publish menu (post, auction, invitation). Its buttons spring up from below with an
 * overshoot each time it is shown.
 */
public class MoreWindow extends PopupWindow implements View.OnClickListener {

    private Activity mContext;
    private View mRootView;

    public MoreWindow(Activity context) {
        mContext = context;
    }

    /**
     * Call once before showMoreWindow.
     */
    public void init() {
        mRootView = LayoutInflater.from(mContext).inflate(R.layout.dialog_post_select, null);
        // As in SharePane: the transparent background lets outside touches and back dismiss it.
        setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), (Bitmap) null));
        // Matching the parent in both directions lets post_select_layout fill the screen, so a tap
        // outside the buttons reaches onClick and closes the window.
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setOutsideTouchable(true);

        mRootView.findViewById(R.id.post_select_layout).setOnClickListener(this);
        mRootView.findViewById(R.id.post_select_post).setOnClickListener(this);
        mRootView.findViewById(R.id.post_select_auction).setOnClickListener(this);
        mRootView.findViewById(R.id.post_select_invitation).setOnClickListener(this);
        mRootView.findViewById(R.id.post_select_cancel).setOnClickListener(this);
        setContentView(mRootView);
    }

    public void showMoreWindow(View anchor) {
        showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
        ViewGroup lay = (ViewGroup) mRootView.findViewById(R.id.post_select_lay);
        // The offset is a third of the screen height, for example 640 px on a 1920 px screen. Each
        // child starts there and rises to 0.
        int distance = mContext.getResources().getDisplayMetrics().heightPixels / 3;
        for (int i = 0; i < lay.getChildCount(); i++) {
            View v = lay.getChildAt(i);
            v.setTranslationY(distance);
            // Children start 60 ms apart, so with four children the last begins 180 ms after the
            // first and ends 580 ms after it. An overshoot tension of 2 carries them past their
            // resting place before they settle.
            v.animate().translationY(0).setStartDelay(i * 60).setDuration(400)
                    .setInterpolator(new OvershootInterpolator(2f)).start();
        }
    }

    @Override
    public void onClick(View v) {
        // The background and cancel only dismiss.
        switch (v.getId()) {
            case R.id.post_select_post:
                mContext.startActivity(new Intent(mContext, PublishPostActivity.class));
                break;
            case R.id.post_select_auction:
                mContext.startActivity(new Intent(mContext, PublishAuctionActivity.class));
                break;
            case R.id.post_select_invitation:
                mContext.startActivity(new Intent(mContext, PublishInvitationActivity.class));
                break;
        }
        // This runs for every id, so picking an item also closes the menu; the activity has
        // already been started with the held activity as context.
        dismiss();
    }
}
