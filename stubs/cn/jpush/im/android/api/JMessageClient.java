// Stand-in for the JMessage IM SDK: IM accounts, conversations and messages kept in the machine-wide store (model.Store).
package cn.jpush.im.android.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.api.event.NotificationClickEvent;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.Store;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class JMessageClient {
	private static final String[] RESULTS = { "Success", "Wrong password", "Not logged in", "Store error" };
	private static volatile String me;
	private static final String CLICK = "cn.jpush.im.android.NOTIFICATION_CLICK";
	private static final List<Object> receivers = new CopyOnWriteArrayList<Object>();
	private static volatile Thread watcher;
	private static Context context;
	private static int notificationMode = 1;

	/** Starts the SDK for this process: logged out, no event receivers; a tap on a chat notification raises NotificationClickEvent. */
	public static void init(Context ctx) {
		logout();
		receivers.clear();
		context = ctx;
		ctx.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				post(new NotificationClickEvent());
			}
		}, new IntentFilter(CLICK), Context.RECEIVER_NOT_EXPORTED);
	}

	/** receiver gets each event through its public method onEvent(<event class>): MessageEvent on an SDK thread, NotificationClickEvent on the main thread. */
	public static void registerEventReceiver(Object receiver) {
		receivers.add(receiver);
	}

	public static void unregisterEventReceiver(Object receiver) {
		receivers.remove(receiver);
	}

	private static void post(Object event) {
		for (Object r : receivers)
			try {
				r.getClass().getMethod("onEvent", event.getClass()).invoke(r, event);
			} catch (NoSuchMethodException e) {
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e.getCause());
			}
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
			watch(username);
			return 0;
		}));
	}

	public static void logout() {
		me = null;
		watcher = null;
	}

	/**
	 * Until the next login or logout, looks into the store every 200 ms for messages that reached
	 * name (first those that came while it was away), shows a notification for each (mode 1) and
	 * raises MessageEvent.
	 */
	private static void watch(final String name) {
		watcher = new Thread() {
			@Override
			public void run() {
				while (watcher == this) {
					if (Store.edit(false, root -> root.optInt("seq") != Store.find(root, "users", name).optInt("seen")))
						for (Message m : Store.edit(true, root -> Store.arrived(root, name))) {
							if (notificationMode == 1)
								showNotification(m);
							post(new MessageEvent(m));
						}
					try {
						sleep(200);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		watcher.setDaemon(true);
		watcher.start();
	}

	/** One notification per sender, titled with the sender's nickname; a tap raises NotificationClickEvent. */
	private static void showNotification(final Message m) {
		NotificationManager nm = context.getSystemService(NotificationManager.class);
		nm.createNotificationChannel(new NotificationChannel("im", "IM", NotificationManager.IMPORTANCE_DEFAULT));
		nm.notify(m.getTargetID(), 0, new Notification.Builder(context, "im").setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(Store.edit(false, root -> Store.user(root, m.getTargetID())).getNickname()).setAutoCancel(true)
				.setContentText(m.getContent() instanceof TextContent ? ((TextContent) m.getContent()).getText() : "[" + m.getContentType() + "]")
				.setContentIntent(PendingIntent.getBroadcast(context, 0, new Intent(CLICK).setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE))
				.build());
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

	/** The current user's conversation with the user username, null when there is none. */
	public static Conversation getSingleConversation(final String username) {
		for (Conversation c : getConversationList())
			if (c.getId().equals(username))
				return c;
		return null;
	}

	/** Sends on a worker thread; the message's callback hears the result. */
	public static void sendMessage(Message message) {
		Store.send(message);
	}

	public static boolean deleteSingleConversation(final String username) {
		final String name = me;
		return name != null && Store.edit(true, root -> {
			JSONObject mine = Store.find(root, "convs", name);
			return mine != null && mine.remove(username) != null;
		});
	}

	/** 1 a notification for each arriving message, 0 none. */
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
