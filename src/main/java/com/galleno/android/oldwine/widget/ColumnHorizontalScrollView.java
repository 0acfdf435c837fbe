package com.galleno.android.oldwine.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

/**
 * Horizontal column bar whose edge shades show on the side where more columns are hidden.
 */
public class ColumnHorizontalScrollView extends HorizontalScrollView
{
	private View mContent;
	private ImageView mShadeLeft, mShadeRight;
	private int mScreenWidth;
	
	public ColumnHorizontalScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	/**
	 * Must be called before the first layout. activity, more and columnRoot are not needed
	 * (more may be null).
	 */
	public void setParam(Activity activity, int screenWidth, View content, ImageView shadeLeft, ImageView shadeRight, View more, View columnRoot)
	{
		mScreenWidth = screenWidth;
		mContent = content;
		mShadeLeft = shadeLeft;
		mShadeRight = shadeRight;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		updateShades();
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		updateShades();
	}
	
	/**
	 * Content no wider than the screen hides both shades. Otherwise the left shade shows once
	 * scrolled away from the start, and the right one until the end is reached.
	 */
	private void updateShades()
	{
		int w = mContent.getMeasuredWidth(), x = getScrollX();
		mShadeLeft.setVisibility(w > mScreenWidth && x > 0 ? VISIBLE : INVISIBLE);
		mShadeRight.setVisibility(w > mScreenWidth && x + getWidth() < w ? VISIBLE : INVISIBLE);
	}
}
