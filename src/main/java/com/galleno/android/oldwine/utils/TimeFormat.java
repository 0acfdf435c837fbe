/*
 * Builds a short label for one instant by comparing it with midnight today. getTime reads the
 * current year and weekday, truncates the calendar to midnight, then reuses the same calendar for
 * the message time. The clock text with its day-period word is built first and reused by the today
 * and yesterday branches.
 */
package com.galleno.android.oldwine.utils;

import android.content.Context;
import android.text.format.DateUtils;

import com.galleno.android.oldwine.R;

import java.util.Calendar;

/**
 * Short time label: today "下午3:05", yesterday "昨天 下午3:05", earlier this week (from Monday) the
 * weekday, earlier this year "3月5日", older "2015年3月5日".
 */
public class TimeFormat {
	private static final int[] WEEK = { R.string.sunday, R.string.monday, R.string.tuesday, R.string.wednesday,
			R.string.thursday, R.string.friday, R.string.saturday };
	private Context mContext;
	private long mTime;

	public TimeFormat(Context ctx, long timeMillis) {
		mContext = ctx;
		mTime = timeMillis;
	}

	public String getTime() {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		// Days since Monday, e.g. 0 on Monday and 6 on Sunday.
		int fromMonday = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long today = c.getTimeInMillis();
		c.setTimeInMillis(mTime);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		// The day period is picked by hour: 0–5, 6–11, 12–17 and 18–23. For example, 15:05 takes
		// the afternoon string and prints as "3:05".
		int period = hour < 6 ? R.string.before_dawn : hour < 12 ? R.string.morning : hour < 18 ? R.string.afternoon : R.string.night;
		String time = String.format("%s%d:%02d", mContext.getString(period), hour > 12 ? hour - 12 : hour, c.get(Calendar.MINUTE));
		if (mTime >= today)
			return time;
		if (mTime >= today - DateUtils.DAY_IN_MILLIS)
			return mContext.getString(R.string.yesterday) + " " + time;
		// On a Wednesday fromMonday is 2, so anything from Monday midnight on shows a weekday
		// name. On a Monday the range is empty, and older times fall through to the date.
		if (mTime >= today - DateUtils.DAY_IN_MILLIS * fromMonday)
			return mContext.getString(WEEK[c.get(Calendar.DAY_OF_WEEK) - 1]);
		String date = (c.get(Calendar.MONTH) + 1) + mContext.getString(R.string.month) + c.get(Calendar.DAY_OF_MONTH)
				+ mContext.getString(R.string.day);
		// The year prefix is added only when the message year differs from the current one.
		return c.get(Calendar.YEAR) == year ? date : c.get(Calendar.YEAR) + mContext.getString(R.string.year) + date;
	}
}
