package com.galleno.android.oldwine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.activity.fragment.ImageDetailFragment;
import com.galleno.android.oldwine.adapter.ClassifyPageAdapter;

import java.util.ArrayList;

/**
 * Pages through the local pictures "image_urls" from "image_index". Delete returns RESULT_OK with
 * the shown index in "image_delete"; Back or a tap on the photo deletes nothing.
 */
public class ImagePagerActivity extends BaseActivity implements ViewPager.OnPageChangeListener
{
	private ViewPager pager;
	private TextView indicator;
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		// ImageDetailFragment cannot be re-created by the FragmentManager (no empty constructor),
		// so the pages are always built afresh.
		super.onCreate(null);
		setContentView(R.layout.image_detail_pager);
		ArrayList<String> urls = getIntent().getStringArrayListExtra("image_urls");
		ArrayList<Fragment> fragments = new ArrayList<Fragment>();
		for ( String url : urls )
			fragments.add(new ImageDetailFragment(url));
		pager = (ViewPager) findViewById(R.id.pager);
		indicator = (TextView) findViewById(R.id.indicator);
		pager.setAdapter(new ClassifyPageAdapter(getSupportFragmentManager(), fragments));
		pager.addOnPageChangeListener(this);
		int index = getIntent().getIntExtra("image_index", 0);
		pager.setCurrentItem(index);
		onPageSelected(index);
		findViewById(R.id.iv_delete).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				setResult(RESULT_OK, new Intent().putExtra("image_delete", pager.getCurrentItem()));
				finish();
			}
		});
	}
	
	@Override
	public void onPageSelected( int position )
	{
		indicator.setText(getString(R.string.viewpager_indicator, position + 1, pager.getAdapter().getCount()));
	}
	
	@Override
	public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels )
	{
	}
	
	@Override
	public void onPageScrollStateChanged( int state )
	{
	}
}
