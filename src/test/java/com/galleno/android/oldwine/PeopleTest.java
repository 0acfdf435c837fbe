/*
 * Robolectric tests that drive the running app against the test back-end behind server, checking
 * user pages, fan and follow lists, nearby people, stores, the me tab with its pages, and the
 * verification form. Seven of the thirteen tests call seed first. seed signs up three accounts in
 * turn and ends logged in as A, so the fields a, b, c and B's item ids hold the state every later
 * step refers to. Steps act on views through clicks, pulls and dialog shadows, then poll with seen
 * or until, because answers arrive asynchronously. fromMeTab resumes the main screen and opens one
 * me-tab entry. noPosition clears the launch position after each test.
 */
package com.galleno.android.oldwine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.galleno.android.oldwine.activity.AuctionDetail;
import com.galleno.android.oldwine.activity.ChatActivity;
import com.galleno.android.oldwine.activity.InviteDetail;
import com.galleno.android.oldwine.activity.MainActivity;
import com.galleno.android.oldwine.activity.MyApplyActivity;
import com.galleno.android.oldwine.activity.MyApplyNo;
import com.galleno.android.oldwine.activity.MyApplyOk;
import com.galleno.android.oldwine.activity.MyApplying;
import com.galleno.android.oldwine.activity.MyAuctionActivity;
import com.galleno.android.oldwine.activity.MyFriendActivity;
import com.galleno.android.oldwine.activity.MyHostActivity;
import com.galleno.android.oldwine.activity.MyInvitationActivity;
import com.galleno.android.oldwine.activity.MyLevelActivity;
import com.galleno.android.oldwine.activity.MyLikeActivity;
import com.galleno.android.oldwine.activity.NearbyActivity;
import com.galleno.android.oldwine.activity.SettingActivity;
import com.galleno.android.oldwine.activity.UserPageActivity;
import com.galleno.android.oldwine.activity.fragment.LikeInvateFragment;
import com.galleno.android.oldwine.common.Helper;
import com.galleno.android.oldwine.common.LocationManager;
import com.galleno.android.oldwine.model.OldWineFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import lib.common.model.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * People and me: three users who follow each other and publish; user pages, fans and follows,
 * people and stores nearby, the me tab and its pages, verification.
 */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest extends AppRun
{
	/**
	 * The main screen's controller; fromMeTab pauses and resumes it to bring the main screen back
	 * before each entry.
	 */
	private ActivityController<MainActivity> mc;
	/**
	 * User ids of the three seeded accounts, and the ids of B's post, invitation and auction; seed
	 * fills all six.
	 */
	private int a, b, c, postB, inviteB, auctionB;
	/**
	 * Wall-clock time in milliseconds at which C's auction ends; myPages sleeps past it before
	 * checking who won.
	 */
	private long endC;

	/**
	 * A (Shanghai) publishes a post and an auction; B (845 m off, area Shanghai) a post, an invitation
	 * and an auction, follows A and bids A's start price; C (11 km off) follows A and B, applies as a
	 * store and publishes an auction that ends in 5 s; A, logged in again, follows B and bids on it.
	 */
	private void seed() throws Exception
	{
		// Set before launchMain so the started app finds a position; noPosition clears both
		// properties again after the test.
		System.setProperty("location.lat", "31.2304");
		System.setProperty("location.lng", "121.4737");
		mc = launchMain();
		// Seconds, shifted back 26 s; C's end time below gets the same shift, so both end times
		// sit on one scale.
		long now = System.currentTimeMillis() / 1000 - 26;
		// A sits at the reference latitude. B's 31.2380 is 0.0076° further north, about 0.0076 ×
		// 111.2 km ≈ 845 m. C's 31.3304 is 0.1° north, about 11.1 km. These are the distances the
		// nearby test expects.
		a = user("13800000001", 31.2304);
		publish("posts/publish", new JSONObject().put("cate_id", 0).put("title", "A的酒").put("content", "好酒"));
		// Ends two days, 2 × 86400 s, after now.
		int auctionA = publish("Auction/publish", auction("A的拍卖", now + 2 * 86400)).getInt("a_id");
		b = user("13800000002", 31.2380);
		// Province and city codes give B the area line that userPage checks on B's expanded
		// profile.
		send("user/set", new JSONObject().put("province_id", "310000").put("city_id", "310100"));
		postB = publish("posts/publish", new JSONObject().put("cate_id", 0).put("title", "B的酒").put("content", "老酒")).getInt("p_id");
		inviteB = publish("invite/publish", invite("B的酒会", now + 3 * 86400, 5)).getInt("i_id");
		auctionB = publish("Auction/publish", auction("B的拍卖", now + 2 * 86400)).getInt("a_id");
		send("user/friendcreate", new JSONObject().put("follow_uid", a));
		// This bid on A's auction is why A's page later refuses to delete that auction.
		send("auction/bid", new JSONObject().put("", auctionA).put("price", 100));
		// Each user call signs up a new account, so the app's session moves from A to B to C.
		c = user("13800000003", 31.3304);
		send("user/friendcreate", new JSONObject().put("follow_uid", a));
		send("user/friendcreate", new JSONObject().put("follow_uid", b));
		send("user/verify", new JSONObject().put("real_name", "丙").put("phone", "13800000003").put("type", 2).put("address", "丙店")
				.put("lng", 121.4737).put("lat", 31.3304));
		// Five seconds from now, in milliseconds; the end passed below subtracts the same 26 s as
		// now, so the auction closes about when endC passes.
		endC = System.currentTimeMillis() + 5000;
		int auctionC = publish("Auction/publish", auction("C的拍卖", endC / 1000 - 26)).getInt("a_id");
		String sid = AppRun.<JSONObject>send("user/login", new JSONObject().put("username", "13800000001").put("password", Helper.encryptPassword("secret")))
				.getString("session_id");
		App.getSuite().onClickLoginButton("13800000001");
		App.getSuite().onSuccessLogin(sid);
		// Waits for A's profile, so the follow and bid below go out under A's session rather than
		// C's.
		until(() -> App.getSuite().getMyInfo().getInt("u_id") == a);
		send("user/friendcreate", new JSONObject().put("follow_uid", b));
		// A's 100 on C's auction is the winning bid that myPages later finds under the won tab.
		send("auction/bid", new JSONObject().put("", auctionC).put("price", 100));
	}

	/** Signs a user up and reports their position as the app's location manager does. */
	private int user(String phone, double lat) throws Exception
	{
		signUp(phone, "secret");
		// Waits until the app's profile is the new account's, so the position and the returned id
		// belong to it.
		until(() -> phone.equals(App.getSuite().getMyInfo().getString("phone")));
		// Only latitude differs between accounts; longitude is fixed, so distances come from the
		// latitude gap alone.
		send("nearby/position", new JSONObject().put("lat", lat).put("lng", 121.4737));
		return App.getSuite().getMyInfo().getInt("u_id");
	}

	/**
	 * Clears the launch position and the location manager's listener so neither carries into the
	 * next test.
	 */
	@After
	public void noPosition()
	{
		System.clearProperty("location.lat");
		System.clearProperty("location.lng");
		LocationManager.get().setOnReceiveLocationListener(null);
	}

	@Test
	public void userPage() throws Exception
	{
		seed();
		// A's own page: one follow (B) and two fans (B and C), as seed left them.
		UserPageActivity mine = fromMeTab(R.id.me_host);
		ListView lv = mine.findViewById(R.id.lv_user_pager);
		seen(mine, "用户100001 | LV2 | 关注 1 | 粉丝 2 | 帖子 | 拍卖 | 约酒 | A的酒 | 好酒");
		// A's own page must not show the text that B's page shows beside its chat button.
		assertFalse(shows(mine, "私信"));
		// A long press deletes one's own post; an auction with a bid (at its start price) stays.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, lv.getHeaderViewsCount(), 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// With the post deleted, the post tab shows its empty-data text.
		seen(mine, "约酒 | 暂无数据");
		// Tab 1 is the auction tab.
		tab(mine.findViewById(R.id.view_tabbar), 1);
		seen(mine, "A的拍卖 | 领先价： | ￥100");
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, lv.getHeaderViewsCount(), 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("暂不能删除", ShadowToast.getTextOfLatestToast());
		mine.findViewById(R.id.tv_fans).performClick();
		Intent fans = next(mine);
		assertEquals(MyFriendActivity.class.getName(), fans.getComponent().getClassName());
		// The fans list is opened with A's id and friendType 2, so the joined string reads a + "
		// 2".
		assertEquals(a + " 2", fans.getIntExtra("user_id", 0) + " " + fans.getIntExtra("friendType", 0));
		// B's page, as a list opens it: profile, more on a tap, follow state, chat, tabs.
		UserPageActivity page = open(new Intent(ctx(), UserPageActivity.class).putExtra("user_id", b));
		seen(page, "相互关注 | 私信 | 用户100004 | LV2 | 关注 1 | 粉丝 2 | 帖子 | 拍卖 | 约酒 | B的酒");
		// Tapping the content area expands the profile to show the id, the counts and B's area.
		page.findViewById(R.id.content_wrap).performClick();
		seen(page, "老酒号：100004 | 关注 1 | 粉丝 2 | 上海市 上海市");
		page.findViewById(R.id.user_attention).performClick();
		// Unfollowing asks for confirmation; following again below does not.
		confirm();
		untilToast("已取消关注");
		seen(page, "关注 | 私信");
		page.findViewById(R.id.user_attention).performClick();
		untilToast("关注成功");
		seen(page, "相互关注 | 私信");
		page.findViewById(R.id.user_talk).performClick();
		Intent chat = next(page);
		assertEquals(ChatActivity.class.getName() + " " + b + " 用户100004", chat.getComponent().getClassName() + " "
				+ chat.getIntExtra("u_id", 0) + " " + chat.getStringExtra("t_nick"));
		// A refresh pulled on the post tab files its answer there, even when the auction tab is shown by then.
		ListView blv = page.findViewById(R.id.lv_user_pager);
		// Holding the store's lock keeps the back-end from answering the pull until the tab has
		// switched, so the answer arrives while the auction tab is shown.
		synchronized (server.getStore())
		{
			pull(blv);
			tab(page.findViewById(R.id.view_tabbar_mask), 1);
		}
		// B's auction shows with no bids, still running.
		seen(page, "约酒 | B的拍卖 | 暂无出价 | 拍卖中");
		blv.performItemClick(null, blv.getHeaderViewsCount(), 0);
		Intent detail = next(page);
		assertEquals(AuctionDetail.class.getName() + " " + auctionB, detail.getComponent().getClassName() + " " + detail.getIntExtra("detail_id", 0));
		tab(page.findViewById(R.id.view_tabbar_mask), 0);
		seen(page, "约酒 | B的酒 | 老酒");
		// Adapter count minus headers and footers counts the post rows: B's single post, held
		// once.
		assertEquals(1, blv.getAdapter().getCount() - blv.getHeaderViewsCount() - blv.getFooterViewsCount());
	}

	/** A user page of more than one page of posts, refreshed, loads the rest at its end. */
	@Test
	public void aRefreshedUserPageLoadsItsNextPage() throws Exception
	{
		mc = launchMain();
		user("13800000001", 31.2304);
		// Twenty-five posts, more than one page, so the refreshed list still has a next page to
		// load.
		for (int i = 0; i < 25; i++)
			publish("posts/publish", new JSONObject().put("cate_id", 0).put("title", "酒" + i).put("content", "好酒"));
		UserPageActivity mine = fromMeTab(R.id.me_host);
		ListView lv = mine.findViewById(R.id.lv_user_pager);
		seen(mine, "酒24");
		// A 26th post, published after the page loaded, which only the pull brings in.
		publish("posts/publish", new JSONObject().put("cate_id", 0).put("title", "新酒").put("content", "好酒"));
		pull(lv);
		seen(mine, "新酒");
		// Scrolling to the last row asks for the next page; the rows must reach 26, the 25 posts
		// plus the new one.
		lv.smoothScrollToPosition(lv.getCount() - 1);
		seen(() -> lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount() == 26);
	}

	@Test
	public void fansAndFollows() throws Exception
	{
		seed();
		UserPageActivity mine = fromMeTab(R.id.me_host);
		seen(mine, "粉丝 2");
		mine.findViewById(R.id.tv_fans).performClick();
		MyFriendActivity fans = open(next(mine));
		// Fans in the order C, then B.
		seen(fans, "粉丝 | 返回 | 下拉刷新 | 用户100012 | 用户100004");
		ListView lv = fans.findViewById(R.id.list);
		// A follows B but not C, so C's row shows the add icon and B's row the mutual icon.
		ImageView toC = row(lv, 0).findViewById(R.id.iv_relation), toB = row(lv, 1).findViewById(R.id.iv_relation);
		assertEquals(R.drawable.ico_add_follow, icon(toC));
		assertEquals(R.drawable.ico_each_follow, icon(toB));
		// Following C needs no confirmation; the icon turns mutual once the answer arrives.
		toC.performClick();
		seen(() -> icon(row(lv, 0).findViewById(R.id.iv_relation)) == R.drawable.ico_each_follow);
		// Unfollowing B asks for confirmation and turns B's icon back to add.
		toB.performClick();
		confirm();
		seen(() -> icon(row(lv, 1).findViewById(R.id.iv_relation)) == R.drawable.ico_add_follow);
		// The second row after the headers is B's, so the tap opens B's page.
		lv.performItemClick(null, lv.getHeaderViewsCount() + 1, 0);
		assertEquals(b, next(fans).getIntExtra("user_id", 0));
		// A now follows only C, since B was unfollowed and C followed above.
		mine.findViewById(R.id.tv_focus).performClick();
		MyFriendActivity follows = open(next(mine));
		seen(follows, "关注 | 返回 | 下拉刷新 | 用户100012");
		assertFalse(shows(follows, "用户100004"));
	}

	@Test
	public void nearby() throws Exception
	{
		seed();
		NearbyActivity near = fromMeTab(R.id.me_nearby);
		// B at 845 m is listed before C at 11.1 km, matching the latitude gaps set in seed.
		seen(near, "附近的酒友 | 返回 | 下拉刷新 | 用户100004 | 845m | 用户100012 | 11.1km");
		ListView lv = near.findViewById(R.id.list);
		// A and B follow each other, so B's row shows the mutual icon.
		assertEquals(R.drawable.ico_each_follow, icon(row(lv, 0).findViewById(R.id.iv_relation)));
		// C already follows A, so following C back makes C's icon mutual as well.
		row(lv, 1).findViewById(R.id.iv_relation).performClick();
		seen(() -> icon(row(lv, 1).findViewById(R.id.iv_relation)) == R.drawable.ico_each_follow);
		lv.performItemClick(null, lv.getHeaderViewsCount() + 1, 0);
		assertEquals(c, next(near).getIntExtra("user_id", 0));
	}

	@Test
	public void nearbyLoadMoreEndsAtAShortPage() throws Exception
	{
		System.setProperty("location.lat", "31.2304");
		System.setProperty("location.lng", "121.4737");
		mc = launchMain();
		// Eleven accounts 0.001° apart, about 111 m each; the last one signed up does the viewing.
		for (int i = 0; i <= 10; i++)
			user("138000001" + (10 + i), 31.2304 + i * 0.001);
		NearbyActivity near = fromMeTab(R.id.me_nearby);
		ListView lv = near.findViewById(R.id.list);
		// The parent of the footer's content is the view whose visibility shows whether load-more
		// is still offered.
		View footer = (View) lv.findViewById(R.id.xlistview_footer_content).getParent();
		// Ten people fill the first page; the second brings none, and load-more ends.
		seen(() -> lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount() == 10
				&& footer.getVisibility() == View.VISIBLE);
		// Asking for the next page brings no one, so the footer is hidden.
		footer.performClick();
		seen(() -> footer.getVisibility() == View.GONE);
	}

	@Test
	public void aRefusedRefreshLetsTheUserPullAgain() throws Exception
	{
		mc = launchMain();
		a = user("13800000001", 31.2304);
		publish("posts/publish", new JSONObject().put("cate_id", 0).put("title", "A的酒").put("content", "好酒"));
		// B signs up and views A's page, so the ban on A refuses B's refresh of it.
		user("13800000002", 31.2380);
		UserPageActivity page = open(new Intent(ctx(), UserPageActivity.class).putExtra("user_id", a));
		seen(page, "A的酒");
		// A ban refuses the pull; once lifted, the next pull loads the tab again.
		server.getStore().setBanned(a, true);
		pull(page.findViewById(R.id.lv_user_pager));
		untilToast("该用户已被封禁");
		// After the refused pull, the empty-data view shows.
		assertTrue(page.findViewById(R.id.tv_request_no_data).isShown());
		server.getStore().setBanned(a, false);
		pull(page.findViewById(R.id.lv_user_pager));
		seen(() -> !page.findViewById(R.id.tv_request_no_data).isShown());
	}

	@Test
	public void stores() throws Exception
	{
		seed();
		// A also applies as a store, so both A and C can be verified below.
		send("user/verify", new JSONObject().put("real_name", "甲").put("phone", "13800000001").put("type", 2).put("address", "甲店")
				.put("lng", 121.4737).put("lat", 31.2304));
		server.getStore().verify(a, 3);
		server.getStore().verify(c, 3);
		mc.get().findViewById(R.id.bottom_store).performClick();
		// Both store tabs are present, listing A and C.
		seen(mc.get(), "优质商铺 | 附近商铺 | 用户100001 | 用户100012");
		tab(mc.get().findViewById(R.id.view_tabbar), 1);
		ListView stores = mc.get().findViewById(R.id.lp_my_near).findViewById(R.id.list);
		seen(() -> texts(stores).equals("用户100001 | 用户100012 |"));
		// ly_right is the second store of the first row, C, so the tap opens C's page.
		stores.getChildAt(0).findViewById(R.id.ly_right).performClick();
		assertEquals(c, next(mc.get()).getIntExtra("user_id", 0));
	}

	@Test
	public void anOddCountOfStoresKeepsTheFullRowsWhole() throws Exception
	{
		System.setProperty("location.lat", "31.2304");
		System.setProperty("location.lng", "121.4737");
		mc = launchMain();
		for (int i = 1; i <= 3; i++)
		{
			int u = user("1380000000" + i, 31.2304);
			send("user/verify", new JSONObject().put("real_name", "店" + i).put("phone", "1380000000" + i).put("type", 2).put("address", "店")
					.put("lng", 121.4737).put("lat", 31.2304 + i / 100.0));
			server.getStore().verify(u, 3);
		}
		mc.get().findViewById(R.id.bottom_store).performClick();
		idleFor(100);
		ListView sellers = mc.get().findViewById(R.id.lv_store);
		// Waits until the quality-store list has its adapter before switching tabs.
		seen(() -> sellers.getAdapter() != null);
		tab(mc.get().findViewById(R.id.view_tabbar), 1);
		ListView near = mc.get().findViewById(R.id.lp_my_near).findViewById(R.id.list);
		seen(() -> near.getAdapter() != null);
		// The last row's view, holding one store, is reused for a full row as the list scrolls.
		for (ListView lv : new ListView[] {sellers, near})
		{
			// With three stores, row 1 holds one store and row 0 holds two; row 1's view is handed
			// in as the reused view for row 0.
			View row = lv.getAdapter().getView(0, lv.getAdapter().getView(1, null, lv), lv);
			assertEquals(View.VISIBLE, row.findViewById(R.id.ly_right).getVisibility());
			assertEquals(View.VISIBLE, row.findViewById(R.id.item_store_two).getVisibility());
		}
	}

	@Test
	public void meTabBeforeTheProfileArrives() throws Exception
	{
		mc = launchMain();
		// The account exists on the back-end, but the app is logged in by hand below.
		register("13800000001", "secret");
		String sid = AppRun.<JSONObject>send("user/login", new JSONObject().put("username", "13800000001").put("password", Helper.encryptPassword("secret")))
				.getString("session_id");
		// While the store's lock is held, the profile request cannot be answered, so the me tab
		// has no profile when its entries are tapped.
		synchronized (server.getStore())
		{
			App.getSuite().onClickLoginButton("13800000001");
			App.getSuite().onSuccessLogin(sid);
			mc.get().findViewById(R.id.bottom_my).performClick();
			idleFor(100);
			mc.get().findViewById(R.id.me_apply).performClick();
			mc.get().findViewById(R.id.me_host).performClick();
			// With no profile, tapping apply and host opens no screen.
			assertEquals(null, next(mc.get()));
		}
		until(() -> App.getSuite().getMyInfo() != null);
		// Once the profile is in, the apply entry opens the application form.
		assertEquals(MyApplyActivity.class, fromMeTab(R.id.me_apply).getClass());
	}

	@Test
	public void meTab() throws Exception
	{
		seed();
		mc.get().findViewById(R.id.bottom_my).performClick();
		// Header name and id, then the entry labels.
		seen(mc.get(), "用户100001 | 老酒号：100001 | 我的主页 | 我的约酒 | 我的拍卖 | 我的收藏 | 附近的酒友 | 我的等级 | 申请认证 | 邀请好友");
		// entries[i] must open opens[i]; the two arrays are paired by index and must keep the same
		// length and order.
		int[] entries = {R.id.me_top, R.id.me_host, R.id.me_invitation, R.id.me_auction, R.id.me_like, R.id.me_nearby, R.id.me_level,
				R.id.me_apply, R.id.me_setting};
		Class<?>[] opens = {MyHostActivity.class, UserPageActivity.class, MyInvitationActivity.class, MyAuctionActivity.class,
				MyLikeActivity.class, NearbyActivity.class, MyLevelActivity.class, MyApplyActivity.class, SettingActivity.class};
		for (int i = 0; i < entries.length; i++)
		{
			mc.get().findViewById(entries[i]).performClick();
			assertEquals(opens[i].getName(), next(mc.get()).getComponent().getClassName());
		}
		// The invite entry shows a popup window instead of opening a screen.
		mc.get().findViewById(R.id.me_invite).performClick();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
	}

	@Test
	public void myPages() throws Exception
	{
		seed();
		// A comments on B's post.
		send("comment/create", new JSONObject().put("type", 1).put("id", postB).put("contents", "好"));
		// Types 1 to 3 favourite B's post, invitation and auction; slot 0 of the array is unused,
		// so the type itself indexes it.
		for (int type = 1; type <= 3; type++)
			send("common/create_favorite", new JSONObject().put("type", type).put("id", new int[] {0, postB, inviteB, auctionB}[type]));
		// This bid makes A the leader on B's auction.
		send("auction/bid", new JSONObject().put("", auctionB).put("price", 100));
		send("invite/apply", new JSONObject().put("i_id", inviteB));
		// Waits for the back-end to count A's points at 11 before the level page reads them.
		until(() -> serverProfile().getInt("integral") == 11);
		MyLevelActivity level = fromMeTab(R.id.me_level);
		seen(level, "用户100001 | LV2 | 当前积分： | 11 | LV2 | LV3 | 10 | 50");
		// 11 points, between the LV2 and LV3 bounds of 10 and 50, show as progress 2.
		assertEquals(2, ((ProgressBar) level.findViewById(R.id.pb_progress)).getProgress());
		MyLikeActivity like = fromMeTab(R.id.me_like);
		seen(like, "帖子 | 拍卖 | 约酒 | 下拉刷新 | B的酒 | 老酒 | 用户100004");
		tab(like.findViewById(R.id.view_tabbar), 1);
		seen(like, "B的拍卖 | 领先价： | ￥100 | 拍卖中");
		tab(like.findViewById(R.id.view_tabbar), 2);
		seen(like, "B的酒会 | 约酒中");
		for (Fragment f : like.getSupportFragmentManager().getFragments())
			if (f instanceof LikeInvateFragment)
				((ListView) f.getView().findViewById(R.id.list_fragment)).performItemClick(null, 1, 0);
		Intent detail = next(like);
		assertEquals(InviteDetail.class.getName() + " " + inviteB, detail.getComponent().getClassName() + " " + detail.getIntExtra("detail_id", 0));
		// C's auction, ended by now, went to A.
		Thread.sleep(Math.max(0, endC + 1000 - System.currentTimeMillis()));
		MyAuctionActivity auctions = fromMeTab(R.id.me_auction);
		// The joined tab lists B's auction, where A leads at 100.
		seen(auctions, "我参与的 | 我拍到的 | 下拉刷新 | B的拍卖 | 领先价： | ￥100 | 拍卖中 | 用户100004");
		tab(auctions.findViewById(R.id.view_tabbar), 1);
		// The won tab lists C's auction at A's bid of 100.
		seen(auctions, "C的拍卖 | 成交价: | ￥100 | 拍卖成功 | 用户100012");
		MyInvitationActivity mine = fromMeTab(R.id.me_invitation);
		seen(mine, "B的酒会 | 约酒中 | 时间：");
		seen(mine, "地点：上海 | 费用：200 | 用户100004");
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void verification() throws Exception
	{
		// A first decode on the test thread sets up native graphics before the form's picture
		// threads decode.
		BitmapFactory.decodeFile(jpeg(new File(ctx().getCacheDir(), "0.jpg")).getPath());
		seed();
		MyApplyActivity form = fromMeTab(R.id.me_apply);
		// Store mode asks for the two store pictures on top of the face and id ones.
		form.findViewById(R.id.btn_store).performClick();
		type(form, R.id.et_address, "甲店");
		for (int photo : new int[] {R.id.tv_face_pic, R.id.tv_id_pic, R.id.tv_store_face, R.id.tv_store_id})
			choose(form, photo);
		// The name was left empty.
		form.findViewById(R.id.tv_post).performClick();
		untilToast("信息填写不完整.请重新填写。");
		// No screen opens and the form stays open.
		assertTrue(next(form) == null && !form.isFinishing());
		type(form, R.id.et_name, "张三");
		form.findViewById(R.id.tv_post).performClick();
		MyApplying pending = open(next(form));
		seen(pending, "用户100001，你的资料已提交，我们会在1~5个工作日内完成资料审核");
		// Polls the back-end's user listing for A's pending store application with all its fields.
		until(() -> server.getStore().describeUsers().contains("(store, pending): 张三 13800000001 甲店 @121.4737,31.2304, pictures /files/"));
		// Counts "/files/" on the second line of the listing: four occurrences split it into five
		// parts, so 5 − 1 = 4 pictures.
		assertEquals(4, server.getStore().describeUsers().split("\n")[1].split("/files/").length - 1);
		// Rejected; a new profile load shows it, and the user applies again.
		server.getStore().verify(a, null);
		serverProfile();
		// After the rejection, the apply entry opens the rejected screen.
		MyApplyNo no = fromMeTab(R.id.me_apply);
		seen(no, "用户100001,你的资料已审核，很抱歉");
		no.findViewById(R.id.tv_again).performClick();
		MyApplyActivity again = open(next(no));
		// Only two pictures and no store button this time, so the listing shows a personal
		// application.
		choose(again, R.id.tv_face_pic);
		choose(again, R.id.tv_id_pic);
		type(again, R.id.et_name, "张三");
		again.findViewById(R.id.tv_post).performClick();
		until(() -> server.getStore().describeUsers().contains("(personal, pending): 张三 13800000001"));
		server.getStore().verify(a, 2);
		serverProfile();
		MyApplyOk ok = fromMeTab(R.id.me_apply);
		seen(ok, "用户100001 | 真实姓名： | 张三 | 手机号： | 13800000001");
		// Approved: the apply page shows the verified badge.
		assertEquals(R.drawable.v, icon(ok.findViewById(R.id.apply_vip)));
	}

	@Test
	public void aRefusedUploadLetsTheUserApplyAgain() throws Exception
	{
		mc = launchMain();
		signUp("13800000001", "secret");
		// A fresh account opens the form directly.
		MyApplyActivity form = fromMeTab(R.id.me_apply);
		type(form, R.id.et_name, "张三");
		choose(form, R.id.tv_face_pic);
		choose(form, R.id.tv_id_pic);
		// Banning ends the session, so the uploads are answered 2013.
		int me = App.getSuite().getMyInfo().getInt("u_id");
		server.getStore().setBanned(me, true);
		// Lifted right away, so only the ended session refuses the uploads.
		server.getStore().setBanned(me, false);
		form.findViewById(R.id.tv_post).performClick();
		// The refusal writes accredited 2 into the app's profile.
		until(() -> App.getSuite().getMyInfo().getInt("accredited") == 2);
		// The ended session logs the app out at its next request: the user logs in again first. The
		// info stays meanwhile, as the second upload's refusal still writes to it.
		JSONObject r = send("user/login", new JSONObject().put("username", "13800000001").put("password", Helper.encryptPassword("secret")));
		App.getSuite().onSuccessLogin(r.getString("session_id"));
		// After the new login, the apply entry opens the form again rather than a pending screen.
		assertEquals(MyApplyActivity.class, fromMeTab(R.id.me_apply).getClass());
	}

	@Test
	public void aRefusedStorePictureLetsTheUserApplyAgain() throws Exception
	{
		mc = launchMain();
		signUp("13800000001", "secret");
		// As a sent store application leaves it; its store picture's upload is answered 2013.
		App.getSuite().getMyInfo().put("accredited", 3);
		int me = App.getSuite().getMyInfo().getInt("u_id");
		server.getStore().setBanned(me, true);
		server.getStore().setBanned(me, false);
		// Starts one upload by hand with a fresh JPEG, as the application's store picture.
		new OldWineFile(App.getSuite().getIcc(), 7, jpeg(new File(ctx().getCacheDir(), "7.jpg")), "").upload(true);
		// Its refusal resets accredited to 2, so the user can apply again.
		until(() -> App.getSuite().getMyInfo().getInt("accredited") == 2);
	}

	/** Back on the main screen (it resumes), opens an entry of the me tab. */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T fromMeTab(int entry) throws Exception
	{
		// Takes the main activity through onPause and onResume, as returning from another screen
		// does.
		mc.pause().resume();
		mc.get().findViewById(R.id.bottom_my).performClick();
		// Gives the tab switch 100 ms before the entry is tapped.
		idleFor(100);
		mc.get().findViewById(entry).performClick();
		// Unchecked cast: the caller names the activity type it expects the entry to open.
		return (T) open(next(mc.get()));
	}

	/** Waits until the screen shows the text. */
	private static void seen(Activity a, String text) throws Exception
	{
		seen(() -> shows(a, text));
	}

	private static boolean shows(Activity a, String text)
	{
		// Looks for the text as a substring of the joined texts of the whole window.
		return texts(a.getWindow().getDecorView()).contains(text);
	}

	/**
	 * Clicks the i-th child of a tab bar; index 0 is the first tab.
	 */
	private static void tab(View tabs, int i)
	{
		((ViewGroup) tabs).getChildAt(i).performClick();
	}

	private static View row(ListView lv, int i)
	{
		// getChildAt counts laid-out children, headers included, so row i is child header count +
		// i.
		return lv.getChildAt(lv.getHeaderViewsCount() + i);
	}

	private static void confirm()
	{
		// Presses the positive button of the latest alert dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static int icon(View v)
	{
		// The resource id the image view's drawable was created from, for comparison with
		// R.drawable ids.
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	/** Picks a new photo for a picture of the form through its dialog, as the gallery's selector returns it. */
	private static void choose(Activity form, int picture) throws Exception
	{
		form.findViewById(picture).performClick();
		// The local choice starts the gallery selector, whose intent next returns below.
		ShadowDialog.getLatestDialog().findViewById(R.id.choose_by_local).performClick();
		// A fresh JPEG named after the picture's view id, so each picture gets its own file.
		File photo = jpeg(new File(ctx().getCacheDir(), picture + ".jpg"));
		// Answers the selector's intent with RESULT_OK and a single path in select_result.
		shadowOf(form).receiveResult(next(form), Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("select_result", new ArrayList<String>(Collections.singletonList(photo.getPath()))));
	}

	/** Stretches the list's header down and lets go, as a user pulls to refresh. */
	private static void pull(View v)
	{
		// All events share this down time; each later event is timed at the down time plus its
		// offset.
		long t = SystemClock.uptimeMillis();
		// Finger down at y 300.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
		// Ten moves from y 350 to 800 in 50 px steps, 500 px below the down point, each timed at t
		// + y.
		for (int y = 350; y <= 800; y += 50)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		// Lets the header react to the stretch before the release.
		idleFor(20);
		// Release at t + 850, at the last move's position.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 850, MotionEvent.ACTION_UP, 100, 800, 0));
	}
}
