package com.galleno.android.oldwine.common;

import android.app.Activity;
import android.content.Intent;

import com.umeng.socialize.ShareRecorder;
import com.umeng.socialize.media.UMImage;

/**
 * Shares a link card (title, text, URL, picture) to one platform through the share SDK. source
 * tells where the share started (2 invite friends, 3 a detail page).
 */
public class UMengManager {
	private static UMengManager instance;

	private UMengManager() {
	}

	public static synchronized UMengManager get() {
		if (instance == null)
			instance = new UMengManager();
		return instance;
	}

	public void shareWechat(Activity activity, String title, String content, String url, UMImage image, int source) {
		ShareRecorder.share("wechat", title, content, url, image);
	}

	public void shareTimeline(Activity activity, String title, String content, String url, UMImage image, int source) {
		ShareRecorder.share("wechat_timeline", title, content, url, image);
	}

	public void shareWeibo(Activity activity, String content, String url, UMImage image, int source) {
		ShareRecorder.share("weibo", null, content, url, image);
	}

	public void shareQzone(Activity activity, String title, String content, String url, UMImage image, int source) {
		ShareRecorder.share("qzone", title, content, url, image);
	}

	/**
	 * Hosts pass their activity results here so a platform's sign-in round trip can finish; the
	 * share SDK in use needs none.
	 */
	public void handleUMSsoResult(int requestCode, int resultCode, Intent data) {
	}
}
