// Stand-in for the JMessage IM SDK: a one-to-one conversation of the current user, read from the store.
package cn.jpush.im.android.api.model;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ConversationType;

import java.util.ArrayList;
import java.util.List;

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
		latest = ms == null || ms.length() == 0 ? null : new Message(owner, target, ms.optJSONObject(ms.length() - 1));
		date = c.optLong("date");
		unread = c.optInt("unread");
	}

	/** A new empty conversation of the current user with the user username (the stored one if there is one); null when logged out. */
	public static Conversation createSingleConversation(final String username) {
		final UserInfo me = JMessageClient.getMyInfo();
		return me == null ? null : Store.edit(true, root -> {
			Store.conversation(root, me.getUserName(), username);
			return new Conversation(me.getUserName(), username, root);
		});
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

	/** The stored messages, oldest first. */
	public List<Message> getAllMessage() {
		return Store.edit(false, root -> {
			List<Message> list = new ArrayList<Message>();
			JSONArray ms = Store.find(root, "convs", owner, target.getUserName()).optJSONArray("messages");
			for (int i = 0; ms != null && i < ms.length(); i++)
				list.add(new Message(owner, target.getUserName(), ms.getJSONObject(i)));
			return list;
		});
	}

	/** A message to the peer, sent by JMessageClient.sendMessage. */
	public Message createSendMessage(MessageContent content) {
		return new Message(owner, target.getUserName(), content);
	}
}
