package com.galleno.android.oldwine.activity.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.adapter.ClassifyPageAdapter;
import com.galleno.android.oldwine.entity.Event;
import com.galleno.android.oldwine.interfaces.MessageCenterUnReadListener;
import com.galleno.android.oldwine.widget.CustomTabView;

import java.util.ArrayList;

public class MessageFragment extends Fragment implements CustomTabView.OnItemChangeListener,ViewPager.OnPageChangeListener,MessageCenterUnReadListener {
    private View mRootView;
    private String[] tabItems;

    private CustomTabView mCustomTabView;
    private ViewPager mViewPager;
    private ArrayList<Fragment> fragmentList;

    private PrivacyChatFragment mPrivacyChatFragment;
    private NotifyFragment mNotifyFragment;
    private CommentFragment mCommentFragment;
    private boolean isInit = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        App.getEventBus().register(this);
        super.onCreate(savedInstanceState);
        fragmentList = new ArrayList<>();
        fragmentList.add(getPrivacyChatFragment());
        fragmentList.add(getNotifyFragment());
        fragmentList.add(getCommentFragment());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_message, container, false);
        tabItems = getResources().getStringArray(R.array.MessageTabItems);
        mCustomTabView = (CustomTabView) mRootView.findViewById(R.id.view_tabbar);
        mViewPager = (ViewPager) mRootView.findViewById(R.id.viewpager);
        mCustomTabView.setTabs(tabItems);
        mCustomTabView.setOnItemChangeListener(this);
        // The new pager gets its adapter and listener at the next resume.
        isInit = false;

        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null) {
            parent.removeAllViewsInLayout();
        }
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isInit) {
            isInit = true;
            mViewPager.setAdapter(
                    new ClassifyPageAdapter(
                            getChildFragmentManager(),
                            fragmentList
                    )
            );
            mViewPager.addOnPageChangeListener(this);
        }
    }
    @Override
    public void onDestroy() {
        App.getEventBus().unregister(this);
        super.onDestroy();
    }
    public Fragment getPrivacyChatFragment() {
        if (mPrivacyChatFragment == null) {
            mPrivacyChatFragment = new PrivacyChatFragment();
        }
        return mPrivacyChatFragment;
    }

    public Fragment getNotifyFragment() {
        if (mNotifyFragment == null) {
            mNotifyFragment = new NotifyFragment();
        }

        return mNotifyFragment;
    }

    public Fragment getCommentFragment() {
        if (mCommentFragment == null) {
            mCommentFragment = new CommentFragment();
        }

        return mCommentFragment;
    }


    private void switchFragment(int pos) {
        if (!getActivity().isFinishing()) {
            mViewPager.setCurrentItem(pos);
            if (pos == 0) {
                setChatUnread(0);
            }
            if (pos == 1) {
                mNotifyFragment.checkUnRead();
                setNotifyUnread(0);
            }
            if (pos == 2) {
                mCommentFragment.checkUnRead();
                setCommentUnread(0);
            }
        }
    }
    @Override
    public void onItemChange(int position) {
        mViewPager.setCurrentItem(position);
    }

    public void setChatUnread(final int count) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mCustomTabView != null)
                        mCustomTabView.setItemSign(0, count);
                    if (count > 0 && mPrivacyChatFragment != null) {
                        mPrivacyChatFragment.showListView();
                    }
                }
            });
        }
    }

    public void setNotifyUnread(final int count) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (mCustomTabView != null) {
                mCustomTabView.setItemSign(1, count);
                if (mNotifyFragment != null) {
                    mNotifyFragment.setUnread(count);
                }
            }
        }
    }

    public void setCommentUnread(final int count) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (mCustomTabView != null) {
                mCustomTabView.setItemSign(2, count);
                if (mCommentFragment != null) {
                    mCommentFragment.setUnread(count);
                }
            }
        }
    }

    /* 页面滑动监听 */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }
    @Override
    public void onPageSelected(int position) {
        mCustomTabView.setCurrentItem(position);
        switchFragment(position);
    }
    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onMessageCeneterAll(Event.UnReadAllEvent event) {
    }

    @Override
    public void onMessageCeneterChat(final Event.UnReadChatEvent event) {
        App.getSuite().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    mCustomTabView.setItemSign(0, event.getCount());
                }
            }
        });
    }

    @Override
    public void onMessageCeneterNotify(final Event.UnReadNotifyEvent event) {
        App.getSuite().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    mCustomTabView.setItemSign(1, event.getCount());
                }
            }
        });
    }

    @Override
    public void onMessageCeneterComment(final Event.UnReadCommentEvent event) {
        App.getSuite().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    mCustomTabView.setItemSign(2, event.getCount());
                }
            }
        });
    }




}
