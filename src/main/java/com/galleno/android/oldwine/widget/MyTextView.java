package com.galleno.android.oldwine.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galleno.android.oldwine.R;

/**
 * Wraps one TextView from widget_text_view in a frame and toggles it between a drawable background
 * with white text and a white background with darker text. It has only a Context constructor, so
 * it is created from code, not XML.
 */
public class MyTextView extends FrameLayout{
	private TextView tv;
	public MyTextView(Context context) {
		super(context);
		LayoutInflater.from(getContext()).inflate(R.layout.widget_text_view, this,true);
		tv=(TextView) findViewById(R.id.tv);
	}
	public void setText(String text){
		tv.setText(text);
	}
	public void setTextViewOn(){
		tv.setBackgroundResource(R.drawable.calssify_background);
		tv.setTextColor(Color.WHITE);
	}
	public void setTextViewOff(){
		tv.setBackgroundColor(Color.WHITE);
		tv.setTextColor(0xff333333);
	}
}
