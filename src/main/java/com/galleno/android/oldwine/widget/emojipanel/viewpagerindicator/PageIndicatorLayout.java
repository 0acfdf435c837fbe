/*
 * Keeps a row of dot ImageViews in step with a ViewPager. setViewPager builds one dot per adapter
 * page, registers this view as the pager's page-change listener and marks the current page. Each
 * later page selection marks the dots again.
 */
package com.galleno.android.oldwine.widget.emojipanel.viewpagerindicator;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galleno.android.oldwine.R;

/**
 * Centred row of dots, one per pager page, with the current page's dot highlighted.
 */
public class PageIndicatorLayout extends LinearLayout implements ViewPager.OnPageChangeListener {

    public PageIndicatorLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    /**
     * Call after the pager's adapter is set; the dot count is taken from it then.
     */
    public void setViewPager(ViewPager vp) {
        removeAllViews();
        // 6 dp in pixels, truncated, sets each dot's width and height. Half of that goes on each
        // side as a margin, so neighbouring dots sit one dot width apart.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        for (int i = 0; i < vp.getAdapter().getCount(); i++) {
            LayoutParams lp = new LayoutParams(size, size);
            lp.leftMargin = lp.rightMargin = size / 2;
            addView(new ImageView(getContext()), lp);
        }
        vp.addOnPageChangeListener(this);
        // The first highlight is applied by hand because the listener reports only later
        // selections.
        onPageSelected(vp.getCurrentItem());
    }

    @Override
    public void onPageSelected(int position) {
        // A position with no matching child leaves every dot unhighlighted.
        for (int i = 0; i < getChildCount(); i++) {
            ((ImageView) getChildAt(i)).setImageResource(i == position ? R.drawable.ic_page_indicator_focused : R.drawable.ic_page_indicator);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
