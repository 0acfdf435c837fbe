/*
 * Seeds a local back-end through two signed-up users' own requests, then opens the home feed,
 * category, invitation, auction, friends and search screens and compares what their list rows draw
 * with what was published: order, counts, paging, the first paint from cache and the intents a row
 * tap starts. The list helpers read rows through the adapter, not the laid-out children, and skip
 * header and footer positions, so rows off screen are counted too. Offline and online states are
 * set through the connectivity shadow plus a broadcast. Cache checks run inside a block
 * synchronized on the server's store, and the wait for the network's answer comes only after that
 * block.
 */
package com.galleno.android.oldwine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.galleno.android.oldwine.activity.AuctionDetail;
import com.galleno.android.oldwine.activity.AuctionListActivity;
import com.galleno.android.oldwine.activity.ClassifyActivity;
import com.galleno.android.oldwine.activity.FriendsActivity;
import com.galleno.android.oldwine.activity.InvitationListActivity;
import com.galleno.android.oldwine.activity.InviteDetail;
import com.galleno.android.oldwine.activity.MainActivity;
import com.galleno.android.oldwine.activity.PostDetail;
import com.galleno.android.oldwine.activity.SearchActivity;
import com.galleno.android.oldwine.activity.SearchAuctionActivity;
import com.galleno.android.oldwine.activity.SearchInvitationActivity;
import com.galleno.android.oldwine.activity.SearchPostActicity;
import com.galleno.android.oldwine.activity.SearchUserActivity;
import com.galleno.android.oldwine.activity.SplashActivity;
import com.galleno.android.oldwine.activity.TimelinePreviewActivity;
import com.galleno.android.oldwine.entity.Event;
import com.galleno.android.oldwine.interfaces.PublishEventListener;
import com.galleno.android.oldwine.model.Publisher;

import java.io.File;
import java.util.concurrent.Callable;

