/*
 * Offers clickable time slots for today, tomorrow and the day after, each day's slots laid out in
 * a morning and an afternoon LinearLayout. One Calendar walks through the children: each day is
 * reset to 10:00 and every child advances it by two hours, and slots not after the current moment
 * are greyed out and left inactive. Tapping an active slot highlights it, returns its epoch
 * milliseconds as "selected_time" and closes the screen.
 */
package com.galleno.android.oldwine.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galleno.android.oldwine.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class SelectTimeActivity extends BaseActivity {
	private Calendar calendar;
	private List<TextView> timeItems;
	private View.OnClickListener tvClickListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_time);

		tvClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (TextView v1 : timeItems) {
					if (v1.equals(v)) {
						v1.setTextColor(Color.WHITE);
						v1.setBackgroundResource(R.drawable.bg_btn_red_selector);
					} else {
						v1.setTextColor(0xff666666);
						v1.setBackgroundResource(R.drawable.bg_post_publish_background);
					}
				}
				// The tag was set to a Long in collectChildren, and only tagged views get this
				// listener.
				long selectedTime = (long) v.getTag();
				setResult(RESULT_OK,
						new Intent().putExtra("selected_time", selectedTime));
				finish();
			}
		};
		timeItems = new ArrayList<TextView>(18);

		calendar = GregorianCalendar.getInstance();
		// Collect array
		initCalendar();
		collectChildren(R.id.layout_today_am);
		collectChildren(R.id.layout_today_pm);
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		initCalendar();
		collectChildren(R.id.layout_tomorrow_am);
		collectChildren(R.id.layout_tomorrow_pm);
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		initCalendar();
		collectChildren(R.id.layout_houtian_am);
		collectChildren(R.id.layout_houtian_pm);
	}

	/**
	 * Keeps the date and moves the time to exactly 10:00:00.000.
	 */
	private void initCalendar() {
		calendar.set(Calendar.HOUR_OF_DAY, 10);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}

	private void collectChildren(int id) {
		LinearLayout ll = (LinearLayout) findViewById(id);
		for (int i = 0; i < ll.getChildCount(); i++) {
			View v = ll.getChildAt(i);
			if (calendar.getTimeInMillis() > System.currentTimeMillis()) {
				// 仅拣选当前时间之后的选项
				v.setTag(calendar.getTimeInMillis());
				v.setOnClickListener(tvClickListener);
				timeItems.add((TextView) v);
			} else {
				v.setBackgroundResource(R.drawable.bg_btn_gray);
			}
			// Advancing after every child, active or not, ties each slot's time to its position:
			// if the morning layout holds two views they get 10:00 and 12:00, and the afternoon
			// layout continues from 14:00.
			calendar.add(Calendar.HOUR, 2);
		}
	}
}
