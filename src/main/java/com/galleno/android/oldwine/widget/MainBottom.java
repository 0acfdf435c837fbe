/*
 * Bottom tab bar of the main screen that switches four fragments inside R.id.main_fragment and
 * opens a post popup. A click goes through onClick, where the post, message and my buttons first
 * need Helper.loginCheck to return true, and then to SelectFragment. SelectFragment builds one
 * transaction that hides every added fragment, restyles the buttons, and adds the chosen fragment
 * on first use or shows the kept instance. setFragmentManager must be called before any tab is
 * selected, because SelectFragment uses mManager directly. currentTab records the selection so
 * showUnread can keep the unread marker hidden while the message tab is open.
 */
package com.galleno.android.oldwine.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.activity.fragment.HomeFragment;
import com.galleno.android.oldwine.activity.fragment.MessageFragment;
import com.galleno.android.oldwine.activity.fragment.MyFragment;
import com.galleno.android.oldwine.activity.fragment.StoreFragment;
import com.galleno.android.oldwine.common.Helper;
import com.galleno.android.oldwine.widget.KickBack.MoreWindow;

public class MainBottom extends FrameLayout implements View.OnClickListener
{
	private FragmentManager mManager;
	
	/**
	 * Each fragment is created on its first selection and then kept, so switching back shows the
	 * same instance instead of rebuilding it.
	 */
	private Fragment mHome, mMessage, mStore, mMy;
	
	// 当前Tab
	private int currentTab = 0;
	
	private MoreWindow mMoreWindow;
	
	// 首页 商店 消息 我的
	private TextView home, store, message, my;
	// 底部提示
	private View view_unread;
	
	public MainBottom(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		View bottom = LayoutInflater.from(context).inflate(R.layout.widget_main_bottom, this, true);
		home = (TextView) bottom.findViewById(R.id.bottom_home);
		home.setOnClickListener(this);
		store = (TextView) bottom.findViewById(R.id.bottom_store);
		store.setOnClickListener(this);
		bottom.findViewById(R.id.bottom_post).setOnClickListener(this);
		message = (TextView) bottom.findViewById(R.id.bottom_message);
		message.setOnClickListener(this);
		my = (TextView) bottom.findViewById(R.id.bottom_my);
		my.setOnClickListener(this);
		view_unread = bottom.findViewById(R.id.view_sign);
	}
	
