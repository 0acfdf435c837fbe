// Stand-in for the JMessage IM SDK: IM accounts and conversations kept in the machine-wide store (model.Store).
package cn.jpush.im.android.api;

import android.content.Context;

import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Store;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class JMessageClient {
	private static final String[] RESULTS = { "Success", "Wrong password", "Not logged in", "Store error" };
	private static volatile String me;
	private static int notificationMode = 1;

	public static void init(Context context) {
	}

	/** Registers the account with this password on its first login; refuses another password (code 1). */
	public static void login(final String username, final String password, BasicCallback callback) {
		run(callback, () -> Store.edit(true, root -> {
			JSONObject users = root.optJSONObject("users");
			if (users == null)
				root.put("users", users = new JSONObject());
			JSONObject u = users.optJSONObject(username);
			if (u == null)
				users.put(username, u = new JSONObject().put("password", password));
			if (!password.equals(u.optString("password")))
				return 1;
			me = username;
			return 0;
		}));
	}

	public static void logout() {
		me = null;
	}

	/** null when logged out. */
	public static UserInfo getMyInfo() {
		final String name = me;
		return name == null ? null : Store.edit(false, root -> Store.user(root, name));
	}

	/** Stores the nickname of info as the current user's. */
	public static void updateMyInfo(UserInfo.Field field, final UserInfo info, BasicCallback callback) {
		final String name = me;
		run(callback, () -> name == null ? 2 : Store.edit(true, root -> {
			Store.find(root, "users", name).put("nickname", info.getNickname());
			return 0;
		}));
	}

	/** Keeps the file's path as the current user's avatar. */
	public static void updateUserAvatar(final File avatar, BasicCallback callback) {
		final String name = me;
		run(callback, () -> name == null ? 2 : Store.edit(true, root -> {
			Store.find(root, "users", name).put("avatar", avatar.getAbsolutePath());
			return 0;
		}));
	}

	/** The current user's conversations; empty when logged out. */
	public static List<Conversation> getConversationList() {
		final String name = me;
		return name == null ? new ArrayList<Conversation>() : Store.edit(false, root -> Store.conversations(root, name));
	}

	public static boolean deleteSingleConversation(final String username) {
		final String name = me;
		return name != null && Store.edit(true, root -> {
			JSONObject mine = Store.find(root, "convs", name);
			return mine != null && mine.remove(username) != null;
		});
	}

	/** 1 default notification, 0 none; remembered only (this stand-in shows no notifications). */
	public static void setNotificationMode(int mode) {
		notificationMode = mode;
	}

	private static void run(final BasicCallback callback, final Callable<Integer> op) {
		new Thread(() -> {
			int code;
			try {
				code = op.call();
			} catch (Exception e) {
				code = 3;
			}
			callback.gotResult(code, RESULTS[code]);
		}).start();
	}
}
