/*
 * Tests the message centre with several accounts signed in one after another in the same process,
 * on one shared main screen. user() switches the account and waits until the profile and the IM
 * login match it. say() and the chat screen send IM messages, and sent() polls the conversation
 * until a message of the expected type is last. Another user's likes, follows, comments and bids
 * go through send() as that user. The chat, notification and comment lists are then read as
 * flattened text and matched. IM names are "ow" plus the server id, and nicknames are 用户 plus
 * 100000 plus the id.
 */
package com.galleno.android.oldwine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.model.Message;

import com.galleno.android.oldwine.activity.ChatActivity;
import com.galleno.android.oldwine.activity.LoginActivity;
import com.galleno.android.oldwine.activity.MainActivity;
import com.galleno.android.oldwine.activity.PostDetail;
import com.galleno.android.oldwine.activity.SplashActivity;
import com.galleno.android.oldwine.activity.UserPageActivity;
import com.galleno.android.oldwine.activity.fragment.MessageFragment;
import com.galleno.android.oldwine.common.JPushIMManager;

import java.util.ArrayList;
import java.util.List;

import lib.common.model.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The message centre: chats between users of this machine through the IM stand-in, their
 * arrival, and the notifications and comment messages of the back-end stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends AppRun
{
	/**
	 * Signed up in the order A, B, C in a fresh store, these get ids 1, 2 and 3, which the
	 * expected nicknames 用户100001 to 用户100003 rely on.
	 */
	private static final String A = "13800000001", B = "13800000002", C = "13800000003";
	/**
	 * Built by the first user() call and kept through every account switch in a test; its pause
	 * and resume stand for returning to the app.
	 */
	private ActivityController<MainActivity> main;

	@Test
	public void twoUsersExchangeTextEmojiVoiceAndPicture() throws Exception
	{
		// A signs up first and B second; B then writes to A for the rest of the chat part.
		int a = user(A, true);
		user(B, true);
		UserPageActivity page = open(new Intent(ctx(), UserPageActivity.class).putExtra("user_id", a));
		// The talk button is shown only once the user page has loaded A's profile.
		until(() -> page.findViewById(R.id.user_talk).isShown());
		page.findViewById(R.id.user_talk).performClick();
		ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class, next(page)).setup();
		ChatActivity chat = c.get();
		until(() -> JPushIMManager.get().getChatId(a) != null);
		// Whitespace-only text produces no message, which the count of four rows checked below
		// confirms.
		type(chat, R.id.et_content, "  ");
		chat.findViewById(R.id.btn_send).performClick();
		type(chat, R.id.et_content, "你好");
		chat.findViewById(R.id.btn_send).performClick();
		chat.findViewById(R.id.ibtn_emoji).performClick();
		idleFor(100);
		// The first emoji cell is put into the input and sent as text.
		first(chat.findViewById(R.id.view_emojipanel), GridView.class).performItemClick(null, 0, 0);
		chat.findViewById(R.id.btn_send).performClick();
		chat.findViewById(R.id.ibtn_input).performClick();
		View speech = chat.findViewById(R.id.btn_speech);
		// A voice message: press, long-press to start recording, hold past two seconds of real
		// time (slept, not idled), then lift; the list shows it as 2".
		speech.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		speech.performLongClick();
		idleFor(100);
		Thread.sleep(2100);
		speech.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		sent(a, ContentType.voice);
		chat.findViewById(R.id.ibtn_image).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.choose_by_local).performClick();
		// The picker itself is never run; its result is delivered directly, with one path in
		// select_result.
		shadowOf(chat).receiveResult(next(chat), Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("select_result", new ArrayList<>(List.of("/sdcard/DCIM/wine.jpg"))));
		sent(a, ContentType.image);
		ListView lv = chat.findViewById(R.id.listview);
		// Four rows: text, emoji and voice end the flattened text, and the image row adds no text
		// of its own.
		assertTrue(texts(lv).endsWith("| 你好 | \uD83D\uDE00 | 2\" |") && lv.getCount() == 4);
		c.pause().stop().destroy();
		openMessages();
		// B's list shows A's conversation with a picture as its last message.
		assertTrue(chats().contains("用户100001 | [图片] |"));
		user(A, false);
		// As A, the list shows B with four unread messages and no conversation with A itself.
		assertTrue(chats().contains("4 | 用户100002 | [图片] |") && !chats().contains("用户100001"));
		// Conversation rows start at position 1, as in the ordering test, where position 2 opens
		// the second conversation.
		first(message().getPrivacyChatFragment().getView(), ListView.class).performItemClick(null, 1, 0);
		c = Robolectric.buildActivity(ChatActivity.class, next(main.get())).setup();
		lv = c.get().findViewById(R.id.listview);
		// A sees the same four messages that B sent.
		assertTrue(texts(lv).endsWith("| 你好 | \uD83D\uDE00 | 2\" |") && lv.getCount() == 4);
		type(c.get(), R.id.et_content, "好的");
		c.get().findViewById(R.id.btn_send).performClick();
		c.pause().stop().destroy();
		user(B, false);
		// Back as B, A's reply shows with one unread.
		assertTrue(chats().contains("1 | 用户100001 | 好的  |"));
	}

	/**
	 * A voice message held too briefly, then at once a new one, slid off the button and back before
	 * it is let go: the popup shows recording again and the second one is sent.
	 */
	@Test
	public void aQuickNewRecordingAfterATooShortOneIsSent() throws Exception
	{
		int a = user(A, true);
		user(B, true);
		ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class,
				new Intent(ctx(), ChatActivity.class).putExtra("u_id", a)).setup();
		until(() -> JPushIMManager.get().getChatId(a) != null);
		c.get().findViewById(R.id.ibtn_input).performClick();
		idleFor(100);
		View speech = c.get().findViewById(R.id.btn_speech);
		speech.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// The first hold lasts 600 ms of idle time, the too-short one.
		idleFor(600);
		speech.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		idleFor(300);
		// The new press comes 300 ms after the first release.
		speech.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		idleFor(600);
		// Moving to x = -50 leaves the button and moving to 5,5 comes back in; the popup must show
		// the recording hint again.
		speech.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, -50, 5, 0));
		speech.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, 5, 0));
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("手指上滑，取消发送", ((TextView) popup.findViewById(R.id.tv_recording_text)).getText().toString());
		// The recording runs on real time, so it is slept for; the idle afterwards lets its timers
		// run before release.
		Thread.sleep(2100);
		idleFor(800);
		speech.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		sent(a, ContentType.voice);
		c.pause().stop().destroy();
	}

	@Test
	public void conversationsNewestFirstOpenAndDelete() throws Exception
	{
		int a = user(A, true);
		user(B, true);
		// B writes to A, then C writes to A, so C's message is the newer one.
		say(a, "我是B");
		user(C, true);
		say(a, "我是C");
		user(A, false);
		openMessages();
		// Newest first: C above B, each with one unread; on failure the list text is the assertion
		// message.
		assertTrue(chats(), chats().matches(".*1 \\| 用户100003 \\| 我是C  \\| .* \\| 1 \\| 用户100002 \\| 我是B  \\| .*"));
		ListView list = first(message().getPrivacyChatFragment().getView(), ListView.class);
		// Position 2 is the older conversation, with B, whose IM name is ow2.
		list.performItemClick(null, 2, 0);
		assertEquals("ow2", next(main.get()).getStringExtra("targetID"));
		// Long-pressing position 1 (C) and choosing the first dialog item deletes that
		// conversation, leaving one in the IM client.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		until(() -> !chats().contains("用户100003"));
		assertEquals(1, JMessageClient.getConversationList().size());
	}

	@Test
	public void arrivedMessageShowsDotBadgeAndNotification() throws Exception
	{
		int a = user(A, true);
		// Visiting the message tab makes its fragment exist for the count check; going home then
		// hides it, so only the bottom dot can show the arrival.
		main.get().findViewById(R.id.bottom_message).performClick();
		main.get().findViewById(R.id.bottom_home).performClick();
		user(B, true);
		say(a, "在吗");
		user(A, false);
		until(() -> main.get().findViewById(R.id.main_bottom).findViewById(R.id.view_sign).isShown());
		assertEquals("1", ((TextView) message().getView().findViewById(R.id.tv_count)).getText().toString());
		NotificationManager nm = ctx().getSystemService(NotificationManager.class);
		// Exactly one notification, titled with B's nickname and carrying the text.
		until(() -> shadowOf(nm).size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("用户100002", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("在吗", n.extras.getString(Notification.EXTRA_TEXT));
		// Sending the notification's intent starts the splash screen, which after a second
		// forwards to the main screen with the intent used below.
		n.contentIntent.send();
		idleFor(100);
		Intent splash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity splashScreen = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
		idleFor(1000);
		Intent toMain = next(splashScreen);
		// From a cold start and into the running screen, the message page alone shows.
		MainActivity fromNotification = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
		main.newIntent(toMain);
		// In both main screens, the message fragment must be the only visible one in
		// main_fragment.
		for (MainActivity m : List.of(fromNotification, main.get()))
		{
			idleFor(100);
			List<String> shown = new ArrayList<>();
			for (Fragment f : m.getSupportFragmentManager().getFragments())
				if (f.getId() == R.id.main_fragment && f.isVisible())
					shown.add(f.getClass().getSimpleName());
			assertEquals(List.of("MessageFragment"), shown);
		}
	}

	@Test
	public void notificationsOpenTheirTargetsAndOneIsDeleted() throws Exception
	{
		int a = user(A, true);
		// A publishes a post; B then likes it and follows A, which gives A two notifications.
		int post = ((JSONObject) send("posts/publish", new JSONObject().put("cate_id", 1).put("title", "好酒").put("content", "尝尝"))).getInt("p_id");
		int b = user(B, true);
		send("common/create_like", new JSONObject().put("type", 1).put("id", post));
		send("user/friendcreate", new JSONObject().put("follow_uid", a));
		user(A, false);
		openMessages();
		((ViewGroup) message().getView().findViewById(R.id.view_tabbar)).getChildAt(1).performClick();
		View notes = message().getNotifyFragment().getView();
		// The follow sits above the like, both from B.
		until(() -> texts(notes).matches(".*用户" + (100000 + b) + " \\| 关注了你 \\| .* \\| 用户" + (100000 + b) + " \\| 赞了你的帖子 \\| .*"));
		ListView list = first(notes, ListView.class);
		// The follow row opens B's user page, and the like row opens the post.
		list.performItemClick(null, 1, 0);
		assertEquals(b, next(main.get()).getIntExtra("user_id", 0));
		list.performItemClick(null, 2, 0);
		assertEquals(post, next(main.get()).getIntExtra("detail_id", 0));
		// Long-pressing row 1 and choosing the first item deletes the follow notification.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		until(() -> !texts(notes).contains("关注了你"));
		// Row 1 is the like now.
		list.performItemClick(null, 1, 0);
		assertEquals(PostDetail.class.getName(), next(main.get()).getComponent().getClassName());
	}

	@Test
	public void commentMessagesPageOpenTheirItemsAndOneIsDeleted() throws Exception
	{
		user(A, true);
		int post = ((JSONObject) send("posts/publish", new JSONObject().put("cate_id", 1).put("title", "好酒").put("content", "尝尝"))).getInt("p_id");
		int b = user(B, true);
		// 21 comments, so the oldest is only reached through the footer's load-more.
		for (int i = 0; i < 21; i++)
			send("comment/create", new JSONObject().put("type", 1).put("id", post).put("contents", "评论" + i));
		user(A, false);
		openMessages();
		((ViewGroup) message().getView().findViewById(R.id.view_tabbar)).getChildAt(2).performClick();
		View comments = message().getCommentFragment().getView();
		// The newest comment, 评论20, is on the first load.
		until(() -> texts(comments).contains("用户" + (100000 + b) + " | 评论20 |"));
		Thread.sleep(300); // the tab's own second load lands first
		idleFor(100);
		ListView list = first(comments, ListView.class);
		((View) list.findViewById(R.id.xlistview_footer_content).getParent()).performClick();
		until(() -> list.getAdapter().getCount() == 21 + 2);
		// Row 1 opens the commented post, flagged as opened from a comment.
		list.performItemClick(null, 1, 0);
		Intent open = next(main.get());
		assertEquals(PostDetail.class.getName(), open.getComponent().getClassName());
		assertEquals(post, open.getIntExtra("detail_id", 0));
		assertTrue(open.getBooleanExtra("from_comment", false));
		// Deleting row 1 removes the newest comment, 评论20.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		until(() -> !texts(comments).contains("评论20"));
	}

	@Test
	public void notificationAndCommentCountsShowUntilTheirTabsAreOpened() throws Exception
	{
		int a = user(A, true);
		// Seconds since the epoch, so the invite and the auction both end a day from now.
		long now = System.currentTimeMillis() / 1000;
		int post = ((JSONObject) send("posts/publish", new JSONObject().put("cate_id", 1).put("title", "好酒").put("content", "尝尝"))).getInt("p_id");
		int invite = publish("invite/publish", invite("品酒会", now + 86400, 5)).getInt("i_id");
		int auction = publish("Auction/publish", auction("拉菲", now + 86400)).getInt("a_id");
		user(B, true);
		send("user/friendcreate", new JSONObject().put("follow_uid", a));
		user(A, false);
		// The message centre was open before: its notification list is loaded.
		openMessages();
		// Leaving the message tab makes later arrivals count as unread.
		main.get().findViewById(R.id.bottom_home).performClick();
		user(B, false);
		// As B: a like, an invite application, a bid and a comment, which the tab labels below
		// count as 3 notifications and 1 comment.
		send("common/create_like", new JSONObject().put("type", 1).put("id", post));
		send("invite/apply", new JSONObject().put("i_id", invite));
		send("auction/bid", new JSONObject().put("", auction).put("price", 100));
		send("comment/create", new JSONObject().put("type", 1).put("id", post).put("contents", "不错"));
		user(A, false);
		View dot = main.get().findViewById(R.id.main_bottom).findViewById(R.id.view_sign);
		until(dot::isShown);
		openMessages();
		ViewGroup tabs = message().getView().findViewById(R.id.view_tabbar);
		// Opening the centre shows the counts on the tabs and hides the dot on the bottom bar.
		assertEquals("私信 | 通知 | 3 | 评论 | 1 |", texts(tabs));
		assertTrue(!dot.isShown());
		// Opening each tab clears its own count.
		tabs.getChildAt(2).performClick();
		until(() -> texts(tabs).equals("私信 | 通知 | 3 | 评论 |"));
		tabs.getChildAt(1).performClick();
		until(() -> texts(tabs).equals("私信 | 通知 | 评论 |"));
		// The opened lists' refreshes reach the back-end before the return asks for the counts.
		idleFor(400);
		// The server's unread counts are polled until both are 0, or the resume below would bring
		// them back.
		until(() -> {
			JSONObject unread = send("user/unread", null);
			return unread.getInt("notify") + unread.getInt("comment") == 0;
		});
		// Pause and resume ask for the counts again; none may come back.
		main.pause().resume();
		Thread.sleep(500);
		idleFor(100);
		assertEquals("私信 | 通知 | 评论 |", texts(tabs));
	}

	/** The message tab, its chat list loaded. */
	private void openMessages()
	{
		main.get().findViewById(R.id.bottom_message).performClick();
		idleFor(600);
	}

	private MessageFragment message()
	{
		// The cast works only while the message tab holds main_fragment, so callers open it first.
		return (MessageFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.main_fragment);
	}

	private String chats()
	{
		// The private-chat list flattened to text.
		return texts(message().getPrivacyChatFragment().getView());
	}

	/** Writes text to user id in a chat opened as a detail screen opens it; waits until it is sent. */
	private void say(int to, String text) throws Exception
	{
		ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class,
				new Intent(ctx(), ChatActivity.class).putExtra("u_id", to)).setup();
		// Sending needs the IM conversation id for the target.
		until(() -> JPushIMManager.get().getChatId(to) != null);
		type(c.get(), R.id.et_content, text);
		c.get().findViewById(R.id.btn_send).performClick();
		sent(to, ContentType.text);
		c.pause().stop().destroy();
	}

	/** Waits until the conversation with user id ends with a message of that kind. */
	private static void sent(int to, ContentType type) throws Exception
	{
		// The latest message of the conversation with IM user "ow" plus the id; a null message
		// keeps the wait going.
		until(() -> {
			Message m = JMessageClient.getSingleConversation("ow" + to).getLatestMessage();
			return m != null && m.getContentType() == type;
		});
	}

	/**
	 * Signs the phone up, or logs it in again on the login screen, then back on the main screen
	 * waits for the profile, the IM login with the app's nickname and the chat list; the user's id.
	 */
	private int user(String phone, boolean signUp) throws Exception
	{
		// The main screen is built on the first call only, so every account shares it.
		if (main == null)
			main = Robolectric.buildActivity(MainActivity.class).setup();
		// The previous session ends first, so the profile awaited below can only be the new
		// phone's.
		App.getSuite().logout();
		if (signUp)
			signUp(phone, "secret");
		else
		{
			main.get().findViewById(R.id.bottom_my).performClick();
			LoginActivity login = open(next(main.get()));
			type(login, R.id.et_user, phone);
			type(login, R.id.et_pwd, "secret");
			login.findViewById(R.id.btn_login).performClick();
		}
		until(() -> App.getSuite().getMyInfo() != null && phone.equals(App.getSuite().getMyInfo().optString("phone")));
		// The pause and resume run the main screen's return checks, including its IM check.
		main.pause().resume();
		int id = App.getSuite().getMyInfo().getInt("u_id");
		String nick = App.getSuite().getMyInfo().getString("nick");
		// The IM account must carry both this user's name and the app's nickname before the switch
		// counts as done.
		until(() -> JMessageClient.getMyInfo() != null && JMessageClient.getMyInfo().getUserName().equals("ow" + id)
				&& JMessageClient.getMyInfo().getNickname().equals(nick));
		// The return's IM check asks for the account a second time: its login lands before a next
		// user's logout.
		Thread.sleep(300);
		idleFor(600);
		Thread.sleep(100);
		return id;
	}

	/**
	 * A depth-first search for the first view of the given class, checking the view itself first
	 * and returning null when none is found. A matching child is searched twice: once to test it
	 * and once to return it.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T first(View v, Class<T> c)
	{
		if (c.isInstance(v))
			return (T) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (first(((ViewGroup) v).getChildAt(i), c) != null)
				return first(((ViewGroup) v).getChildAt(i), c);
		return null;
	}
}
