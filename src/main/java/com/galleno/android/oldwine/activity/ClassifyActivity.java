/*
 * Builds a horizontally scrolling strip of category tabs above a ViewPager, using the category
 * array held by the app suite. There is one leading tab and page built with id 0, then one tab and
 * one page per category. Tab index i matches page index i, so a tab click and a page swipe both
 * end in setTextViewStyle and changeCatePosition, which highlight that tab and scroll the strip
 * toward it. The activity registers on the event bus in onCreate and unregisters in onDestroy, and
 * publish and post-delete events refresh the fragment on the current page. When the suite has no
 * categories, no tab or page is built.
 */
package com.galleno.android.oldwine.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.activity.fragment.ClassifyFragment;
import com.galleno.android.oldwine.adapter.ClassifyPageAdapter;
import com.galleno.android.oldwine.common.Helper;
import com.galleno.android.oldwine.entity.Event;
import com.galleno.android.oldwine.interfaces.PublishEventListener;
import com.galleno.android.oldwine.widget.ColumnHorizontalScrollView;
import com.galleno.android.oldwine.widget.MyTextView;
import com.galleno.android.oldwine.widget.PublishStatusBar;

import java.util.ArrayList;
import java.util.List;

import lib.common.model.json.JSONArray;
import lib.common.model.json.JSONObject;

