/*
 * Shows a swipeable full-screen gallery of the image strings passed as the "imgs" extra, starting
 * at the "pos" extra with a "current/total" counter. Each page inflates a PhotoView with a
 * progress bar and loads its bitmap through the suite's BitmapLoader; tapping a photo closes the
 * screen. The image list is held in a static field that the adapter reads, so it outlives this
 * activity instance.
 */
package com.galleno.android.oldwine.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.widget.HackyViewPager;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class TimelinePreviewActivity extends BaseActivity implements
		PhotoViewAttacher.OnPhotoTapListener, ViewPager.OnPageChangeListener {
	private ViewPager mViewPager;
	private TextView tv_page;
	/**
	 * Static, so when an intent carries no "imgs" list the pages from the previous launch are
	 * shown again; a new list replaces the old contents rather than being appended.
	 */
	private static List<String> mImgs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview);
		mViewPager = (HackyViewPager) findViewById(R.id.view_pager);
		tv_page = (TextView) findViewById(R.id.tv_page);
		SamplePagerAdapter adapter;
		int pos = getIntent().getIntExtra("pos", 0);
		List<String> imgs = getIntent().getStringArrayListExtra(
				"imgs");
		if (imgs != null) {
			if (mImgs == null) {
				mImgs = new ArrayList<String>();
			}
			mImgs.clear();
			mImgs.addAll(imgs);
		}
		adapter = new SamplePagerAdapter();
		mViewPager.setAdapter(adapter);
		((HackyViewPager) mViewPager).setLocked(false);
		mViewPager.addOnPageChangeListener(TimelinePreviewActivity.this);
		mViewPager.setCurrentItem(pos);
		setPageSign(pos);
	}

	public class SamplePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return mImgs == null ? 0 : mImgs.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			View mRootView = LayoutInflater.from(TimelinePreviewActivity.this)
					.inflate(R.layout.item_timeline_preview, null);
			final PhotoView photoView = (PhotoView) mRootView
					.findViewById(R.id.photoview);
			final ProgressBar progressBar = (ProgressBar) mRootView
					.findViewById(R.id.progressbar);
			photoView.setOnPhotoTapListener(TimelinePreviewActivity.this);
			container.addView(mRootView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			// If the position is beyond the list, no load starts and the page keeps showing its
			// progress bar.
			if (mImgs != null && position < mImgs.size()) {
				App.getSuite()
						.new BitmapLoader(TimelinePreviewActivity.this, mImgs
								.get(position)) {

							@Override
							protected void onStartLoading(Bitmap cachedValue) {

							}

							@Override
							protected void show(Bitmap bmp) {
								progressBar.setVisibility(View.GONE);
								photoView.setImageBitmap(bmp);
							}

							@Override
							protected void onError() {
								progressBar.setVisibility(View.GONE);
								App.getInfoHandler().showMessage("图片错误");
							}
						}.fullScrean().bypassCache().load();
			}
			// The page's root view is the adapter's key object, which is why isViewFromObject
			// compares by identity and destroyItem removes that same view.
			return mRootView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}

	@Override
	public void onPhotoTap(View view, float x, float y) {
		finish();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		setPageSign(position);
	}

	/**
	 * Displays one-based page numbers: pos 2 with five images gives "3/5". With no images the
	 * counter is hidden.
	 */
	public void setPageSign(int pos) {
		int count = mViewPager.getAdapter().getCount();
		if (count > 0) {
			tv_page.setText((pos + 1) + "/" + count);
			tv_page.setVisibility(View.VISIBLE);
		} else {
			tv_page.setVisibility(View.GONE);
		}
	}

}
