package com.galleno.android.oldwine.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galleno.android.oldwine.R;

/**
 * One row of three equal category cells. A cell stays invisible (and so unclickable) until
 * setCategory fills it; its tag is then the category id.
 */
public class CategoryRow extends LinearLayout implements View.OnClickListener
{
	private ClickTextListener mListener;
	
	public CategoryRow(Context context)
	{
		super(context);
		setOrientation(HORIZONTAL);
		// Layout values as in the style, which a TextView built in code does not read itself.
		float dp = getResources().getDisplayMetrics().density;
		int m = (int) (4 * dp);
		for (int i = 0; i < 3; i++)
		{
			TextView tv = new TextView(context, null, 0, R.style.TextViewCategoryItem);
			tv.setVisibility(INVISIBLE);
			tv.setOnClickListener(this);
			LayoutParams lp = new LayoutParams(0, (int) (36 * dp), 1);
			lp.setMargins(m, m, m, m);
			addView(tv, lp);
		}
		setDefaultStyle();
	}
	
	public void setListener(ClickTextListener l)
	{
		mListener = l;
	}
	
	/**
	 * All three cells get the unselected look.
	 */
	public void setDefaultStyle()
	{
		for (int i = 0; i < getChildCount(); i++)
		{
			TextView tv = (TextView) getChildAt(i);
			tv.setBackgroundResource(R.drawable.btn_unselected);
			tv.setTextColor(0xff666666);
		}
	}
	
	/**
	 * @param index cell 0..2
	 */
	public void setCategory(int index, int cId, String cName)
	{
		TextView tv = (TextView) getChildAt(index);
		tv.setText(cName);
		tv.setTag(cId);
		tv.setVisibility(VISIBLE);
	}
	
	@Override
	public void onClick(View v)
	{
		// The listener resets every row first, so the selected look is applied afterwards.
		mListener.click(v);
		v.setBackgroundResource(R.drawable.btn_selected);
		((TextView) v).setTextColor(Color.WHITE);
	}
	
	public interface ClickTextListener
	{
		void click(View selectedView);
	}
}
