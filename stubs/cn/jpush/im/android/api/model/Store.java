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
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The file holds {"users": {name: {"password", "nickname", "avatar"}},
 * "convs": {owner: {peer: {"unread": n, "date": ms, "messages": [{"from", "type", "text", "time"}]}}}};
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
}
