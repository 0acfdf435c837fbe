// Stand-in for the JMessage IM SDK: its server, a JSON file shared by every user of this machine (system property jmessage.store, default <java.io.tmpdir>/jmessage-store).
package cn.jpush.im.android.api.model;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import cn.jpush.im.android.api.enums.MessageStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The file holds {"seq": last message id, "users": {name: {"password", "nickname", "avatar", "seen": last id delivered}},
 * "convs": {owner: {peer: {"unread": n, "date": ms, "messages": [Message.entry()]}}}};
 * a message between two users is kept in both users' conversations, oldest first.
 */
public final class Store {
	public interface Job<T> {
		T run(JSONObject root) throws JSONException;
	}

	/** Runs job on the stored data under a machine-wide file lock, then writes the data back if save is set. */
	public static synchronized <T> T edit(boolean save, Job<T> job) {
		Path file = Paths.get(System.getProperty("jmessage.store", new File(System.getProperty("java.io.tmpdir"), "jmessage-store").getPath()));
		try (FileChannel ch = FileChannel.open(Paths.get(file + ".lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
				FileLock lock = ch.lock()) {
			JSONObject root = new JSONObject(Files.exists(file) && Files.size(file) > 0 ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "{}");
			T result = job.run(root);
			if (save)
				Files.write(file, root.toString().getBytes(StandardCharsets.UTF_8));
			return result;
		} catch (IOException | JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/** The object at the path keys below o, or null. */
	public static JSONObject find(JSONObject o, String... keys) {
		for (int i = 0; o != null && i < keys.length; i++)
			o = o.optJSONObject(keys[i]);
		return o;
	}

	public static UserInfo user(JSONObject root, String name) {
		return new UserInfo(name, find(root, "users", name));
	}

	public static List<Conversation> conversations(JSONObject root, String owner) {
		List<Conversation> list = new ArrayList<Conversation>();
		JSONObject mine = find(root, "convs", owner);
		if (mine != null)
			for (Iterator<String> it = mine.keys(); it.hasNext();)
				list.add(new Conversation(owner, it.next(), root));
		return list;
	}

	/** owner's conversation with peer, made (dated now) if there is none. */
	static JSONObject conversation(JSONObject root, String owner, String peer) throws JSONException {
		JSONObject c = child(child(child(root, "convs"), owner), peer);
		return c.has("date") ? c : c.put("date", System.currentTimeMillis());
	}

	private static JSONObject child(JSONObject o, String key) throws JSONException {
		if (o.optJSONObject(key) == null)
			o.put(key, new JSONObject());
		return o.getJSONObject(key);
	}

	/** Delivers msg on a worker thread into the conversations of both users (one more unread for the receiver), then tells its callback. */
	public static void send(final Message msg) {
		msg.status = MessageStatus.send_going;
		new Thread(() -> {
			int code = 0;
			try {
				edit(true, root -> {
					root.put("seq", msg.id = root.optInt("seq") + 1);
					JSONObject m = msg.entry(), c = conversation(root, msg.peer, msg.owner);
					conversation(root, msg.owner, msg.peer).put("date", msg.createTime).append("messages", m);
					return c.put("unread", c.optInt("unread") + 1).put("date", msg.createTime).append("messages", m);
				});
			} catch (RuntimeException e) {
				code = 1;
			}
			msg.status = code == 0 ? MessageStatus.send_success : MessageStatus.send_fail;
			if (msg.callback != null)
				msg.callback.gotResult(code, code == 0 ? "Success" : "Store error");
		}).start();
	}

	/** The messages that reached user name after its "seen" mark, oldest first; the mark moves to the last message id. */
	public static List<Message> arrived(JSONObject root, String name) throws JSONException {
		List<Message> list = new ArrayList<Message>();
		JSONObject u = find(root, "users", name), mine = find(root, "convs", name);
		int seen = u.optInt("seen");
		if (mine != null)
			for (Iterator<String> it = mine.keys(); it.hasNext();) {
				String peer = it.next();
				JSONArray ms = mine.getJSONObject(peer).optJSONArray("messages");
				for (int i = 0; ms != null && i < ms.length(); i++)
					if (ms.getJSONObject(i).optInt("id") > seen && !name.equals(ms.getJSONObject(i).optString("from")))
						list.add(new Message(name, peer, ms.getJSONObject(i)));
			}
		list.sort(Comparator.comparingInt(m -> m.id));
		u.put("seen", root.optInt("seq"));
		return list;
	}
}
