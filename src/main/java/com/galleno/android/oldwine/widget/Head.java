/*
 * Title bar with a back button, configured from XML attributes of the Head styleable. By default
 * the back button finishes the hosting Activity, and setOnClickBackListener replaces that
 * behaviour.
 */
package com.galleno.android.oldwine.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galleno.android.oldwine.R;

public class Head extends FrameLayout implements View.OnClickListener
{
	private TextView tvHead;
	private View btnBack;
	
	public Head(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.widget_head, this, true);
		tvHead = (TextView) findViewById(R.id.tv_head);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.Head);
		// 属性下标: 0 标题, 1 是否隐藏返回按钮
		CharSequence title = ta.getText(R.styleable.Head_txtTitle);
		// Both attribute values are read before ta.recycle(), since a TypedArray must not be used
		// after it is recycled.
		boolean hideBack = ta.getBoolean(R.styleable.Head_hideBackButton, false);
		ta.recycle();
		// Without a txtTitle attribute the title is null and the layout's own text stays.
		if (title != null)
		{
			tvHead.setText(title);
		}
		btnBack = findViewById(R.id.iv_back);
		if (hideBack)
		{
			// GONE removes the button from layout and no listener is set, though
			// setOnClickBackListener can still attach one to the hidden view.
			btnBack.setVisibility(View.GONE);
		}
		else
		{
			btnBack.setOnClickListener(this);
		}
	}
	
	@Override
	public void onClick(View v)
	{
		// The cast requires an Activity context; any other context throws ClassCastException here.
		Activity activity = (Activity) getContext();
		activity.finish();
	}
	
	public void setHeadText(CharSequence title)
	{
		tvHead.setText(title);
	}
	
	public void setOnClickBackListener(OnClickListener listener)
	{
		btnBack.setOnClickListener(listener);
	}
}
