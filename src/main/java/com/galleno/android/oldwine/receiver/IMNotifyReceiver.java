package com.galleno.android.oldwine.receiver;

import android.content.Context;
import android.content.Intent;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.event.NotificationClickEvent;

import com.galleno.android.oldwine.activity.SplashActivity;

/**
 * Receives the IM SDK's app-wide events from App.onCreate on: a tap on a chat notification opens
 * the app on the message tab.
 */
public class IMNotifyReceiver {
	private Context mContext;

	public IMNotifyReceiver(Context context) {
		mContext = context;
		JMessageClient.registerEventReceiver(this);
	}

	public void onEvent(NotificationClickEvent event) {
		mContext.startActivity(new Intent(mContext, SplashActivity.class).setAction("action_from_chat_notify")
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
