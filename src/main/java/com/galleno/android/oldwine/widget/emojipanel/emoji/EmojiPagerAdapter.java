/*
 * Serves a fixed list of pre-built page views to a ViewPager.
 */
package com.galleno.android.oldwine.widget.emojipanel.emoji;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages are ready-made views, added to the pager when shown and removed when dropped.
 */
public class EmojiPagerAdapter extends PagerAdapter {

    private List<View> mPages;

    public EmojiPagerAdapter(List<View> pages) {
        mPages = pages;
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This works because instantiateItem returns the page view itself as the key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = mPages.get(position);
        // A view can have only one parent. Because destroyItem removes the page, it can be added
        // again when shown later.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
