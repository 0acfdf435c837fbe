// Stand-in for the UMeng share SDK: the image of a share, a drawable resource or an image URL.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
	private final int resId;
	private final String url;

	public UMImage(Context context, int resId) {
		this.resId = resId;
		this.url = null;
	}

	public UMImage(Context context, String url) {
		this.resId = 0;
		this.url = url;
	}

	/** The URL, or "res:" and the drawable id. */
	@Override
	public String toString() {
		return url != null ? url : "res:" + resId;
	}
}
