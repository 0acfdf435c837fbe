// Stand-in for the JMessage IM SDK: the content of a voice message (the recording on this machine and its seconds).
package cn.jpush.im.android.api.content;

import java.io.File;

public class VoiceContent extends MessageContent {
	private final String path;
	private final int duration;

	public VoiceContent(File voice, int duration) {
		path = voice.getPath();
		this.duration = duration;
	}

	public String getLocalPath() {
		return path;
	}

	public int getDuration() {
		return duration;
	}
}
