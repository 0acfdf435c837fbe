/*
 * Builds a vertical emoji keyboard: a ViewPager of emoji grid pages above a page indicator.
 * Construction loads the shared emoji table through EmojiUtil, so its page count is known before
 * initData creates one EmojiFragment per page and hands them to the pager adapter. Only after that
 * is the indicator bound to the pager. setEmojiPanelHeight can later resize the pager and move the
 * panel to match a given keyboard height.
 */
package com.galleno.android.oldwine.widget.emojipanel;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.galleno.android.oldwine.widget.emojipanel.emoji.EmojiFragment;
import com.galleno.android.oldwine.widget.emojipanel.emoji.EmojiPagerAdapter;
import com.galleno.android.oldwine.widget.emojipanel.emoji.EmojiUtil;
import com.galleno.android.oldwine.widget.emojipanel.viewpagerindicator.PageIndicatorLayout;

import java.util.ArrayList;
import java.util.List;

public class EmojiPanel extends LinearLayout{

    private ViewPager mViewPager;

    private PageIndicatorLayout mPageIndicatorLayout;

    public EmojiPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public EmojiPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public EmojiPanel(Context context) {
        super(context);
        initView();
    }

    private void initView(){
        // Loading the table during construction is what makes EmojiUtil.pageCount valid when
        // initData runs; later panels reuse the list that is already parsed.
        EmojiUtil.initEmoji(getContext());
        setOrientation(LinearLayout.VERTICAL);

        mViewPager = new ViewPager(getContext());
        // The pager starts 185dp tall with weight 2; setViewpagerHeight later replaces this
        // height.
        mViewPager.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,185,getContext().getResources().getDisplayMetrics()),2.0f));
        addView(mViewPager);

        mPageIndicatorLayout = new PageIndicatorLayout(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,4,getResources().getDisplayMetrics());
        lp.bottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,4,getResources().getDisplayMetrics());
        mPageIndicatorLayout.setLayoutParams(lp);
        addView(mPageIndicatorLayout);
    }

    /**
     * Call this after construction and before the panel is shown; a null listener means taps on
     * emojis are ignored. For example, 230 emojis give 8 pages, so 8 grid views are built here.
     */
    public void initData(EmojiFragment.OnEmojiItemSelectListener onEmojiItemSelectListener){

        List<View> frags = new ArrayList<>();
        for (int i=0;i<EmojiUtil.pageCount;i++) {
            EmojiFragment mEmojiFragment = new EmojiFragment(getContext());
            mEmojiFragment.initData(EmojiUtil.getEmojiList(i),onEmojiItemSelectListener);
            frags.add(mEmojiFragment);
        }

        // The adapter is set only if the hosting context passes this check; otherwise a
        // RuntimeException reaches the caller and the pager stays empty.
        if(((Activity)getContext() instanceof FragmentActivity) == false){
            throw new RuntimeException("Your Activity must extends FragmentActivity!");
        }

        mViewPager.setAdapter(new EmojiPagerAdapter(frags));
        mPageIndicatorLayout.setViewPager(mViewPager);

    }


    /**
     * Both values are pixels; the panel is laid out from x 0 across the full screen width,
     * spanning keyBoardHeight below top.
     */
    public void setEmojiPanelHeight(int keyBoardHeight,int top) {

        setViewpagerHeight(keyBoardHeight);
        layout(0, top, getResources().getDisplayMetrics().widthPixels, top + keyBoardHeight);
    }

    /**
     * @param height 系统键盘的高度
     */
    private void setViewpagerHeight(int height) {
        LinearLayout.LayoutParams lp = (LayoutParams) mViewPager.getLayoutParams();
        // The pager ends 20 pixels shorter than the given height, so a 600px keyboard height gives
        // a 580px pager.
        lp.height = height  - 20;
        mViewPager.setLayoutParams(lp);
    }

}
