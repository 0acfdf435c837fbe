/*
 * Shows an invitation's applicants as a label and a run of tappable nicknames that wrap like text.
 * initApplys rebuilds the children from the array. onMeasure and onLayout then walk the children
 * with the same line-breaking rule, so the laid-out positions match the measured height. Spacing
 * comes from the FlowLayout attributes and defaults to 0.
 */
package com.galleno.android.oldwine.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.activity.UserPageActivity;

import lib.common.model.json.JSONArray;
import lib.common.model.json.JSONObject;

/**
 * Applicant list of an invitation: "报名者：" followed by one clickable nickname per applicant,
 * flowing onto new lines. Hides itself when nobody has applied.
 */
public class ApplysLayout extends ViewGroup
{
	private int mHSpacing, mVSpacing;
	
	public ApplysLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout);
		mHSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_horizontal_spacing, 0);
		mVSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_vertical_spacing, 0);
		a.recycle();
	}
	
	/**
	 * Each entry needs u_id and u_nick. A tap on a name opens that user's page.
	 */
	public void initApplys(JSONArray applys)
	{
		removeAllViews();
		// Old children are removed first so a reused view shows no stale names. An empty array
		// then leaves no children and hides the view.
		setVisibility(applys.length() > 0 ? VISIBLE : GONE);
		if (applys.length() == 0)
			return;
		TextView label = new TextView(getContext());
		label.setText("报名者：");
		addView(label);
		for (int i = 0; i < applys.length(); i++)
		{
			final JSONObject user = applys.getJSONObject(i);
			TextView tv = new TextView(getContext());
			// Every name but the last gets a trailing "、", so three applicants read "A、B、C".
			tv.setText(user.getString("u_nick") + (i < applys.length() - 1 ? "、" : ""));
			tv.setTextColor(0xFF5F6D93);
			tv.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// user is final, so each listener reads the id of its own entry when tapped.
					getContext().startActivity(new Intent(getContext(), UserPageActivity.class).putExtra("user_id", user.getInt("u_id")));
				}
			});
			addView(tv);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// x is where the next child starts and lineH is the tallest child on the current line. The
		// last line's height is added after the loop.
		int right = width - getPaddingRight(), x = getPaddingLeft(), y = getPaddingTop(), lineH = 0;
		for (int i = 0; i < getChildCount(); i++)
		{
			View c = getChildAt(i);
			measureChild(c, widthMeasureSpec, heightMeasureSpec);
			// A child that does not fit starts a new line, unless it is the first of its line.
			if (x > getPaddingLeft() && x + c.getMeasuredWidth() > right)
			{
				x = getPaddingLeft();
				y += lineH + mVSpacing;
				lineH = 0;
			}
			// Horizontal spacing follows every child, including the last on a line. That only
			// moves where the next child would begin; the break test adds just that child's width.
			x += c.getMeasuredWidth() + mHSpacing;
			lineH = Math.max(lineH, c.getMeasuredHeight());
		}
		// Width is taken from the spec as given. Height is the lines plus padding, resolved by
		// resolveSize against the parent's limit.
		setMeasuredDimension(width, resolveSize(y + lineH + getPaddingBottom(), heightMeasureSpec));
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// This uses the width actually assigned, which can differ from the spec seen in onMeasure.
		int right = r - l - getPaddingRight(), x = getPaddingLeft(), y = getPaddingTop(), lineH = 0;
		for (int i = 0; i < getChildCount(); i++)
		{
			View c = getChildAt(i);
			if (x > getPaddingLeft() && x + c.getMeasuredWidth() > right)
			{
				x = getPaddingLeft();
				y += lineH + mVSpacing;
				lineH = 0;
			}
			c.layout(x, y, x + c.getMeasuredWidth(), y + c.getMeasuredHeight());
			x += c.getMeasuredWidth() + mHSpacing;
			lineH = Math.max(lineH, c.getMeasuredHeight());
		}
	}
}
