/*
 * Shows two store pages in a ViewPager under a two-tab CustomTabView and keeps them in step both
 * ways: choosing a tab moves the pager, and swiping the pager highlights the matching tab. The
 * pages live in the child fragment manager, and tab and page share the same index.
 */
package com.galleno.android.oldwine.activity.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.adapter.ClassifyPageAdapter;
import com.galleno.android.oldwine.widget.CustomTabView;

import java.util.ArrayList;

public class StoreFragment extends Fragment implements CustomTabView.OnItemChangeListener, ViewPager.OnPageChangeListener {

	/**
	 * Tab index matches the page order in ls: 0 is FirstStoreFragment, 1 is NearbyStoreFragment.
	 */
	private String[] tabItems = { "优质商铺", "附近商铺"};
	private CustomTabView mCustomTabView; // 切换
	private ViewPager vp;
	private ArrayList<Fragment> ls;
	private ClassifyPageAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_store, container, false);
		// 切换 BEGIN
		mCustomTabView = (CustomTabView) view.findViewById(R.id.view_tabbar);
		mCustomTabView.setTabs(tabItems);
		mCustomTabView.setOnItemChangeListener(this);
		// 切换 END
		// ViewPager BEGIN
		vp = (ViewPager) view.findViewById(R.id.viewpage);
		// The pages are added to the child fragment manager: a new view's pager finds them there.
		FragmentManager fragmentManager = getChildFragmentManager();

		ls = new ArrayList<Fragment>();
		ls.add(new FirstStoreFragment());
		ls.add(new NearbyStoreFragment());

		adapter = new ClassifyPageAdapter(fragmentManager, ls);
		vp.setAdapter(adapter);
		vp.addOnPageChangeListener(this);
		// ViewPager END

		return view;
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int index) {
		// A swipe to page index highlights the tab at the same index.
		mCustomTabView.setCurrentItem(index);

	}

	@Override
	public void onItemChange(int index) {
		// A tab choice shows the page at the same index.
		vp.setCurrentItem(index);
	}
}