public class ClassifyActivity extends BaseActivity implements PublishEventListener,
		ViewPager.OnPageChangeListener {

	private int mScreenWidth = 0;
	private ImageView shade_left;
	private ImageView shade_right;
	private LinearLayout mLayout;
	private ViewPager mViewPager;
	private ColumnHorizontalScrollView mScroll;
	private ArrayList<Fragment> fragmentList;
	/**
	 * Tabs in strip order: index 0 is the leading tab and index i + 1 is the category at array
	 * index i, the same indexes the ViewPager pages use.
	 */
	private List<MyTextView> tvList = new ArrayList<MyTextView>();
	private RelativeLayout rLayout;

	private PublishStatusBar psb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The pages are built afresh below and ClassifyFragment cannot be re-created by the
		// FragmentManager (no empty constructor): no fragment is restored.
		super.onCreate(null);
		setContentView(R.layout.activity_classify);

		mScreenWidth = Helper.getDisplayMetrics(this).widthPixels;
		shade_left = (ImageView) findViewById(R.id.shade_left);
		shade_right = (ImageView) findViewById(R.id.shade_right);
		rLayout = (RelativeLayout) findViewById(R.id.classify_Rlayout);
		mScroll = (ColumnHorizontalScrollView) findViewById(R.id.classify_Scroll);
		mLayout = (LinearLayout) findViewById(R.id.classify_layout);
		mViewPager = (ViewPager) findViewById(R.id.viewpager);

		mLayout.removeAllViews();
		// 设置横向滚动的参数
		mScroll.setParam(this, mScreenWidth, mLayout, shade_left, shade_right,
				null, rLayout);
		JSONArray ja = App.getSuite().getCategories();
		// setTextViewStyle(0) needs tvList to hold at least one tab, and only initTextView adds
		// tabs, so both run only when a category array exists.
		if (ja != null) {
			initTextView(ja);
			setTextViewStyle(0);
		}
		// 设置发帖按钮 and 监听发帖
		psb = (PublishStatusBar) findViewById(R.id.psb);

		Helper.updatePublishStatusBar("posts/publish", psb);
		App.getEventBus().register(this);

	}

	@Override
	protected void onDestroy() {
		App.getEventBus().unregister(this);
		super.onDestroy();
	}

	private void initTextView(JSONArray ja) {
		// 第一个Tv
		MyTextView tv = new MyTextView(this);
		tv.setText("全部分类");
		tv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 其他TextView样式设置off
				setTextViewStyle(0);
				// 变更滑动位置
				changeCatePosition(0);
				// 更新显示界面
				mViewPager.setCurrentItem(0);
			}
		});
		tvList.add(tv);
		mLayout.addView(tv, 0);
		MyTextView cTv;
		// 初始化文本
		for (int i = 0; i < ja.length(); i++) {
			cTv = getTextView(i, ja.getJSONObject(i));
			tvList.add(cTv);
			mLayout.addView(cTv, i + 1);
		}
		initPage(ja);
	}

	/**
	 * position is the index in the category array; the tab and its page sit at position + 1
	 * because the leading tab takes index 0.
	 */
	private MyTextView getTextView(final int position, final JSONObject jo) {
		MyTextView tv;
		tv = new MyTextView(this);
		tv.setText(jo.getString("c_name"));
		tv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// 其他TextView样式设置off
				setTextViewStyle(position + 1);
				// 变更滑动位置
				changeCatePosition(position + 1);
				// 更新显示界面
				mViewPager.setCurrentItem(position + 1);
			}
		});
		return tv;
	}

	// 点击和滑动时改变滑动位置
	private void changeCatePosition(int position) {
		// offSet is the left edge of the tab at position inside mLayout, taken as the summed
		// widths of the tabs before it from the last measure pass, and off is the furthest the
		// strip can scroll. Past that limit the strip scrolls to its end; otherwise the tab's left
		// edge is placed a third of the screen from the left. Example: with 100 px tabs, position
		// 6, a 1080 px screen, a 2000 px layout and a 1080 px scroll view, offSet is 600 and off
		// is 920, so it scrolls to 600 - 360 = 240.
		int offSet = 0;
		for (int i = 0; i < position; i++) {
			offSet += tvList.get(i).getMeasuredWidth();
		}
		int off = mLayout.getMeasuredWidth() - mScroll.getMeasuredWidth();
		if (offSet > off) {
			mScroll.smoothScrollTo(mLayout.getMeasuredWidth(), 0);
		} else {
			mScroll.smoothScrollTo(offSet - mScreenWidth / 3, 0);
		}
	}

	// 根据参数设置TextView样式
	private void setTextViewStyle(int position) {
		// Every tab is switched off before the chosen one is switched on, so only the tab at
		// position is left on; position must be a valid tvList index.
		for (MyTextView tv : tvList) {
			tv.setTextViewOff();
		}
		tvList.get(position).setTextViewOn();
	}

	/**
	 * 发帖事件监听
	 */
	public void onChange(Event.PublishEvent e) {
		if (e.getTag().equals("posts/publish")) {
			Helper.updatePublishStatusBar("posts/publish", psb);
			// fragmentList is only built through initTextView: with no categories loaded at
			// creation there is no page to refresh.
			if (fragmentList == null) {
				return;
			}
			ClassifyFragment mClassifyFragment = (ClassifyFragment) fragmentList
					.get(mViewPager.getCurrentItem());
			mClassifyFragment.refresh();
		}
	}

	private void initPage(JSONArray ja) {
		ClassifyFragment mClassifyFragment;
		// 将页面添加到list
		if (ja == null) {
			ja = new JSONArray();
		}
		fragmentList = new ArrayList<Fragment>();
		// The loop runs ja.length() + 1 times: page 0 gets id 0 and page i gets the c_id of
		// category i - 1. For three categories that gives four pages with ids 0, c_id[0], c_id[1]
		// and c_id[2].
		for (int i = 0; i <= ja.length(); i++) {
			if (i == 0) {
				mClassifyFragment = new ClassifyFragment(0);
			} else {
				mClassifyFragment = new ClassifyFragment(ja.getJSONObject(
						i - 1).getInt("c_id"));
			}
			fragmentList.add(mClassifyFragment);
		}
		mViewPager.setAdapter(new ClassifyPageAdapter(
				getSupportFragmentManager(), fragmentList));
		mViewPager.setCurrentItem(0);
		mViewPager.addOnPageChangeListener(this);
	}

	public void onPageScrollStateChanged(int arg0) {
	}

	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	public void onPageSelected(int arg0) {
		setTextViewStyle(arg0);
		changeCatePosition(arg0);
	}

	@Override
	public void delete(Event.DeleteEvent d) {
		// The refresh runs 1500 ms later on the main handler, so isFinishing is checked again
		// then. With no categories loaded at creation there is no page to refresh.
		if (d.getTag().equals("post") && !isFinishing() && fragmentList != null) {
			App.getSuite().getMainHandler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (isFinishing()) {
						return;
					}
					ClassifyFragment mClassifyFragment = (ClassifyFragment) fragmentList
							.get(mViewPager.getCurrentItem());
					mClassifyFragment.refresh();

				}
			}, 1500);
		}
	}
}
