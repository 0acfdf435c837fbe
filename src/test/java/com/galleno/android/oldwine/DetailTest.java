/*
 * Drives the app's detail screens for posts, invitations and auctions end to end under
 * Robolectric, against the test server that AppRun provides. Each test first calls seed, which
 * launches the app, signs A up, publishes one item of each kind with pictures and records their
 * ids. The test then switches users with signUpAnother or logIn, opens screens with detail or the
 * feed, and acts on them through clicks and synthetic touches. Results are checked against the
 * screen's joined texts, toasts, popups, dialogs, outgoing intents and direct server queries. The
 * instance fields are filled by seed and read by the tests that follow it.
 */
package com.galleno.android.oldwine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galleno.android.oldwine.activity.AuctionDetail;
import com.galleno.android.oldwine.activity.ChatActivity;
import com.galleno.android.oldwine.activity.ImagePagerActivity;
import com.galleno.android.oldwine.activity.InviteDetail;
import com.galleno.android.oldwine.activity.LoginActivity;
import com.galleno.android.oldwine.activity.MainActivity;
import com.galleno.android.oldwine.activity.PostDetail;
import com.galleno.android.oldwine.activity.SplashActivity;
import com.galleno.android.oldwine.activity.TimelinePreviewActivity;
import com.galleno.android.oldwine.activity.UserPageActivity;
import com.galleno.android.oldwine.common.Helper;
import com.galleno.android.oldwine.entity.Event;
import com.galleno.android.oldwine.interfaces.PublishEventListener;
import com.galleno.android.oldwine.model.Publisher;
import com.umeng.socialize.ShareRecorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import lib.common.model.json.JSONArray;
import lib.common.model.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The detail screens: A publishes a post with two photos, an invitation and an auction through the
 * app's Publisher; B reads, likes, comments, favourites, shares, applies and bids on them, A on his
 * own items deletes. A tall screen lays out the whole list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class DetailTest extends AppRun
{
	/**
	 * Phone numbers of the three users: A owns the seeded items, B and C act on them.
	 */
	private static final String A = "13800000001", B = "13800000002", C = "13800000003";
	/**
	 * Set by seed: A's user id and the server ids of his post, invitation and auction.
	 */
	private int uidA, post, invite, auction;
	private String nickA;
	private MainActivity main;

	/** Starts the app, signs A up and publishes his three items with pictures. */
	private void seed() throws Exception
	{
		// The returned category id is what the post is published under.
		int red = server.getStore().addCategory("红酒");
		main = launch(new Intent(ctx(), SplashActivity.class));
		signUp(A, "secret");
		uidA = App.getSuite().getMyInfo().getInt("u_id");
		nickA = App.getSuite().getMyInfo().getString("nick");
		final int[] events = new int[1];
		// Counts publish events so seed can wait until every publish has been answered; delete
		// events are ignored.
		App.getEventBus().register(new PublishEventListener()
		{
			public void onChange(Event.PublishEvent e)
			{
				events[0]++;
			}

			public void delete(Event.DeleteEvent e)
			{
			}
		});
		// Base time for the deadlines below: the invitation starts three days (3 * 86400 s) after
		// it, the auction ends two days after it.
		long now = System.currentTimeMillis() / 1000 - 26;
		Publisher.publishPost(red, "波尔多红酒", "果香浓郁", new JSONArray().put(picture()).put(picture()));
		Publisher.publishInvite("周末品酒会", "一起喝", now + 3 * 86400, "上海", 1, 1, "200", new JSONArray().put(picture()));
		Publisher.publishAuction("拉菲1982", "珍藏", 0, 10, 100, now + 2 * 86400, true, new JSONArray().put(picture()));
		// Three publishes that each report once when queued and once when answered give six
		// events.
		until(() -> events[0] == 6); // queued, then answered
		// Only these three items exist, so the feed of type 1 holds exactly them; each entry's
		// type tells which field gets its t_id.
		JSONArray all = send("common/all_lists", new JSONObject().put("type", 1));
		for (int i = 0; i < 3; i++)
		{
			// Type 1 is a post and 2 an invitation; any other type is taken to be the auction.
			int type = all.getJSONObject(i).getInt("type"), id = all.getJSONObject(i).getInt("t_id");
			if (type == 1)
				post = id;
			else if (type == 2)
				invite = id;
			else
				auction = id;
		}
	}

	/** Logs out and signs a new user up. */
	private void signUpAnother(String phone) throws Exception
	{
		// The old session is ended first, so the new account becomes the current user.
		App.getSuite().logout();
		signUp(phone, "secret");
	}

	/** Logs out and in again as the phone's user, as the login screen does. */
	private void logIn(String phone) throws Exception
	{
		App.getSuite().logout();
		// Logs in straight against the server with the password encrypted as the login screen
		// sends it, then hands the session to the suite.
		JSONObject r = send("user/login", new JSONObject().put("username", phone).put("password", Helper.encryptPassword("secret")));
		App.getSuite().onClickLoginButton(phone);
		App.getSuite().onSuccessLogin(r.getString("session_id"));
		// Waits until the suite has loaded the new user's info, so later calls run as that user.
		until(() -> App.getSuite().getMyInfo() != null);
	}

	/** Opens a detail screen as a link or a notification does (no owner id) and waits for its batch. */
	private static <T extends Activity> T detail(Class<T> c, int id) throws Exception
	{
		// Only detail_id is passed, so the screen must work out on its own whether the current
		// user owns the item.
		return loaded(open(new Intent(ctx(), c).putExtra("detail_id", id)));
	}

	/**
	 * Polls every 100 ms until the title is visible and the refresh spinner is gone, which means
	 * the screen's batch of requests has been answered.
	 */
	private static <T extends Activity> T loaded(T a) throws Exception
	{
		until(() -> {
			idleFor(100);
			return a.findViewById(R.id.tv_detail_title).isShown() && !a.findViewById(R.id.iv_refresh).isShown();
		});
		return a;
	}

	private static String shown(Activity a)
	{
		// Returns all the texts in the window joined with " | ", which is the form every assertion
		// below matches against.
		return texts(a.getWindow().getDecorView());
	}

	/** The popup shown last. */
	private static View popup()
	{
		// Fails with an exception when no popup has been shown yet; the last test relies on that
		// being null.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	private static void confirm()
	{
		// Presses OK on the newest alert dialog and lets the resulting work run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(100);
	}

	/** The list row showing the text. */
	private static View row(ListView lv, String text)
	{
		// Scans only the rows the list has laid out, which is why the class runs on a 2000 dp tall
		// screen.
		for (int i = 0; i < lv.getChildCount(); i++)
			if (texts(lv.getChildAt(i)).contains(text))
				return lv.getChildAt(i);
		// No row matched: the failure message names the missing text.
		throw new AssertionError(text);
	}

	/** A finger down and up (or moved to x2) on the view, at a point of one of its descendants. */
	private static void touch(View v, View at, float x, float y, float x2)
	{
		// Moves the point from at's coordinates into v's by the offset between their window
		// positions; with at at (20, 300) and v at (0, 100), point (5, 5) becomes (25, 205).
		int[] o = new int[2], p = new int[2];
		v.getLocationInWindow(o);
		at.getLocationInWindow(p);
		x += p[0] - o[0];
		y += p[1] - o[1];
		x2 += p[0] - o[0];
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Eight moves, 10 ms apart, step from x toward x2; when x2 equals x the gesture stays a
		// tap, otherwise it becomes a horizontal swipe.
		for (int i = 1; i <= 8; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + (x2 - x) * i / 8, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x2, y, 0));
		// Lets the resulting clicks, page changes or animations finish before the caller checks.
		idleFor(1000);
	}

	@Test
	public void readEachKindFromTheFeedWithItsCommentsAndLikes() throws Exception
	{
		seed();
		// Still signed in as A: he comments on and likes his own post before B looks at it.
		send("comment/create", new JSONObject().put("type", 1).put("id", post).put("contents", "欢迎品尝").put("t_id", 0));
		send("common/create_like", new JSONObject().put("type", 1).put("id", post));
		signUpAnother(B);
		main = launch(new Intent(ctx(), SplashActivity.class));
		ListView lv = main.findViewById(R.id.lv_home);
		// Waits until exactly the three seeded items are listed, not counting header and footer
		// rows.
		until(() -> lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount() == 3);
		Map<Class<?>, String> seen = new HashMap<Class<?>, String>();
		Intent postIntent = null;
		for (int i = 0; i < 3; i++)
		{
			// List positions include the header rows, so the item index is offset by their count.
			lv.performItemClick(null, lv.getHeaderViewsCount() + i, 0);
			Intent in = next(main);
			Activity d = loaded(open(in));
			seen.put(d.getClass(), shown(d));
			if (d instanceof PostDetail)
			{
				postIntent = in;
				d.findViewById(R.id.tv_like).performClick();
				idleFor(100);
				String likes = shown(d);
				// B's like raises the like count and adds B to the likers shown after A.
				assertTrue(likes, likes.endsWith("果香浓郁 | 1 | 1 | 1 | 评论 | 点赞 | " + nickA + " | 中介 |"));
			}
		}
		String p = seen.get(PostDetail.class), i = seen.get(InviteDetail.class), a = seen.get(AuctionDetail.class);
		assertTrue(p, p.startsWith("帖子详情 | 返回 | 波尔多红酒 | " + nickA + " | LV2 | "));
		assertTrue(p, p.contains(" | 果香浓郁 | 1 | 1 | 1 | 评论 | 点赞 | " + nickA + " | 0 | ") && p.endsWith(" | 欢迎品尝 | 中介 |"));
		assertTrue(i, i.contains("一起喝 | 相约时间：") && i.contains("相约地点：上海\n参与人数：1~1\n人均费用：200 | 1 | 0 | 0 | 约酒中 | 距离约酒开始："));
		assertTrue(i, i.endsWith("我要报名 | 评论 | 点赞 | 暂时没有人评论 |"));
		assertTrue(a, a.matches("(?s).*珍藏 \\| 1 \\| 0 \\| 0 \\| [12]天\\d+时\\d+分\\d+秒 \\| 包邮 \\| 评论 \\| 点赞 \\| 暂时没有人评论 \\|"));
		// Opened again, the detail shows from the cache before the network answers.
		synchronized (server.getStore())
		{
			PostDetail again = open(postIntent);
			assertTrue(shown(again).contains("波尔多红酒 | " + nickA));
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text layout for the name in a reply
	public void likeCommentReplyAndDeleteComments() throws Exception
	{
		// The native graphics runtime sets up its JNI class references at its first decode: here, not on two upload threads.
		BitmapFactory.decodeFile(picture());
		seed();
		send("comment/create", new JSONObject().put("type", 1).put("id", post).put("contents", "欢迎品尝").put("t_id", 0));
		signUpAnother(B);
		String nickB = App.getSuite().getMyInfo().getString("nick");
		PostDetail d = detail(PostDetail.class, post);
		ListView lv = d.findViewById(R.id.listView);
		EditText et = d.findViewById(R.id.et_comment);
		// The mistake: an empty comment is not sent.
		et.performClick();
		// A field holding only spaces: after Send it still holds them, which shows nothing was
		// sent.
		type(d, R.id.et_comment, "  ");
		d.findViewById(R.id.btn_send).performClick();
		d.findViewById(R.id.iv_like).performClick();
		idleFor(100);
		// The like went through: B is listed among the likers, and the blank text is still in the
		// field.
		assertTrue(shown(d), shown(d).contains("果香浓郁 | 1 | 1 | 1 | 评论 | 点赞 | " + nickB + " |    | 发送 |"));
		d.findViewById(R.id.tv_comment).performClick();
		idleFor(100);
		// A tap on another's comment starts a reply.
		TextView welcome = row(lv, "欢迎品尝").findViewById(R.id.tv_comment_content);
		// A tap on A's comment, 5 px inside its text, sets the field's hint to a reply to A.
		touch(lv, welcome, 5, 5, 5);
		assertEquals("回复 " + nickA, et.getHint().toString());
		type(d, R.id.et_comment, "谢谢");
		d.findViewById(R.id.btn_send).performClick();
		row(lv, "欢迎品尝").findViewById(R.id.iv_comment_like).performClick();
		idleFor(100);
		// The reply raised the comment count to 2 and B's like on A's comment is counted.
		assertTrue(shown(d), shown(d).contains("果香浓郁 | 1 | 1 | 2 | 评论 | 点赞 | " + nickB + " | 0 | "));
		assertTrue(shown(d), shown(d).contains(" | 回复" + nickA + "：谢谢 | " + nickA + " | 1 | "));
		// The name in a reply opens that user's page.
		TextView reply = row(lv, "谢谢").findViewById(R.id.tv_comment_content);
		android.text.Layout l = reply.getLayout();
		// Offset 4 lies past the two-character reply prefix, inside A's name; the touch lands 1 px
		// inside that character's left edge and line top.
		touch(lv, reply, l.getPrimaryHorizontal(4) + 1, l.getLineTop(l.getLineForOffset(4)) + 1, l.getPrimaryHorizontal(4) + 1);
		Intent page = next(d);
		assertEquals(UserPageActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(uidA, page.getIntExtra("user_id", 0));
		d.findViewById(R.id.iv_like).performClick();
		// The second tap on the like icon takes B's like back; the server is polled until its
		// count is zero.
		until(() -> AppRun.<JSONObject>send("posts/show", new JSONObject().put("p_id", post)).getInt("like_count") == 0);
		JSONArray comments = send("comment/lists", new JSONObject().put("type", 1).put("id", post));
		// The reply stored on the server is addressed to A's user id, and the comment B liked
		// carries the zan_le field.
		assertEquals(uidA, comments.getJSONObject(0).getInt("t_id"));
		assertTrue(comments.getJSONObject(1).has("zan_le"));
		// The owner (opening his post without an owner id, as a link does) gets the options on any
		// comment; reply is hidden on his own, which he deletes.
		logIn(A);
		PostDetail own = detail(PostDetail.class, post);
		ListView lv2 = own.findViewById(R.id.listView);
		touch(lv2, row(lv2, "谢谢").findViewById(R.id.tv_comment_content), 5, 5, 5);
		Dialog options = ShadowDialog.getLatestDialog();
		// B's reply offers reply, delete and cancel to the owner of the post.
		assertEquals("回复 | 删除 | 取消 |", texts(options.getWindow().getDecorView()));
		options.findViewById(R.id.dialog_cancel).performClick();
		touch(lv2, row(lv2, "欢迎品尝").findViewById(R.id.tv_comment_content), 5, 5, 5);
		// The same dialog, reopened on A's own comment, has no reply option.
		assertEquals("删除 | 取消 |", texts(options.getWindow().getDecorView()));
		// This button deletes the comment in the dialog.
		options.findViewById(R.id.choose_by_local).performClick();
		idleFor(100);
		assertTrue(shown(own), shown(own).endsWith("果香浓郁 | 3 | 0 | 1 | 删除 | 评论 | 点赞 | " + nickB + " | 0 | "
				+ ((TextView) row(lv2, "谢谢").findViewById(R.id.tv_comment_time)).getText() + " | 回复" + nickA + "：谢谢 | 中介 |"));
		// The server keeps one comment after the deletion.
		until(() -> AppRun.<JSONObject>send("posts/show", new JSONObject().put("p_id", post)).getInt("comment_count") == 1);
	}

	@Test
	public void favouriteAndShareEachKind() throws Exception
	{
		// Clears recorded shares so the indices 0 to 3 below match this test's shares.
		ShareRecorder.SHARES.clear();
		seed();
		signUpAnother(B);
		Class<?>[] kinds = {PostDetail.class, InviteDetail.class, AuctionDetail.class};
		// The i-th kind is shared to the i-th platform and its favourites are read from the i-th
		// list.
		int[] ids = {post, invite, auction}, to = {R.id.tv_wechat, R.id.tv_moments, R.id.tv_weibo};
		String[] lists = {"user/posts", "user/invites", "user/auctions"};
		for (int i = 0; i < 3; i++)
		{
			@SuppressWarnings("unchecked")
			Activity d = detail((Class<Activity>) kinds[i], ids[i]);
			d.findViewById(R.id.iv_more).performClick();
			popup().findViewById(to[i]).performClick();
			d.findViewById(R.id.iv_more).performClick();
			popup().findViewById(R.id.tv_collect).performClick();
			untilToast("收藏成功");
			// Favourites are queried with type 3 for posts, 4 for invitations and 5 for auctions.
			JSONArray favs = send(lists[i], new JSONObject().put("type", 3 + i));
			assertEquals(ids[i], favs.getJSONObject(0).getInt("t_id"));
			d.findViewById(R.id.iv_more).performClick();
			// Once favourited, the popup shows the item as already collected, and the same entry
			// then removes it.
			assertTrue(texts(popup()).contains("已收藏"));
			popup().findViewById(R.id.tv_collect).performClick();
			untilToast("取消收藏成功");
			favs = send(lists[i], new JSONObject().put("type", 3 + i));
			assertEquals(0, favs.length());
		}
		String api = System.getProperty("oldwine.api");
		assertEquals("wechat 波尔多红酒 果香浓郁 " + api + "share/1/" + post, shared(0));
		assertEquals("wechat_timeline 周末品酒会 一起喝 " + api + "share/2/" + invite, shared(1));
		// The auction's share has no title; its image is a server file, checked below.
		assertEquals("weibo null 珍藏 " + api + "share/3/" + auction, shared(2));
		assertTrue(ShareRecorder.SHARES.get(2).image.toString().startsWith(api + "files/"));
		// The me tab invites friends through the share dialog.
		main.findViewById(R.id.bottom_my).performClick();
		idleFor(100);
		main.findViewById(R.id.me_invite).performClick();
		popup().findViewById(R.id.tv_share_qzone).performClick();
		assertTrue(shared(3), shared(3).startsWith("qzone 陈年老酒 我在使用陈年老酒APP") && shared(3).endsWith(" http://www.app-site.example/"));
		assertEquals("res:" + R.drawable.ic_launcher, ShareRecorder.SHARES.get(3).image.toString());
	}

	private static String shared(int i)
	{
		ShareRecorder.Share s = ShareRecorder.SHARES.get(i);
		// Joins platform, title, content and URL with spaces, the form the share assertions
		// compare against.
		return s.platform + " " + s.title + " " + s.content + " " + s.url;
	}

	@Test
	public void deleteOwnItemsAndTheListsRefresh() throws Exception
	{
		seed();
		signUpAnother(B);
		PostDetail others = detail(PostDetail.class, post);
		// B does not own the post, so no delete button is shown.
		assertFalse(others.findViewById(R.id.tv_delete).isShown());
		// B's application to the invitation is what later keeps A from deleting it.
		send("invite/apply", new JSONObject().put("i_id", invite));
		logIn(A);
		main = launch(new Intent(ctx(), SplashActivity.class));
		ListView home = main.findViewById(R.id.lv_home);
		until(() -> texts(home).contains("波尔多红酒"));
		PostDetail own = detail(PostDetail.class, post);
		own.findViewById(R.id.tv_delete).performClick();
		confirm();
		// The screen finishes as soon as the delete is confirmed, before the server's answer.
		assertTrue(own.isFinishing());
		untilToast("删除成功");
		// DeleteEvent("post"): the feed reloads 1.5 s later.
		until(() -> {
			idleFor(500);
			return !texts(home).contains("波尔多红酒");
		});
		// An invitation with an applicant offers no delete.
		assertFalse(detail(InviteDetail.class, invite).findViewById(R.id.tv_delete).isShown());
		// Opened by A before C bids, so the screen still offers delete.
		AuctionDetail au = detail(AuctionDetail.class, auction);
		signUpAnother(C);
		// C's bid on the auction makes the server refuse A's delete.
		send("auction/bid", new JSONObject().put("", auction).put("price", 100));
		logIn(A);
		au.findViewById(R.id.tv_delete).performClick();
		confirm();
		untilToast("约酒/拍卖已经有人报名或者出价，不能删除");
		// A link to an item that is gone: the error shows; like and share do nothing.
		PostDetail gone = open(new Intent(ctx(), PostDetail.class).putExtra("detail_id", 999));
		untilToast("指定的帖子、约酒、拍卖不存在");
		until(() -> {
			idleFor(100);
			// Only the fixed labels remain, since nothing was loaded.
			return shown(gone).equals("帖子详情 | 返回 | 私信 | 评论 | 点赞 | 暂时没有人评论 | 中介 |");
		});
		gone.findViewById(R.id.iv_like).performClick();
		idleFor(100);
		assertEquals("帖子详情 | 返回 | 私信 | 评论 | 点赞 | 暂时没有人评论 | 中介 |", shown(gone));
		AuctionDetail goneAuction = loaded(open(new Intent(ctx(), AuctionDetail.class).putExtra("detail_id", 999)));
		goneAuction.findViewById(R.id.iv_more).performClick();
		// Without a loaded item the more button opens no popup.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
	}

	@Test
	public void openPeopleChatWithTheAuthorAndContactTheAgent() throws Exception
	{
		seed();
		send("comment/create", new JSONObject().put("type", 1).put("id", post).put("contents", "欢迎品尝").put("t_id", 0));
		signUpAnother(C);
		int uidC = App.getSuite().getMyInfo().getInt("u_id");
		String nickC = App.getSuite().getMyInfo().getString("nick");
		// Makes C the official agent with these payment accounts, which the agent popup shows.
		server.getStore().setOfficial(uidC, "agent@alipay", "agent-wx");
		send("comment/create", new JSONObject().put("type", 1).put("id", post).put("contents", "好酒").put("t_id", 0));
		App.getSuite().logout();
		PostDetail d = detail(PostDetail.class, post);
		d.findViewById(R.id.iv_detail_chat).performClick();
		// Chat needs a signed-in user, so a guest is sent to the login screen.
		assertEquals(LoginActivity.class.getName(), next(d).getComponent().getClassName());
		signUp(B, "secret");
		d = detail(PostDetail.class, post);
		ListView lv = d.findViewById(R.id.listView);
		// Both the author's avatar and name lead to A's page.
		int[] taps = {R.id.iv_detail_head, R.id.tv_detail_username};
		for (int id : taps)
		{
			d.findViewById(id).performClick();
			assertEquals(uidA, next(d).getIntExtra("user_id", 0));
		}
		row(lv, "好酒").findViewById(R.id.tv_comment_username).performClick();
		assertEquals(uidC, next(d).getIntExtra("user_id", 0));
		d.findViewById(R.id.iv_detail_chat).performClick();
		Intent chat = next(d);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(uidA + " " + nickA, chat.getIntExtra("u_id", 0) + " " + chat.getStringExtra("t_nick"));
		d.findViewById(R.id.iv_middle_man).performClick();
		// Waits for the agent's details to be fetched and shown in the popup.
		until(() -> texts(popup()).contains("中介账号支付宝：agent@alipay"));
		assertEquals(nickC + " | 中介账号支付宝：agent@alipay | 微信收款账号：agent-wx | 联系中介 |", texts(popup()));
		popup().findViewById(R.id.btn_contact).performClick();
		chat = next(d);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// The chat with the agent is about this post, so its title and id go along.
		assertEquals(uidC + " 波尔多红酒 " + post, chat.getIntExtra("u_id", 0) + " " + chat.getStringExtra("postTitle") + " "
				+ chat.getIntExtra("postId", 0));
	}

	@Test
	public void applyCancelAndApplyToAFullInvitation() throws Exception
	{
		seed();
		signUpAnother(B);
		String nickB = App.getSuite().getMyInfo().getString("nick");
		InviteDetail d = detail(InviteDetail.class, invite);
		d.findViewById(R.id.btn_apply).performClick();
		untilToast("报名成功！");
		// Waits for the screen's reload after the apply, so the status and the applicant list are
		// current.
		loaded(d);
		assertTrue(shown(d), shown(d).contains("即将开始 | 距离约酒开始：") && shown(d).contains("报名成功 | 报名者： | " + nickB));
		d.findViewById(R.id.btn_apply).performClick();
		assertTrue(texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("是否取消报名？"));
		confirm();
		untilToast("取消报名成功！");
		loaded(d);
		assertTrue(shown(d), shown(d).contains("约酒中 | 距离约酒开始：") && shown(d).contains("我要报名 | 评论"));
		// C takes the only place while B's screen still offers it.
		signUpAnother(C);
		send("invite/apply", new JSONObject().put("i_id", invite));
		logIn(B);
		d.findViewById(R.id.btn_apply).performClick();
		untilToast("约酒/拍卖已经结束或者被删除了");
	}

	@Test
	public void bidBelowTheNextPriceThenBidAndSeeAllBids() throws Exception
	{
		seed();
		int quick = publish("Auction/publish", auction("快拍", System.currentTimeMillis() / 1000 - 26 + 8)).getInt("a_id");
		signUpAnother(B);
		String nickB = App.getSuite().getMyInfo().getString("nick");
		// B bids on the short auction so it has a top bid once it ends.
		send("auction/bid", new JSONObject().put("", quick).put("price", 100));
		AuctionDetail ending = detail(AuctionDetail.class, quick);
		assertTrue(ending.findViewById(R.id.btn_bid).isShown());
		AuctionDetail d = detail(AuctionDetail.class, auction);
		TextView left = d.findViewById(R.id.tv_end_time);
		String before = left.getText().toString();
		idleFor(1000);
		// The countdown ticks each second and reads as one or two days with hours, minutes and
		// seconds.
		assertTrue(before + " " + left.getText(), !before.equals(left.getText().toString()) && before.matches("[12]天\\d+时\\d+分\\d+秒"));
		d.findViewById(R.id.btn_bid).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText price = dialog.findViewById(R.id.et_dialog_bid_price);
		// The price field is filled in with the price of the next bid, here 100.
		assertEquals("100", price.getText().toString());
		price.setText("90");
		dialog.findViewById(R.id.btn_dialog_bid).performClick();
		idleFor(100);
		// A bid of 90 is refused: the dialog stays open.
		assertTrue(ShadowToast.showedToast("") && dialog.isShowing());
		price.setText("100");
		dialog.findViewById(R.id.btn_dialog_bid).performClick();
		until(() -> {
			idleFor(100);
			return shown(d).contains(" | 包邮 | " + nickB + " | ");
		});
		d.findViewById(R.id.btn_bid).performClick();
		// After B's bid of 100 the next price moves up by 10 to 110.
		assertEquals("110", price.getText().toString());
		dialog.findViewById(R.id.btn_dialog_bid).performClick();
		// B, already holding the top bid, cannot outbid himself.
		untilToast("你目前已是最高价");
		signUpAnother(C);
		int uidC = App.getSuite().getMyInfo().getInt("u_id");
		// C bids 110, 130 and 150, and B bids 120 and 140 (p % 20 == 0), giving six bids with B's
		// 100.
		for (int p = 110; p <= 150; p += 10)
		{
			if (p > 110)
				logIn(p % 20 == 0 ? B : C);
			send("auction/bid", new JSONObject().put("", auction).put("price", p));
		}
		AuctionDetail all = detail(AuctionDetail.class, auction);
		ViewGroup bids = all.findViewById(R.id.layout_bid_list);
		// Five of the six bids show at first; view more adds the sixth.
		assertEquals(5, bids.getChildCount());
		all.findViewById(R.id.tv_bid_list_view_more).performClick();
		assertEquals(6, bids.getChildCount());
		// The first row is the top bid, C's 150.
		bids.getChildAt(0).findViewById(R.id.tv_user_name).performClick();
		assertEquals(uidC, next(all).getIntExtra("user_id", 0));
		// At the countdown's end the detail reloads: sold (the top bid marked as the deal), no more bids.
		until(() -> {
			idleFor(500);
			ImageView top = ((ViewGroup) ending.findViewById(R.id.layout_bid_list)).getChildAt(0).findViewById(R.id.iv_status);
			return ending.findViewById(R.id.btn_bid).getVisibility() == View.GONE
					&& shadowOf(top.getDrawable()).getCreatedFromResId() == R.drawable.ico_deal;
		});
		assertEquals(View.GONE, ending.findViewById(R.id.tv_end_time).getVisibility());
	}

	@Test
	public void picturesFullScreen() throws Exception
	{
		seed();
		signUpAnother(B);
		PostDetail d = detail(PostDetail.class, post);
		// The second photo opens the viewer at index 1.
		d.findViewById(R.id.item_timeline_img2).performClick();
		Intent in = next(d);
		assertEquals(1, in.getIntExtra("pos", 0));
		TimelinePreviewActivity p = open(in);
		until(() -> {
			idleFor(100);
			return !p.findViewById(R.id.progressbar).isShown();
		});
		TextView page = p.findViewById(R.id.tv_page);
		assertEquals("2/2", page.getText().toString());
		View pager = p.findViewById(R.id.view_pager);
		// A swipe to the right goes back from page 2 to page 1.
		touch(pager, pager, 50, 1000, 340);
		assertEquals("1/2", page.getText().toString());
		// A tap that does not move closes the viewer.
		touch(pager, pager, 180, 1000, 180);
		assertTrue(p.isFinishing());
		// The publish screens' pager of local photos.
		ArrayList<String> files = new ArrayList<String>();
		files.add(picture());
		files.add(picture());
		ActivityController<ImagePagerActivity> lc = Robolectric.buildActivity(ImagePagerActivity.class,
				new Intent(ctx(), ImagePagerActivity.class).putStringArrayListExtra("image_urls", files)).setup();
		// A rotation builds the pages again.
		lc.recreate();
		ImagePagerActivity local = lc.get();
		View pager2 = local.findViewById(R.id.pager);
		// A swipe to the left moves to the second page.
		touch(pager2, pager2, 340, 1000, 50);
		assertEquals("2/2", ((TextView) local.findViewById(R.id.indicator)).getText().toString());
		touch(pager2, pager2, 180, 1000, 180);
		assertTrue(local.isFinishing());
	}
}
