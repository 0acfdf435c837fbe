/*
 * Hosts two auction fragments in a ViewPager under a CustomTabView and keeps the two in step. A
 * tab tap moves the pager through onItemChange, and a swipe updates the tab bar through
 * onPageSelected. Tab labels come from a string array resource, so their order must match the
 * order of the fragment list.
 */
package com.galleno.android.oldwine.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.activity.fragment.AuctionParticipateFragment;
import com.galleno.android.oldwine.activity.fragment.AuctionSuccessFragment;
import com.galleno.android.oldwine.adapter.ClassifyPageAdapter;
import com.galleno.android.oldwine.widget.CustomTabView;

import java.util.ArrayList;

/**
 * 
 * 我要竞价主页
 * 
 */
public class MyAuctionActivity extends BaseActivity implements CustomTabView.OnItemChangeListener,
		ViewPager.OnPageChangeListener {

	private CustomTabView mCustomTabView;
	private String[] tabItems;
	private ViewPager vp;
	private ClassifyPageAdapter adapter;
	private ArrayList<Fragment> ls;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_auction);
		init();
	}

	private void init() {
		// 加载tabItems
		tabItems = getResources().getStringArray(R.array.MyAuctionTabItems);
		// 初始化TabBar信息
		mCustomTabView = (CustomTabView) findViewById(R.id.view_tabbar);
		mCustomTabView.setTabs(tabItems);
		mCustomTabView.setOnItemChangeListener(this);

		vp = (ViewPager) this.findViewById(R.id.viewpage);
		FragmentManager fm = getSupportFragmentManager();
		ls = new ArrayList<Fragment>();
		// Index 0 holds the participated list and index 1 the won list; each index maps one-to-one
		// to a tab position.
		ls.add(AuctionParticipateFragment.getInstance());// 我参与的
		ls.add(AuctionSuccessFragment.getInstance()); // 我成功的
		adapter = new ClassifyPageAdapter(fm, ls);
		vp.setAdapter(adapter);
		vp.addOnPageChangeListener(this);

	}

	@Override
	public void onItemChange(int position) {
		vp.setCurrentItem(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Mirrors swipes into the tab bar; together with onItemChange, each control drives the
		// other.
		mCustomTabView.setCurrentItem(position);
	}

}
