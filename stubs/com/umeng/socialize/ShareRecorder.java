// Stand-in for the UMeng share SDK: takes each share and records it (logged, and kept in SHARES) instead of handing it to a platform app.
package com.umeng.socialize;

import android.util.Log;

import com.umeng.socialize.media.UMImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ShareRecorder {
	/** One share as handed over. */
	public static final class Share {
		public final String platform, title, content, url;
		public final UMImage image;

		Share(String platform, String title, String content, String url, UMImage image) {
			this.platform = platform;
			this.title = title;
			this.content = content;
			this.url = url;
			this.image = image;
		}

		@Override
		public String toString() {
			return platform + " title=" + title + " content=" + content + " url=" + url + " image=" + image;
		}
	}

	/** Every share so far, oldest first. */
	public static final List<Share> SHARES = Collections.synchronizedList(new ArrayList<Share>());

	public static void share(String platform, String title, String content, String url, UMImage image) {
		Share s = new Share(platform, title, content, url, image);
		SHARES.add(s);
		Log.i("ShareRecorder", s.toString());
	}
}
