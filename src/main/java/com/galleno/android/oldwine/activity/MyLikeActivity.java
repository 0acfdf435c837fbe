/*
 * Three-tab screen of liked posts, auctions and invitations, each page a fragment in a ViewPager.
 * A tab tap in CustomTabView moves the pager through onItemChange. A swipe moves the highlighted
 * tab through onPageSelected, so the two stay in step. Tab index and page index are used
 * interchangeably, so the label at index i in MyLikeTabItems names the fragment at page i.
 */
package com.galleno.android.oldwine.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.activity.fragment.LikeAuctionFragment;
import com.galleno.android.oldwine.activity.fragment.LikeInvateFragment;
import com.galleno.android.oldwine.activity.fragment.LikePostFragment;
import com.galleno.android.oldwine.widget.CustomTabView;

public class MyLikeActivity extends BaseActivity implements CustomTabView.OnItemChangeListener,
        ViewPager.OnPageChangeListener {

    private CustomTabView mCustomTabView;
    /**
     * Page positions are posts at 0, auctions at 1 and invitations at 2; the declaration order
     * here differs from the index order.
     */
    private final int POST = 0;
    private final int INVITE = 2;
    private final int AUCTION = 1;

    private ViewPager vp;
    FragStatePagerAdapter adapter;

    private String[] tabItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_like);
        tabItems = getResources().getStringArray(R.array.MyLikeTabItems);
        mCustomTabView = (CustomTabView) findViewById(R.id.view_tabbar);
        mCustomTabView.setTabs(tabItems);
        mCustomTabView.setOnItemChangeListener(this);
        vp = (ViewPager) findViewById(R.id.viewpage);
        FragmentManager fragmentManager = getSupportFragmentManager();
        vp.setAdapter(new FragStatePagerAdapter(fragmentManager));
        vp.addOnPageChangeListener(this);

    }

    // 切换标签
    @Override
    public void onItemChange(int position) {
        // The tab index is used directly as the page index.
        vp.setCurrentItem(position);
    }

    /**
     * FragmentPagerAdapter keeps created fragments in the fragment manager, so getItem is asked
     * only for pages the manager does not already hold.
     */
    private class FragStatePagerAdapter extends FragmentPagerAdapter {

        public FragStatePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page comes from its fragment's getInstance factory; a position outside 0 to 2
            // would return null, and getCount keeps positions inside that range.
            Fragment fragment = null;
            switch (position) {
                case POST:
                    fragment = LikePostFragment.getInstance();
                    break;
                case INVITE:
                    fragment = LikeInvateFragment.getInstance();
                    break;
                case AUCTION:
                    fragment = LikeAuctionFragment.getInstance();
                    break;

            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Fixed at three pages, one for each position constant.
            return 3;
        }

    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the tab bar in step when the user swipes between pages.
        mCustomTabView.setCurrentItem(position);
    }
}
