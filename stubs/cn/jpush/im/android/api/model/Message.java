// Stand-in for the JMessage IM SDK: a message as kept in the store.
package cn.jpush.im.android.api.model;

import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ContentType;

import org.json.JSONObject;

public class Message {
	private final long createTime;
	private final ContentType contentType;
	private final MessageContent content;

	/** m is the message's entry in the store. */
	Message(JSONObject m) {
		createTime = m.optLong("time");
		contentType = ContentType.valueOf(m.optString("type", "text"));
		content = contentType == ContentType.text ? new TextContent(m.optString("text")) : null;
	}

	public long getCreateTime() {
		return createTime;
	}

	public ContentType getContentType() {
		return contentType;
	}

	/** A TextContent for text messages; null for other kinds (no content class for them yet). */
	public MessageContent getContent() {
		return content;
	}
}
