/*
 * Shows three counters in one inflated row: a total, likes and comments. setDatas writes all three
 * at once as decimal text.
 */
package com.galleno.android.oldwine.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galleno.android.oldwine.R;

public class ItemDetail extends FrameLayout
{
	private TextView tvNum;
	private TextView tvZan;
	private TextView tvTalk;
	
	public ItemDetail(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.widget_item_detail, this, true);
		
		tvNum = (TextView) findViewById(R.id.item_detail_num);
		tvZan = (TextView) findViewById(R.id.item_detail_zan);
		tvTalk = (TextView) findViewById(R.id.item_detail_talk);
	}
	
	/**
	 * 设置数据
	 * 
	 * @param num 总数
	 * @param zan 点赞数
	 * @param talk 评论数
	 */
	public void setDatas(int num, int zan, int talk)
	{
		// Concatenation with an empty string turns each int into text, so setDatas(120, 8, 3)
		// shows "120", "8" and "3", and negative values keep their minus sign.
		tvNum.setText(num + "");
		tvZan.setText(zan + "");
		tvTalk.setText(talk + "");
	}
}
