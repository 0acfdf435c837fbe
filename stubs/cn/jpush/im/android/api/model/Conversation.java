// Stand-in for the JMessage IM SDK: a one-to-one conversation of the current user, read from the store.
package cn.jpush.im.android.api.model;

import cn.jpush.im.android.api.enums.ConversationType;

import org.json.JSONArray;
import org.json.JSONObject;

public class Conversation {
	private final String owner;
	private final UserInfo target;
	private final Message latest;
	private final long date;
	private int unread;

	Conversation(String owner, String target, JSONObject root) {
		this.owner = owner;
		this.target = Store.user(root, target);
		JSONObject c = Store.find(root, "convs", owner, target);
		JSONArray ms = c.optJSONArray("messages");
		latest = ms == null || ms.length() == 0 ? null : new Message(ms.optJSONObject(ms.length() - 1));
		date = c.optLong("date");
		unread = c.optInt("unread");
	}

	/** The peer's user name: unique within one user's list. */
	public String getId() {
		return target.getUserName();
	}

	public ConversationType getType() {
		return ConversationType.single;
	}

	/** The peer's UserInfo. */
	public Object getTargetInfo() {
		return target;
	}

	public Message getLatestMessage() {
		return latest;
	}

	public long getLastMsgDate() {
		return date;
	}

	public int getUnReadMsgCnt() {
		return unread;
	}

	public void resetUnreadCount() {
		unread = 0;
		Store.edit(true, root -> {
			JSONObject c = Store.find(root, "convs", owner, target.getUserName());
			return c == null ? null : c.put("unread", 0);
		});
	}
}
