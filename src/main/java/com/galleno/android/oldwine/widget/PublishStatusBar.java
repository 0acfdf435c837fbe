/*
 * Shows how many posts are being sent, with an animated sending icon, and hides itself when the
 * count drops to zero or below. An optional txtInfo layout attribute replaces the info text;
 * without it, the layout's own text stays.
 */
package com.galleno.android.oldwine.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galleno.android.oldwine.R;

public class PublishStatusBar extends FrameLayout{

	private TextView tvNum;
	private ImageView iv_sending;
	
	public PublishStatusBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.widget_publish_status, this, true);
		tvNum =(TextView) findViewById(R.id.tv_publish_num);
		iv_sending = (ImageView)findViewById(R.id.iv_sending);

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PublishStatus);
		CharSequence info = ta.getText(R.styleable.PublishStatus_txtInfo);
		ta.recycle();
		if(info!=null){
			TextView tvInfo=(TextView) findViewById(R.id.tv_publish_info);
			tvInfo.setText(info);
		}
	}
	
	/**
	 * A positive count shows the bar, runs the animation and prints the number. Zero or a negative
	 * count stops the animation and hides the bar.
	 */
	public void setNumber(int num){
		if(num>0){
			setVisibility(View.VISIBLE);
			startAnim();
			tvNum.setText(num+"");			
		}else{
			stopAnim();
			setVisibility(View.GONE);
		}
	}

	private void startAnim() {
		if(iv_sending!=null){
			// The icon's drawable must be an AnimationDrawable. The running check keeps repeated
			// updates from restarting it.
			AnimationDrawable anim = (AnimationDrawable) iv_sending.getDrawable();
			if(anim!=null&&!anim.isRunning()){
				anim.start();
			}
		}
		
	}
	
	private void stopAnim() {
		if(iv_sending!=null){
			AnimationDrawable anim = (AnimationDrawable) iv_sending.getDrawable();
			if(anim!=null&&anim.isRunning()){
				anim.stop();
			}
		}
		
	}
	
}
