package com.galleno.android.oldwine.receiver;

import android.content.Context;

/**
 * Receives the IM SDK's app-wide events from App.onCreate on. The IM stand-in has no event API
 * yet, so nothing is received.
 */
public class IMNotifyReceiver {

	public IMNotifyReceiver(Context context) {
	}
}