	/**
	 * 设置FragmentManager
	 */
	public void setFragmentManager(FragmentManager fragmentManager)
	{
		mManager = fragmentManager;
	}
	
	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			// Home and store switch tabs without a login check.
			case R.id.bottom_home:
				// 首页
				SelectFragment(0);
				break;
			case R.id.bottom_store:
				// 商店
				SelectFragment(2);
				changeBtStyle(2);
				break;
			// The tapped post button is passed on as the anchor for the popup.
			case R.id.bottom_post:
				// 发布
				if (Helper.loginCheck(getContext()))
					showPostDialog(view);
				break;
			case R.id.bottom_message:
				// hideUnread runs here and again inside SelectFragment(1); both only set the
				// marker INVISIBLE.
				if (Helper.loginCheck(getContext()))
				{
					// 消息
					SelectFragment(1);
					hideUnread();
				}
				break;
			case R.id.bottom_my:
				if (Helper.loginCheck(getContext()))
					// 个人中心
					SelectFragment(3);
				break;
		}
	}
	
	/**
	 * 点击时改变底部栏的样式
	 * 
	 * @param pos 当前按钮位置
	 */
	private void changeBtStyle(int pos)
	{
		// All four buttons are reset first so at most one ends highlighted; a pos outside 0 to 3
		// leaves all four unselected.
		cleanBtStyle();
		Resources res = getResources();
		switch (pos)
		{
			case 0:
				// setCompoundDrawables draws with the drawable's existing bounds, so each icon's
				// bounds are set to its minimum width and height before it is attached.
				Drawable img_on = res.getDrawable(R.drawable.bottom_home_on);
				// 调整图标大小 参数分别为 x轴位移 y轴位移 宽 高
				img_on.setBounds(0, 0, img_on.getMinimumWidth(), img_on.getMinimumHeight());
				// 图标的方位 左 上 右 下
				home.setCompoundDrawables(null, img_on, null, null);
				home.setTextColor(0xffC51313);
				break;
			case 1:
				img_on = res.getDrawable(R.drawable.bottom_message_on);
				// 调整图标大小 参数分别为 x轴位移 y轴位移 宽 高
				img_on.setBounds(0, 0, img_on.getMinimumWidth(), img_on.getMinimumHeight());
				// 图标的方位 左 上 右 下
				message.setCompoundDrawables(null, img_on, null, null);
				message.setTextColor(0xffC51313);
				break;
			case 2:
				img_on = res.getDrawable(R.drawable.bottom_store_on);
				// 调整图标大小 参数分别为 x轴位移 y轴位移 宽 高
				img_on.setBounds(0, 0, img_on.getMinimumWidth(), img_on.getMinimumHeight());
				// 图标的方位 左 上 右 下
				store.setCompoundDrawables(null, img_on, null, null);
				store.setTextColor(0xffC51313);
				break;
			case 3:
				img_on = res.getDrawable(R.drawable.bottom_my_on);
				// 调整图标大小 参数分别为 x轴位移 y轴位移 宽 高
				img_on.setBounds(0, 0, img_on.getMinimumWidth(), img_on.getMinimumHeight());
				// 图标的方位 左 上 右 下
				my.setCompoundDrawables(null, img_on, null, null);
				my.setTextColor(0xffC51313);
				break;
		}
	}
	
	/**
	 * 按钮变成未选择的样式
	 */
	private void cleanBtStyle()
	{
		Resources res = getResources();
		// Each call loads fresh drawables from resources and sets their bounds the same way as
		// changeBtStyle.
		Drawable img_off = res.getDrawable(R.drawable.bottom_home);
		img_off.setBounds(0, 0, img_off.getMinimumWidth(), img_off.getMinimumHeight());
		home.setCompoundDrawables(null, img_off, null, null);
		home.setTextColor(0xff666666);
		
		img_off = res.getDrawable(R.drawable.bottom_store);
		img_off.setBounds(0, 0, img_off.getMinimumWidth(), img_off.getMinimumHeight());
		store.setCompoundDrawables(null, img_off, null, null);
		store.setTextColor(0xff666666);
		
		img_off = res.getDrawable(R.drawable.bottom_message);
		img_off.setBounds(0, 0, img_off.getMinimumWidth(), img_off.getMinimumHeight());
		message.setCompoundDrawables(null, img_off, null, null);
		message.setTextColor(0xff666666);
		
		img_off = res.getDrawable(R.drawable.bottom_my);
		img_off.setBounds(0, 0, img_off.getMinimumWidth(), img_off.getMinimumHeight());
		my.setCompoundDrawables(null, img_off, null, null);
		my.setTextColor(0xff666666);
	}
	
	/**
	 * 打开发布对话框
	 * 
	 * @param view
	 */
	private void showPostDialog(View view)
	{
		// The popup is built and initialised once, then reused on later taps.
		if (mMoreWindow == null)
		{
			mMoreWindow = new MoreWindow((Activity) getContext());
			mMoreWindow.init();
		}
		mMoreWindow.showMoreWindow(view);
	}
	
	/**
	 * 显示指定的Fragment
	 * 
	 * @param tab 指定的tab
	 */
	public void SelectFragment(int tab)
	{
		// Tab indices are 0 home, 1 message, 2 store and 3 my, which differ from the on-screen
		// order; currentTab is set before the commit so showUnread sees the new tab at once.
		currentTab = tab;
		FragmentTransaction transaction = mManager.beginTransaction();
		// Hiding runs first, so when the target is already added it is hidden and then shown again
		// in the same transaction and ends visible.
		hideFragment(transaction);
		changeBtStyle(tab);
		switch (tab)
		{
			case 0:// Fragment 切换 复用可以加快加载的速度
				if (mHome == null)
				{
					mHome = new HomeFragment();
					transaction.add(R.id.main_fragment, mHome);
				}
				else
				{
					transaction.show(mHome);
				}
				break;
			case 1:
				if (mMessage == null)
				{
					mMessage = new MessageFragment();
					transaction.add(R.id.main_fragment, mMessage);
				}
				else
				{
					transaction.show(mMessage);
				}
				hideUnread();
				break;
			case 2:
				if (mStore == null)
				{
					mStore = new StoreFragment();
					transaction.add(R.id.main_fragment, mStore);
				}
				else
				{
					transaction.show(mStore);
				}
				break;
			case 3:
				if (mMy == null)
				{
					mMy = new MyFragment();
					transaction.add(R.id.main_fragment, mMy);
				}
				else
				{
					transaction.show(mMy);
				}
				break;
		}
		// commit() schedules the transaction on the main thread rather than running it
		// immediately.
		transaction.commit();
	}
	
	private void hideFragment(FragmentTransaction transaction)
	{
		// Only fragments the manager reports as added are hidden; one still waiting in an
		// unexecuted transaction is skipped.
		if (mHome != null && mHome.isAdded())
			transaction.hide(mHome);
		
		if (mMessage != null && mMessage.isAdded())
			transaction.hide(mMessage);
		
		if (mStore != null && mStore.isAdded())
			transaction.hide(mStore);
		
		if (mMy != null && mMy.isAdded())
			transaction.hide(mMy);
	}
	
	/**
	 * 显示消息提示
	 */
	public void showUnread()
	{
		// 当前tab 在消息时 不显示
		if (currentTab != 1)
		{
			// currentTab 1 means the message tab is on screen, so the marker stays hidden there.
			view_unread.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 隐藏消息提示
	 */
	public void hideUnread()
	{
		// INVISIBLE keeps the marker's layout space, so the bar does not shift when it toggles.
		view_unread.setVisibility(View.INVISIBLE);
	}
	
	public Fragment getMessageFragment()
	{
		// Returns null until the message tab has been selected once.
		return mMessage;
	}
}
