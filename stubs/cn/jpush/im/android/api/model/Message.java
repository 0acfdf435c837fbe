// Stand-in for the JMessage IM SDK: a message of a one-to-one conversation as kept in the store.
package cn.jpush.im.android.api.model;

import cn.jpush.im.android.api.content.ImageContent;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.content.VoiceContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.api.BasicCallback;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Message {
	/** owner's copy of the message in the conversation with peer; from is the sender. */
	final String owner, peer, from;
	final long createTime;
	final MessageContent content;
	int id;
	volatile MessageStatus status;
	BasicCallback callback;

	/** m is the message's entry in the store: {"id", "from", "time", "type", "text" | "path", "duration"}. */
	Message(String owner, String peer, JSONObject m) {
		this.owner = owner;
		this.peer = peer;
		from = m.optString("from");
		createTime = m.optLong("time");
		id = m.optInt("id");
		String type = m.optString("type"), path = m.optString("path");
		content = type.equals("image") ? new ImageContent(new File(path))
				: type.equals("voice") ? new VoiceContent(new File(path), m.optInt("duration")) : new TextContent(m.optString("text"));
		status = from.equals(owner) ? MessageStatus.send_success : MessageStatus.receive_success;
	}

	/** A new message from owner to peer, not sent yet. */
	Message(String owner, String peer, MessageContent content) {
		this.owner = from = owner;
		this.peer = peer;
		this.content = content;
		createTime = System.currentTimeMillis();
		status = MessageStatus.created;
	}

	/** The store entry of this message. */
	JSONObject entry() throws JSONException {
		JSONObject m = new JSONObject().put("id", id).put("from", from).put("time", createTime).put("type", getContentType().name());
		if (content instanceof TextContent)
			return m.put("text", ((TextContent) content).getText());
		if (content instanceof ImageContent)
			return m.put("path", ((ImageContent) content).getLocalThumbnailPath());
		return m.put("path", ((VoiceContent) content).getLocalPath()).put("duration", ((VoiceContent) content).getDuration());
	}

	/** The message's number in the store, in the order of sending; 0 until it is sent. */
	public int getId() {
		return id;
	}

	public long getCreateTime() {
		return createTime;
	}

	public ContentType getContentType() {
		return content instanceof ImageContent ? ContentType.image : content instanceof VoiceContent ? ContentType.voice : ContentType.text;
	}

	public MessageContent getContent() {
		return content;
	}

	public MessageDirect getDirect() {
		return from.equals(owner) ? MessageDirect.send : MessageDirect.receive;
	}

	public MessageStatus getStatus() {
		return status;
	}

	/** The other user of the conversation: the receiver of a sent message, the sender of a received one. */
	public String getTargetID() {
		return peer;
	}

	/** Told once JMessageClient.sendMessage has delivered the message (code 0) or failed. */
	public void setOnSendCompleteCallback(BasicCallback callback) {
		this.callback = callback;
	}
}
