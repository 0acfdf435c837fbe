/*
 * Robolectric tests, run with native graphics, that publish posts, invitations and auctions
 * through the app's screens. They follow each item through its upload queue to the back-end and
 * the home feed. listen subscribes to the app's event bus and records the tag of every
 * PublishEvent, and eight of the twelve tests wait on how many events a tag has gathered.
 * publishScreen launches the app, signs up and opens a screen from the publish menu; fillPost or
 * pick then put photos through the selector, and publish and detailFromFeed check the result.
 * Other tests go offline, restart, log out, ban the user or delete a photo mid-queue, then check
 * what the queue keeps.
 */
package com.galleno.android.oldwine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.galleno.android.oldwine.activity.AuctionListActivity;
import com.galleno.android.oldwine.activity.ClassifyActivity;
import com.galleno.android.oldwine.activity.LoginActivity;
import com.galleno.android.oldwine.activity.MainActivity;
import com.galleno.android.oldwine.activity.PublishAuctionActivity;
import com.galleno.android.oldwine.activity.PublishInvitationActivity;
import com.galleno.android.oldwine.activity.PublishPostActivity;
import com.galleno.android.oldwine.activity.SplashActivity;
import com.galleno.android.oldwine.activity.fragment.HomeFragment;
import com.galleno.android.oldwine.entity.Event;
import com.galleno.android.oldwine.interfaces.PublishEventListener;
import com.galleno.android.oldwine.model.OldWineFile;
import com.galleno.android.oldwine.model.Publisher;
import com.galleno.android.oldwine.widget.PublishImageSelecter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import lib.common.model.json.JSONArray;
import lib.common.model.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Publishing: the menu, the three publish screens with photos, the queue and its uploads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PublishTest extends AppRun
{
	/**
	 * The main activity of the last launch; detailFromFeed reads the home feed from it.
	 */
	private MainActivity main;
	/**
	 * Tags of PublishEvents in order of arrival; every wait on a publish count reads this list.
	 */
	private final List<String> events = new ArrayList<String>();
	/** The photo addresses the last detail's preview got. */
	private List<String> photos;

	@Before
	public void listen() throws Exception
	{
		// The native graphics runtime sets up its JNI class references at its first file decode:
		// done here on the test's thread, not by two picture threads at once.
		BitmapFactory.decodeFile(photo("a.jpg").getPath());
		// Only onChange records anything; delete events are ignored.
		App.getEventBus().register(new PublishEventListener()
		{
			public void onChange(Event.PublishEvent e)
			{
				events.add(e.getTag());
			}

			public void delete(Event.DeleteEvent e)
			{
			}
		});
	}

	@Test
	public void menuOpensEachPublishScreenAfterTheLoginCheck() throws Exception
	{
		main = launch(new Intent(ctx(), SplashActivity.class));
		main.findViewById(R.id.bottom_post).performClick();
		// Before any login, the publish button opens the login screen instead of the menu.
		assertEquals(LoginActivity.class.getName(), next(main).getComponent().getClassName());
		signUp("13800000001", "secret");
		int[] items = {R.id.post_select_post, R.id.post_select_invitation, R.id.post_select_auction};
		Class<?>[] screens = {PublishPostActivity.class, PublishInvitationActivity.class, PublishAuctionActivity.class};
		// items[i] in the popup must open screens[i]; the arrays are paired by index.
		for (int i = 0; i < 3; i++)
		{
			main.findViewById(R.id.bottom_post).performClick();
			shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(items[i]).performClick();
			assertEquals(screens[i].getName(), next(main).getComponent().getClassName());
		}
	}

	@Test
	public void postWithTwoPhotosReachesTheFeedAndItsDetail() throws Exception
	{
		// A category exists, so fillPost's first category tap has something to pick.
		server.getStore().addCategory("红酒");
		Activity pub = publishScreen(R.id.post_select_post);
		fillPost(pub, "a.jpg", "b.png");
		Activity done = publish(pub, "posts/publish");
		// The finish screen shows the success line, the title and content, and its two buttons.
		assertTrue(texts(done.getWindow().getDecorView()).startsWith("发布成功 | Lafite 1982 | A fine bottle | 看看帖子 | 继续发布帖子"));
		done.findViewById(R.id.btn_show_list).performClick();
		assertEquals(ClassifyActivity.class.getName(), next(done).getComponent().getClassName());
		assertTrue(detailFromFeed("Lafite 1982").contains("Lafite 1982 | 用户"));
	}

	@Test
	public void invitationWithTwoPhotosReachesTheFeedAndItsDetail() throws Exception
	{
		Activity pub = publishScreen(R.id.post_select_invitation);
		pick(pub, "a.jpg", "b.png");
		type(pub, R.id.et_title, "Tasting");
		pub.findViewById(R.id.tv_time).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		Calendar c = Calendar.getInstance();
		// Two days ahead, with the 19:30 set below.
		c.add(Calendar.DAY_OF_MONTH, 2);
		((DatePicker) d.findViewById(R.id.date_picker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		((TimePicker) d.findViewById(R.id.time_picker)).setCurrentHour(19);
		((TimePicker) d.findViewById(R.id.time_picker)).setCurrentMinute(30);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(100);
		// %tF formats the calendar as yyyy-MM-dd, so the label reads that date followed by 19:30.
		String when = String.format("%tF 19:30", c);
		assertEquals(when, ((TextView) pub.findViewById(R.id.tv_time)).getText().toString());
		type(pub, R.id.et_address, "Bordeaux");
		// Participants from 2 to 6, shown as 2~6 on the detail.
		type(pub, R.id.et_join_num_from, "2");
		type(pub, R.id.et_join_num_to, "6");
		type(pub, R.id.et_cost, "100");
		type(pub, R.id.et_content, "Come along");
		Activity done = publish(pub, "invite/publish");
		done.findViewById(R.id.btn_publish_new).performClick();
		assertEquals(PublishInvitationActivity.class.getName(), next(done).getComponent().getClassName());
		String shown = detailFromFeed("Tasting");
		assertTrue(shown, shown.contains("相约时间：" + when + "\n相约地点：Bordeaux\n参与人数：2~6\n人均费用：100"));
	}

	@Test
	public void auctionWithTwoPhotosReachesTheFeedAndItsDetail() throws Exception
	{
		Activity pub = publishScreen(R.id.post_select_auction);
		pick(pub, "a.jpg", "b.png");
		type(pub, R.id.post_auction_title, "Old Port");
		pub.findViewById(R.id.post_auction_end_time).performClick();
		// The end-time picker is its own activity; its result is handed back to pub by hand below.
		Intent in = next(pub);
		Activity times = open(in);
		((ViewGroup) times.findViewById(R.id.layout_tomorrow_pm)).getChildAt(2).performClick();
		shadowOf(pub).receiveResult(in, shadowOf(times).getResultCode(), shadowOf(times).getResultIntent());
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(String.format("%tF 18:00:00", c), ((TextView) pub.findViewById(R.id.post_end_time)).getText().toString());
		type(pub, R.id.post_auction_first_count, "100");
		type(pub, R.id.post_auction_add_count, "10");
		type(pub, R.id.post_auction_bottom_count, "300");
		// Turns on the option whose text the detail check at the end looks for.
		pub.findViewById(R.id.post_auction_tbutton).performClick();
		type(pub, R.id.post_auction_describe, "Vintage 1977");
		Activity done = publish(pub, "Auction/publish");
		done.findViewById(R.id.btn_show_list).performClick();
		assertEquals(AuctionListActivity.class.getName(), next(done).getComponent().getClassName());
		String shown = detailFromFeed("Old Port");
		assertTrue(shown, shown.contains("包邮"));
	}

	@Test
	public void photosComeFromGalleryOrCameraAndThePagerDeletesOne() throws Exception
	{
		Activity pub = open(new Intent(ctx(), PublishPostActivity.class));
		pick(pub, "a.jpg", "b.png");
		// Registers a camera so the capture intent resolves.
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "camera";
		camera.activityInfo.name = "Camera";
		shadowOf(ctx().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		// Media answers the media store's call, so the captured file's path comes back as its
		// address.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		// With two photos picked, img3 offers the choice dialog again.
		pub.findViewById(R.id.item_timeline_img3).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.choose_by_camera).performClick();
		Intent shot = next(pub);
		// Writes a real image at the address the camera intent asked for as its output.
		File taken = write(new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		// The camera answers with no data; the app reads the file it named itself.
		shadowOf(pub).receiveResult(shot, Activity.RESULT_OK, null);
		pub.findViewById(R.id.item_timeline_img1).performClick();
		Intent in = next(pub);
		Activity pager = open(in);
		// The pager opens on the first of three photos.
		assertEquals("1/3", ((TextView) pager.findViewById(R.id.indicator)).getText().toString());
		pager.findViewById(R.id.iv_delete).performClick();
		shadowOf(pub).receiveResult(in, shadowOf(pager).getResultCode(), shadowOf(pager).getResultIntent());
		JSONArray left = ((PublishImageSelecter) pub.findViewById(R.id.post_pager_grid)).getSelectedPath();
		// Deleting the first photo leaves b.png and then the camera file, in that order.
		assertEquals(photo("b.png").getPath() + "," + taken.getPath(), left.getString(0) + "," + left.getString(1));
		assertEquals(2, left.length());
	}

	@Test
	public void aMissingFieldShowsItsMessageAndSendsNothing() throws Exception
	{
		server.getStore().addCategory("红酒");
		launch(new Intent(ctx(), SplashActivity.class));
		// Categories must be loaded, so the category grid has a first cell to tap.
		until(() -> App.getSuite().getCategories() != null);
		Activity pub = open(new Intent(ctx(), PublishPostActivity.class));
		((ViewGroup) ((ViewGroup) pub.findViewById(R.id.post_pager_classify)).getChildAt(0)).getChildAt(0).performClick();
		pub.findViewById(R.id.tv_publish).performClick();
		idleFor(100);
		// Not logged in, publishing goes to login before any field check, so no category toast
		// appears.
		assertEquals(LoginActivity.class.getName(), next(pub).getComponent().getClassName());
		assertFalse(ShadowToast.showedToast("请选择分类"));
		signUp("13800000001", "secret");
		pick(pub, "a.jpg");
		type(pub, R.id.et_title, "Lafite 1982");
		pub.findViewById(R.id.tv_publish).performClick();
		idleFor(100);
		// A title is given but no content.
		assertTrue(ShadowToast.showedToast("内容不能为空"));
		assertNull(next(pub));
		// Nothing was queued: no events, and no pending posts under the tag.
		assertTrue(events.isEmpty() && Publisher.getTree("posts/publish").getChildren().isEmpty());
	}

	@Test
	public void aPostQueuedOfflineIsCountedAndSentAfterARestart() throws Exception
	{
		server.getStore().addCategory("红酒");
		Activity pub = publishScreen(R.id.post_select_post);
		ConnectivityManager cm = (ConnectivityManager) ctx().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// No active network while publishing.
		shadowOf(cm).setActiveNetworkInfo(null);
		fillPost(pub, "a.jpg", "b.png");
		pub.findViewById(R.id.tv_publish).performClick();
		Activity done = open(next(pub));
		done.findViewById(R.id.btn_show_list).performClick();
		Activity list = open(next(done));
		// The list's progress bar counts one post waiting to go.
		assertTrue(texts(list.findViewById(R.id.psb)).startsWith("1 | 条内容正在发布…"));
		shadowOf(cm).setActiveNetworkInfo(online);
		// With the network back, a fresh launch sends the queued post.
		main = launch(new Intent(ctx(), SplashActivity.class));
		until(() -> Collections.frequency(events, "posts/publish") == 3);
		assertFalse(list.findViewById(R.id.psb).isShown());
		// Polls with idle steps until the list shows the post.
		until(() -> {
			idleFor(100);
			return texts(list.getWindow().getDecorView()).contains("Lafite 1982");
		});
		detailFromFeed("Lafite 1982");
	}

	@Test
	public void aRestartUploadsOnlyThePhotosWithoutAnId() throws Exception
	{
		launch(new Intent(ctx(), SplashActivity.class));
		signUp("13800000001", "secret");
		File a = photo("a.jpg");
		int[] id = new int[1];
		// Uploads the first photo alone, under client key k, to learn its id.
		new OldWineFile(App.getSuite().getIcc(), 1, a, "k")
		{
			@Override
			public void onSuccess(JSONObject data)
			{
				id[0] = data.getInt("pic_id");
			}
		}.upload(true);
		until(() -> id[0] > 0);
		// The queue as a process that ended after the first upload leaves it.
		JSONObject post = new JSONObject().put("cate_id", 1).put("title", "Lafite 1982").put("content", "A fine bottle")
				.put("pics", new JSONArray().put(a.getPath()).put(photo("b.png").getPath())).put("client_id", "k")
				.put("fileIds", new JSONObject().put(a.getPath(), id[0]));
		// Writes the queue where the app keeps it: a JSON object that maps each tag to its array
		// of pending posts.
		App.getSuite().getUserPreferences().edit()
				.putString("oldwine.post.publish.log", new JSONObject().put("posts/publish", new JSONArray().put(post)).toString()).commit();
		main = launch(new Intent(ctx(), SplashActivity.class));
		// Waits for two events of the tag after the restart.
		until(() -> Collections.frequency(events, "posts/publish") == 2);
		detailFromFeed("Lafite 1982");
		// The first photo keeps its stored id instead of being uploaded again.
		assertTrue(photos.get(0).endsWith("/files/" + id[0] + ".jpg"));
	}

	@Test
	public void aRefusedUploadDropsThePublishAlsoFromTheStoredQueue() throws Exception
	{
		server.getStore().addCategory("红酒");
		Activity pub = publishScreen(R.id.post_select_post);
		fillPost(pub, "a.jpg");
		// Banning ends the session, so the upload is answered 2013.
		int me = App.getSuite().getMyInfo().getInt("u_id");
		server.getStore().setBanned(me, true);
		server.getStore().setBanned(me, false);
		publish(pub, "posts/publish");
		// Both the in-memory queue and the stored log have lost the post.
		assertTrue(Publisher.getTree("posts/publish").getChildren().isEmpty());
		assertFalse(App.getSuite().getUserPreferences().getString("oldwine.post.publish.log", "").contains("Lafite"));
	}

	@Test
	public void aLogoutDuringTheUploadsKeepsThePostForTheNextLogin() throws Exception
	{
		server.getStore().addCategory("红酒");
		Activity pub = publishScreen(R.id.post_select_post);
		fillPost(pub, "a.jpg", "b.png");
		// The back-end takes the first upload only after the logout, so the second goes without a session.
		synchronized (server.getStore())
		{
			pub.findViewById(R.id.tv_publish).performClick();
			App.getSuite().logout();
		}
		until(() -> Collections.frequency(events, "posts/publish") == 2);
		// The post is kept in the preferences named after the account, for the next login.
		assertTrue(ctx().getSharedPreferences("13800000001", 0).getString("oldwine.post.publish.log", "").contains("Lafite 1982"));
	}

	@Test
	public void aPhotoGoneBeforeItsUploadHoldsNoLaterPostBack() throws Exception
	{
		server.getStore().addCategory("红酒");
		Activity pub = publishScreen(R.id.post_select_post);
		fillPost(pub, "gone.jpg");
		// The photo is deleted from the phone before the post is sent, so its upload cannot read it.
		new File(Environment.getExternalStorageDirectory(), "DCIM/gone.jpg").delete();
		pub.findViewById(R.id.tv_publish).performClick();
		// A second post, from the menu, goes out after the first one whose photo cannot be read.
		main.findViewById(R.id.bottom_post).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.post_select_post).performClick();
		Activity again = open(next(main));
		fillPost(again, "a.jpg");
		again.findViewById(R.id.tv_publish).performClick();
		// Each post's start, then the second one's answer.
		until(() -> Collections.frequency(events, "posts/publish") == 3);
	}

	@Test
	public void theTimeDialogStartsAtTheNextFullHourAlsoAtEleven() throws Exception
	{
		TimeZone zone = TimeZone.getDefault();
		// A zone where it is 23 o'clock now.
		int offset = (47 - ZonedDateTime.now(ZoneOffset.UTC).getHour()) % 24;
		// 47 = 23 + 24 keeps the difference positive, and offsets above 14 wrap to negative. For
		// example, at 05 UTC, 42 % 24 = 18 becomes −6, and 05 − 6 is 23 local time.
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset > 14 ? offset - 24 : offset)));
		try
		{
			Activity pub = open(new Intent(ctx(), PublishInvitationActivity.class));
			pub.findViewById(R.id.tv_time).performClick();
			// Accepts the dialog's starting time unchanged.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idleFor(100);
			Calendar tomorrow = Calendar.getInstance();
			tomorrow.add(Calendar.DAY_OF_MONTH, 1);
			// At 23:xx, the next full hour is 0:00 tomorrow.
			assertEquals(String.format("%tF 0:00", tomorrow), ((TextView) pub.findViewById(R.id.tv_time)).getText().toString());
		}
		finally
		{
			// Restores the default zone so later tests run in it.
			TimeZone.setDefault(zone);
		}
	}

	/** The device's media store as far as a camera request asks it: its file scan gives the file's own address back. */
	public static class Media extends ContentProvider
	{
		@Override
		public Bundle call(String method, String arg, Bundle extras)
		{
			// Answers every call with the file named by arg, as a file URI under EXTRA_STREAM.
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public boolean onCreate()
		{
			// The remaining methods do nothing; the camera flow needs only call.
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			return null;
		}

		public String getType(Uri uri)
		{
			return null;
		}

		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		public int delete(Uri uri, String selection, String[] selectionArgs)
		{
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			return 0;
		}
	}

	/** Opens a publish screen from the started app's menu, signed up. */
	private Activity publishScreen(int menuItem) throws Exception
	{
		main = launch(new Intent(ctx(), SplashActivity.class));
		signUp("13800000001", "secret");
		// Waits for the categories, so the post screen's category grid is filled.
		until(() -> App.getSuite().getCategories() != null);
		main.findViewById(R.id.bottom_post).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(menuItem).performClick();
		return open(next(main));
	}

	/** Fills the post screen: the photos, the first category, a title and a text. */
	private static void fillPost(Activity pub, String... photos) throws Exception
	{
		pick(pub, photos);
		((ViewGroup) ((ViewGroup) pub.findViewById(R.id.post_pager_classify)).getChildAt(0)).getChildAt(0).performClick();
		type(pub, R.id.et_title, "Lafite 1982");
		type(pub, R.id.et_content, "A fine bottle");
	}

	/** Taps publish, opens the finish screen and waits for the second PublishEvent of the tag (the answer, or a failure). */
	private Activity publish(Activity pub, String tag) throws Exception
	{
		pub.findViewById(R.id.tv_publish).performClick();
		Activity done = open(next(pub));
		until(() -> Collections.frequency(events, tag) == 2);
		return done;
	}

	/**
	 * Pulls the home feed until the title shows, taps that newest row and waits for its detail,
	 * which must show two photos; returns what it shows.
	 */
	private String detailFromFeed(String title) throws Exception
	{
		HomeFragment home = null;
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof HomeFragment)
				home = (HomeFragment) f;
		// Forces a feed refresh, so the new item shows.
		home.onRefresh(true);
		until(() -> texts(main.getWindow().getDecorView()).contains(title));
		ListView feed = (ListView) main.findViewById(R.id.lv_home);
		// The first row after the headers is the newest item.
		feed.performItemClick(null, feed.getHeaderViewsCount(), 0);
		Activity detail = open(next(main));
		until(() -> {
			idleFor(100);
			return texts(detail.getWindow().getDecorView()).contains(title);
		});
		// Tapping the second photo opens the preview, whose imgs extra lists every photo address.
		detail.findViewById(R.id.item_timeline_img2).performClick();
		photos = next(detail).getStringArrayListExtra("imgs");
		assertEquals(2, photos.size());
		return texts(detail.getWindow().getDecorView());
	}

	/** A small real JPEG or PNG file in the device's storage. */
	static File photo(String name) throws Exception
	{
		return write(new File(Environment.getExternalStorageDirectory(), "DCIM/" + name));
	}

	static File write(File f) throws Exception
	{
		f.getParentFile().mkdirs();
		// A 40 × 30 RGB image with a filled 20 × 10 rectangle, so the file decodes as a real
		// picture.
		BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		img.getGraphics().fillRect(5, 5, 20, 10);
		// PNG when the name ends in png, JPEG otherwise.
		ImageIO.write(img, f.getName().endsWith("png") ? "png" : "jpg", f);
		return f;
	}

	/** Puts the photos on the storage, picks them through the add cell and the selector, hands its result back. */
	static void pick(Activity a, String... names) throws Exception
	{
		for (String n : names)
			photo(n);
		a.findViewById(R.id.item_timeline_img1).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.choose_by_local).performClick();
		Intent in = next(a);
		Activity sel = open(in);
		// The selector's first content child: child 1 is the photo list, and child 0, clicked
		// below, ends the selection.
		ViewGroup root = (ViewGroup) ((ViewGroup) sel.findViewById(android.R.id.content)).getChildAt(0);
		ListView lv = (ListView) root.getChildAt(1);
		// Clicks each row whose item equals a name, going through the names in the order given.
		for (String n : names)
			for (int i = 0; i < lv.getCount(); i++)
				if (n.equals(lv.getItemAtPosition(i)))
					lv.performItemClick(lv, i, i);
		root.getChildAt(0).performClick();
		// Hands the selector's result code and intent back to a.
		shadowOf(a).receiveResult(in, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
	}
}
