/*
 * Serves a fixed list of fragments to a ViewPager: getItem returns the stored instance at a
 * position, and getCount the list's size.
 */
package com.galleno.android.oldwine.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages are the given fragment instances themselves, kept for the adapter's lifetime.
 */
public class ClassifyPageAdapter extends FragmentPagerAdapter
{
	/**
	 * The caller's list is stored as given, so its order is the page order.
	 */
	private ArrayList<Fragment> fragments;
	
	public ClassifyPageAdapter( FragmentManager fm, ArrayList<Fragment> fragments )
	{
		super(fm);
		this.fragments = fragments;
	}
	
	@Override
	public Fragment getItem( int position )
	{
		return fragments.get(position);
	}
	
	@Override
	public int getCount( )
	{
		return fragments.size();
	}
}
