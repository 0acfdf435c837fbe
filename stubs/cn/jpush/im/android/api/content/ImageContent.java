// Stand-in for the JMessage IM SDK: the content of a picture message (the picture file on this machine).
package cn.jpush.im.android.api.content;

import java.io.File;

public class ImageContent extends MessageContent {
	private final String path;

	public ImageContent(File image) {
		path = image.getPath();
	}

	public String getLocalThumbnailPath() {
		return path;
	}
}