import lib.common.model.json.JSONArray;
import lib.common.model.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Browsing: two users publish three posts, two invitations and two auctions through the app's own
 * requests; each list shows them as its code asks.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends AppRun
{
	/**
	 * Set by seed and used later: category ids for cate_id, and A's invite id, user id and
	 * nickname to check intent extras and rows.
	 */
	private int red, white, inviteA, uidA;
	private String nickA;

	/** Counts the publish events that reach a listener registered now. */
	private static int[] publishEvents()
	{
		// A one-element array, so the anonymous listener can count into it while callers poll the
		// same array through until; delete events are not counted.
		final int[] events = new int[1];
		App.getEventBus().register(new PublishEventListener()
		{
			@Override
			public void onChange(Event.PublishEvent e)
			{
				events[0]++;
			}

			@Override
			public void delete(Event.DeleteEvent d)
			{
			}
		});
		return events;
	}

	/**
	 * A: post (red, with a picture, through the app's Publisher), invite (max 1), running auction;
	 * B applies to A's invite, then: post (white), post (red), invite, ended auction.
	 */
	private void seed() throws Exception
	{
		// addCategory gives the new category's id, which publish data passes as cate_id.
		red = server.getStore().addCategory("红酒");
		white = server.getStore().addCategory("白酒");
		// Times are in seconds, as the publish data carries them; the invite and auction times are
		// whole days (86400 s) from this value, and B's auction ends an hour before it.
		long now = System.currentTimeMillis() / 1000 - 26;
		signUp("13800000001", "secret");
		uidA = App.getSuite().getMyInfo().getInt("u_id");
		nickA = App.getSuite().getMyInfo().getString("nick");
		final int[] events = publishEvents();
		// A's post is published first, so it is the oldest item in every newest-first list below.
		Publisher.publishPost(red, "波尔多红酒", "果香浓郁", new JSONArray().put(picture()));
		until(() -> events[0] == 2); // queued, then answered
		// max_num 1: B's single application below fills it, which puts it under the second
		// invitation tab, not the first.
		inviteA = publish("invite/publish", invite("周末品酒会", now + 3 * 86400, 1)).getInt("i_id");
		publish("Auction/publish", auction("拉菲1982", now + 2 * 86400));
		// The second signUp switches the session to B, so every later send and getMyInfo is B's.
		signUp("13800000002", "secret");
		send("invite/apply", new JSONObject().put("i_id", inviteA));
		publish("posts/publish", new JSONObject().put("cate_id", white).put("title", "勃艮第白葡萄酒").put("content", "清爽"));
		publish("posts/publish", new JSONObject().put("cate_id", red).put("title", "红酒入门").put("content", "从波尔多开始"));
		publish("invite/publish", invite("新年酒会", now + 5 * 86400, 10));
		// Ended an hour ago with no bids, so it lists under the failed tab and not the running
		// one.
		publish("Auction/publish", auction("老白干", now - 3600));
	}

	@Test
	public void homeFeed() throws Exception
	{
		seed();
		// The ad carries only a stored picture and no URL; with it the ad switcher is expected to
		// show its second child.
		server.getStore().addAd(null, server.getStore().addPicture(jpeg()));
		MainActivity main = launch(new Intent(ctx(), SplashActivity.class));
		ListView lv = main.findViewById(R.id.lv_home);
		until(() -> shown(lv).contains("波尔多红酒"));
		assertEquals(1, ((ViewSwitcher) main.findViewById(R.id.vs_ad)).getDisplayedChild());
		// The latest tab lists all seven seeded items newest first, the reverse of the publish
		// order in seed.
		assertOrder(shown(lv), "老白干", "新年酒会", "红酒入门", "勃艮第白葡萄酒", "拉菲1982", "周末品酒会", "波尔多红酒");
		main.findViewById(R.id.home_hot).performClick();
		idleFor(100);
		// The hot tab moves A's invite, the one with an applicant, ahead; the others keep their
		// newest-first order.
		assertOrder(shown(lv), "周末品酒会", "老白干", "新年酒会", "红酒入门", "勃艮第白葡萄酒", "拉菲1982", "波尔多红酒");
		// Position getHeaderViewsCount() is the first data row, since header views come before the
		// adapter's items.
		lv.performItemClick(null, lv.getHeaderViewsCount(), 0);
		Intent detail = next(main);
		assertEquals(InviteDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(inviteA, detail.getIntExtra("detail_id", 0));
		// Parallel arrays: shortcut i must start the activity at opens[i].
		int[] shortcuts = {R.id.home_search, R.id.home_classfity, R.id.home_friends, R.id.home_auction, R.id.home_invitation};
		Class<?>[] opens = {SearchActivity.class, ClassifyActivity.class, FriendsActivity.class, AuctionListActivity.class, InvitationListActivity.class};
		for (int i = 0; i < shortcuts.length; i++)
		{
			main.findViewById(shortcuts[i]).performClick();
			assertEquals(opens[i].getName(), next(main).getComponent().getClassName());
		}
		// A user pull reloads; with 21 items the hot tab's next page holds the oldest.
		for (int i = 0; i < 14; i++)
			publish("posts/publish", new JSONObject().put("cate_id", white).put("title", "新酒" + i).put("content", "试饮"));
		pull(lv);
		until(() -> shown(lv).contains("新酒13"));
		// 7 seeded items plus 14 new ones make 21; the reloaded first page holds 20, and a footer
		// tap loads the 21st.
		assertEquals(20, rows(lv));
		((View) lv.findViewById(R.id.xlistview_footer_content).getParent()).performClick();
		until(() -> rows(lv) == 21);
		// A tap on the footer row below the items opens nothing.
		lv.performItemClick(null, lv.getHeaderViewsCount() + 21, 0);
		// Position headers + 21 is past the 21 data rows, on the footer, so no intent is started.
		assertEquals(null, next(main));
		// The cache shows the last list (21 rows) before the network answers with its first page.
		MainActivity again;
		ListView lv2;
		// The 21 rows counted inside this block can only be the cached list, because a fresh first
		// page holds 20; the 20-row page is awaited after the block ends.
		synchronized (server.getStore())
		{
			again = Robolectric.buildActivity(MainActivity.class).setup().get();
			lv2 = again.findViewById(R.id.lv_home);
			again.findViewById(R.id.home_hot).performClick();
			idleFor(100);
			assertEquals(21, rows(lv2));
		}
		until(() -> rows(lv2) == 20);
	}

	@Test
	public void emptyFeedStopsLoading() throws Exception
	{
		MainActivity main = launch(new Intent(ctx(), SplashActivity.class));
		// The loading image sits inside the home list; with no posts at all, both the latest and
		// the hot tab must hide it rather than leave it running.
		View loading = main.findViewById(R.id.lv_home).findViewById(R.id.iv_loading);
		seen(() -> !loading.isShown());
		main.findViewById(R.id.home_hot).performClick();
		seen(() -> !loading.isShown());
	}

	@Test
	public void failedHomeLoadOffersRetry() throws Exception
	{
		signUp("13800000001", "secret");
		publish("posts/publish", new JSONObject().put("cate_id", 0).put("title", "波尔多红酒").put("content", "果香浓郁"));
		String api = System.getProperty("oldwine.api");
		// A port taken and then released has nothing listening, so the app's requests to it fail
		// with a refused connection.
		java.net.ServerSocket gone = new java.net.ServerSocket(0);
		System.setProperty("oldwine.api", "http://localhost:" + gone.getLocalPort() + "/");
		gone.close();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView lv = main.findViewById(R.id.lv_home);
		// The error row is not a data row, so the whole list's texts are read instead of
		// shown(lv).
		seen(() -> texts(lv).contains("抱歉，网络出错 | 点击重试"));
		// Restoring the address before the tap lets the retry reach the real server again.
		System.setProperty("oldwine.api", api);
		lv.findViewById(R.id.tv_request_retry).performClick();
		seen(() -> shown(lv).contains("波尔多红酒"));
	}

	@Test
	public void postsByCategory() throws Exception
	{
		seed();
		// Red now has 19 + 2 = 21 posts and all categories 22; the first page of 20 under "all"
		// runs from 红酒18 down to 红酒入门, and red's second page adds only 波尔多红酒.
		for (int i = 0; i < 19; i++)
			publish("posts/publish", new JSONObject().put("cate_id", red).put("title", "红酒" + i).put("content", "试饮"));
		MainActivity main = launch(new Intent(ctx(), SplashActivity.class));
		until(() -> App.getSuite().getCategories() != null);
		main.findViewById(R.id.home_classfity).performClick();
		ClassifyActivity a = open(next(main));
		// The tab strip starts with the "all" tab, then the categories in the order they were
		// added.
		assertTrue(texts(a.findViewById(R.id.classify_layout)), texts(a.findViewById(R.id.classify_layout)).startsWith("全部分类 | 红酒 | 白酒"));
		ListView all = list(a, R.id.viewpager, 0);
		until(() -> rows(all) == 20);
		assertOrder(shown(all), "红酒18", "红酒0", "红酒入门");
		((ViewGroup) a.findViewById(R.id.classify_layout)).getChildAt(1).performClick();
		ListView reds = list(a, R.id.viewpager, 1);
		until(() -> rows(reds) == 20);
		((View) reds.findViewById(R.id.xlistview_footer_content).getParent()).performClick();
		until(() -> rows(reds) == 21);
		assertOrder(shown(reds), "红酒入门", "波尔多红酒");
		assertTrue(!shown(reds).contains("勃艮第"));
		// Position headers + 20 is the 21st data row, 波尔多红酒, loaded by the footer tap.
		reds.performItemClick(null, reds.getHeaderViewsCount() + 20, 0);
		Intent post = next(a);
		assertEquals(PostDetail.class.getName(), post.getComponent().getClassName());
		// A post with a picture published offline shows as pending; back online it is sent and listed.
		online(false);
		Publisher.publishPost(red, "新到的红酒", "刚开瓶", new JSONArray().put(picture()));
		View psb = a.findViewById(R.id.psb);
		assertTrue(psb.isShown());
		// Published offline, the post stays pending; the bar counts one pending item.
		assertEquals("1", ((TextView) psb.findViewById(R.id.tv_publish_num)).getText().toString());
		online(true);
		until(() -> !psb.isShown() && shown(reds).contains("新到的红酒"));
	}

	@Test
	public void categoriesLeftUnloadedAtTheStart() throws Exception
	{
		red = server.getStore().addCategory("红酒");
		signUp("13800000001", "secret");
		int post = publish("posts/publish", new JSONObject().put("cate_id", red).put("title", "红酒入门").put("content", "从波尔多开始"))
				.getInt("p_id");
		// Offline at the start, the category list has not come: the screen has no tabs.
		online(false);
		MainActivity main = launch(new Intent(ctx(), SplashActivity.class));
		main.findViewById(R.id.home_classfity).performClick();
		ClassifyActivity a = open(next(main));
		// Categories never came while offline, so the tab strip draws no text at all.
		assertEquals("", texts(a.findViewById(R.id.classify_layout)));
		final int[] events = publishEvents();
		// A post sent offline, then back online: its events pass the screen on to the later listeners.
		Publisher.publishPost(red, "新到的红酒", "刚开瓶", new JSONArray());
		online(true);
		until(() -> events[0] == 2);
		// Deleting one's post (its detail opened as a link does) leaves the screen standing.
		PostDetail detail = open(new Intent(ctx(), PostDetail.class).putExtra("detail_id", post));
		seen(() -> detail.findViewById(R.id.tv_delete).isShown());
		detail.findViewById(R.id.tv_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		untilToast("删除成功");
		// Two seconds of looper time let delayed work after the delete run before checking the
		// category screen is still open.
		idleFor(2000);
		assertFalse(a.isFinishing());
	}

	@Test
	public void categoryPagesAfterARotation() throws Exception
	{
		red = server.getStore().addCategory("红酒");
		signUp("13800000001", "secret");
		publish("posts/publish", new JSONObject().put("cate_id", red).put("title", "波尔多红酒").put("content", "果香浓郁"));
		MainActivity main = launch(new Intent(ctx(), SplashActivity.class));
		until(() -> App.getSuite().getCategories() != null);
		main.findViewById(R.id.home_classfity).performClick();
		// Kept as a controller so recreate can stand for a rotation; c.get() then returns the new
		// instance.
		ActivityController<ClassifyActivity> c = Robolectric.buildActivity(ClassifyActivity.class, next(main)).setup();
		c.recreate();
		ClassifyActivity a = c.get();
		((ViewGroup) a.findViewById(R.id.classify_layout)).getChildAt(1).performClick();
		ListView reds = list(a, R.id.viewpager, 1);
		until(() -> shown(reds).contains("波尔多红酒"));
		// A new post refreshes the page shown.
		publish("posts/publish", new JSONObject().put("cate_id", red).put("title", "红酒入门").put("content", "从波尔多开始"));
		until(() -> shown(reds).contains("红酒入门"));
	}

	@Test
	public void invitationsByStatus() throws Exception
	{
		seed();
		MainActivity main = launch(new Intent(ctx(), SplashActivity.class));
		main.findViewById(R.id.home_invitation).performClick();
		InvitationListActivity a = open(next(main));
		ViewGroup tabs = a.findViewById(R.id.tab);
		assertEquals("约酒中 | 即将开始 | 活动结束 |", texts(tabs));
		ListView open = list(a, R.id.view_pager, 0);
		until(() -> shown(open).contains("新年酒会"));
		// Only 新年酒会 is open: max 10 and no applicants, while 周末品酒会 is full.
		assertEquals(1, rows(open));
		tabs.getChildAt(1).performClick();
		ListView full = list(a, R.id.view_pager, 1);
		until(() -> shown(full).contains("周末品酒会"));
		assertEquals(1, rows(full));
		tabs.getChildAt(2).performClick();
		// The ended tab has no list rows, so the page's whole view is read; idling a further
		// second checks that no late answer replaces the empty message.
		View ended = page(a, R.id.view_pager, 2);
		until(() -> texts(ended).equals("暂无数据 |"));
		idleFor(1000);
		assertEquals("暂无数据 |", texts(ended));
		full.performItemClick(null, full.getHeaderViewsCount(), 0);
		Intent detail = next(a);
		assertEquals(InviteDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(inviteA, detail.getIntExtra("detail_id", 0));
		// Opened again, the last list shows from the cache before the network answers.
		synchronized (server.getStore())
		{
			InvitationListActivity b = open(new Intent(ctx(), InvitationListActivity.class));
			// Read inside the synchronized block, so the row comes from the cache written by the
			// earlier screen.
			assertTrue(shown(list(b, R.id.view_pager, 0)).contains("新年酒会"));
		}
	}

	@Test
	public void invitationPagesComeBackAfterARotation() throws Exception
	{
		signUp("13800000001", "secret");
		publish("invite/publish", invite("新年酒会", System.currentTimeMillis() / 1000 - 26 + 5 * 86400, 10));
		ActivityController<InvitationListActivity> c = Robolectric.buildActivity(InvitationListActivity.class,
				new Intent(ctx(), InvitationListActivity.class)).setup();
		until(() -> shown(list(c.get(), R.id.view_pager, 0)).contains("新年酒会"));
		c.recreate();
		// The list is looked up again on the recreated instance; the old one's views belong to the
		// destroyed activity.
		ListView open = list(c.get(), R.id.view_pager, 0);
		until(() -> shown(open).contains("新年酒会"));
	}

	@Test
	public void auctionsByStatus() throws Exception
	{
		seed();
		MainActivity main = launch(new Intent(ctx(), SplashActivity.class));
		main.findViewById(R.id.home_auction).performClick();
		AuctionListActivity a = open(next(main));
		ViewGroup tabs = a.findViewById(R.id.tab);
		assertEquals("拍卖中 | 拍卖成功 | 拍卖失败 |", texts(tabs));
		ListView running = list(a, R.id.view_pager, 0);
		// A row's texts run title, bid state, status, joined as collect builds them.
		until(() -> shown(running).contains("拉菲1982 | 暂无出价 | 拍卖中"));
		assertEquals(1, rows(running));
		tabs.getChildAt(1).performClick();
		View sold = page(a, R.id.view_pager, 1);
		until(() -> texts(sold).equals("暂无数据 |"));
		tabs.getChildAt(2).performClick();
		ListView failed = list(a, R.id.view_pager, 2);
		until(() -> shown(failed).contains("老白干 | 无人出价 | 拍卖失败"));
		failed.performItemClick(null, failed.getHeaderViewsCount(), 0);
		assertEquals(AuctionDetail.class.getName(), next(a).getComponent().getClassName());
		// An auction with a picture is pending until published, then listed as running.
		tabs.getChildAt(0).performClick();
		// The list is fetched again for tab 0 after switching back.
		ListView again = list(a, R.id.view_pager, 0);
		online(false);
		// End time a day ahead, so once published it counts as running.
		Publisher.publishAuction("茅台", "陈年", 0, 10, 100, System.currentTimeMillis() / 1000 + 86400, true, new JSONArray().put(picture()));
		View psb = a.findViewById(R.id.psb);
		assertTrue(psb.isShown());
		online(true);
		until(() -> !psb.isShown() && shown(again).contains("茅台"));
	}

	@Test
	public void friendsTimeline() throws Exception
	{
		seed();
		// B follows A, so the timeline holds A's three items; B's ended auction is not among them.
		send("user/friendcreate", new JSONObject().put("follow_uid", uidA));
		MainActivity main = launch(new Intent(ctx(), SplashActivity.class));
		main.findViewById(R.id.home_friends).performClick();
		FriendsActivity a = open(next(main));
		ListView lv = a.findViewById(R.id.friend_list);
		until(() -> rows(lv) == 3);
		String shown = shown(lv);
		// The applicant shown is B, the session user who applied to A's invite.
		assertOrder(shown, "拉菲1982", "暂无出价", "周末品酒会", "报名者：", App.getSuite().getMyInfo().getString("nick"), "波尔多红酒", "果香浓郁");
		assertTrue(shown, !shown.contains("老白干"));
		lv.performItemClick(null, lv.getHeaderViewsCount() + 1, 0);
		Intent detail = next(a);
		assertEquals(InviteDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(inviteA, detail.getIntExtra("detail_id", 0));
		// The third row is built through the adapter and its single image tapped; the preview gets
		// the post's one picture.
		lv.getAdapter().getView(lv.getHeaderViewsCount() + 2, null, lv).findViewById(R.id.item_timeline_single_img).performClick();
		Intent preview = next(a);
		assertEquals(TimelinePreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals(1, preview.getStringArrayListExtra("imgs").size());
	}

	@Test
	public void searchAll() throws Exception
	{
		seed();
		publish("posts/publish", new JSONObject().put("cate_id", white).put("title", "香槟酒").put("content", "气泡"));
		MainActivity main = launch(new Intent(ctx(), SplashActivity.class));
		main.findViewById(R.id.home_search).performClick();
		// Kept as a controller so the screen can be destroyed later, to check the search history
		// outlives it.
		ActivityController<SearchActivity> c = Robolectric.buildActivity(SearchActivity.class, next(main)).setup();
		SearchActivity a = c.get();
		search(a, "酒");
		View result = a.findViewById(R.id.layout_search_result);
		seen(() -> result.isShown());
		String shown = texts(result);
		// Three of the four matching posts show, with a "more" link; no auction or user matches 酒,
		// so those sections are hidden.
		assertOrder(shown, "香槟酒", "红酒入门", "勃艮第白葡萄酒", "新年酒会", "周末品酒会");
		assertTrue(shown, !shown.contains("波尔多红酒") && !a.findViewById(R.id.layout_search_auction).isShown()
				&& !a.findViewById(R.id.layout_search_user).isShown() && a.findViewById(R.id.tv_more_post).isShown());
		((ViewGroup) a.findViewById(R.id.layout_list_invite)).getChildAt(1).performClick();
		// The invite list's second child is expected to be A's invite, listed after 新年酒会.
		assertEquals(inviteA, next(a).getIntExtra("detail_id", 0));
		// "more" lists every matching post, paged by p_id.
		a.findViewById(R.id.tv_more_post).performClick();
		SearchPostActicity more = open(next(a));
		ListView lv = more.findViewById(R.id.lv);
		// Four posts contain 酒; the full list shows them all, newest first.
		until(() -> rows(lv) == 4);
		assertOrder(shown(lv), "香槟酒", "红酒入门", "勃艮第白葡萄酒", "波尔多红酒");
		lv.performItemClick(null, lv.getHeaderViewsCount(), 0);
		assertEquals(PostDetail.class.getName(), next(more).getComponent().getClassName());
		search(a, "威士忌");
		seen(() -> texts(a.findViewById(R.id.lp_search_all)).equals("没有搜索到记录 |"));
		// The history is kept when the screen closes and offered newest first; a tap searches again.
		c.pause().stop().destroy();
		// A new instance with no intent must read the history saved by the destroyed one.
		SearchActivity b = Robolectric.buildActivity(SearchActivity.class).setup().get();
		ListView history = b.findViewById(R.id.lv_history);
		assertEquals("威士忌", history.getAdapter().getItem(0));
		assertEquals("酒", history.getAdapter().getItem(1));
		// Position 1 is the older entry, 酒, whose results include 周末品酒会.
		history.performItemClick(null, 1, 1);
		seen(() -> texts(b.findViewById(R.id.layout_search_result)).contains("周末品酒会"));
	}

	@Test
	public void searchEachKind() throws Exception
	{
		seed();
		// Both signed-up users are expected to match, the session user B first, then A.
		SearchUserActivity users = open(new Intent(ctx(), SearchUserActivity.class).putExtra("keyword", "用户"));
		ListView lv = users.findViewById(R.id.lv);
		until(() -> rows(lv) == 2);
		assertOrder(shown(lv), App.getSuite().getMyInfo().getString("nick"), nickA);
		// The second row is A, whose user id goes into the profile intent.
		lv.performItemClick(null, lv.getHeaderViewsCount() + 1, 0);
		assertEquals(uidA, next(users).getIntExtra("user_id", 0));
		SearchAuctionActivity auctions = open(new Intent(ctx(), SearchAuctionActivity.class).putExtra("keyword", "拉菲"));
		ListView lv2 = auctions.findViewById(R.id.lv);
		until(() -> rows(lv2) == 1 && shown(lv2).contains("拉菲1982"));
		SearchInvitationActivity invites = open(new Intent(ctx(), SearchInvitationActivity.class).putExtra("keyword", "酒会"));
		ListView lv3 = invites.findViewById(R.id.lv);
		until(() -> rows(lv3) == 2);
		assertOrder(shown(lv3), "新年酒会", "周末品酒会");
		search(invites, "威士忌");
		View page = invites.findViewById(R.id.lp_search_user);
		until(() -> texts(page).equals("没有搜索到记录 |"));
		idleFor(1000);
		// Checked again after a second of looper time, so a late answer cannot replace the empty
		// message unseen.
		assertEquals("没有搜索到记录 |", texts(page));
	}

	/** Types the word and presses the keyboard's search key. */
	private static void search(Activity a, String word)
	{
		// The text is set first, since the search key reads the field's current text.
		type(a, R.id.et_search, word);
		((TextView) a.findViewById(R.id.et_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** The view of a pager's page. */
	private static View page(FragmentActivity a, int pager, int page)
	{
		// The page fragment's root view, read after the pager has shown that page.
		return ((FragmentPagerAdapter) ((ViewPager) a.findViewById(pager)).getAdapter()).getItem(page).getView();
	}

	/** The list of a pager's page. */
	private static ListView list(FragmentActivity a, int pager, int page)
	{
		return page(a, pager, page).findViewById(R.id.listview);
	}

	/** What the list's data rows show, each as its adapter draws it. */
	private static String shown(ListView lv)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = lv.getHeaderViewsCount(); i < lv.getCount() - lv.getFooterViewsCount(); i++)
			collect(lv.getAdapter().getView(i, null, lv), sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb)
	{
		// Rows built by the adapter are not attached to a window, so isShown would be false; only
		// the view's own visibility is checked.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append(" | ");
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			collect(((ViewGroup) v).getChildAt(i), sb);
	}

	/** Data rows the list holds. */
	private static int rows(ListView lv)
	{
		return lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	/** Drags the list down past its header, as a user pulls to refresh. */
	private static void pull(View v)
	{
		// Down at y 100, moves every 50 px to y 800 with rising event times, then up 850 ms after
		// the down, so the drag exceeds the header's height.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		for (int y = 150; y <= 800; y += 50)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 850, MotionEvent.ACTION_UP, 100, 800, 0));
	}

	private static void assertOrder(String shown, String... titles)
	{
		int at = -1;
		for (String t : titles)
		{
			// Each title must be followed by " | " and found past the previous match; for "a | b |
			// " and ("a", "b"), a is at 0 and b at 4, while ("b", "a") fails at a.
			int next = shown.indexOf(t + " | ", at + 1);
			assertTrue(t + " after " + at + " in " + shown, next > at);
			at = next;
		}
	}

	/** Switches the device's network off or on, as the system reports it. */
	private static void online(boolean on)
	{
		ConnectivityManager cm = ctx().getSystemService(ConnectivityManager.class);
		// The shadow sets the active network as connected or disconnected Wi-Fi; the broadcast and
		// the 100 ms idle let the app's receivers react.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, on));
		ctx().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idleFor(100);
	}
}
