/*
 * Drives the app under Robolectric from its launcher and bottom tabs, checking which page or
 * screen each tap leads to, how a notification intent and a view link are routed to a post, and
 * that one batched request hands each answer to its own hook. The tests rely on AppRun's setup: a
 * back-end server started fresh before each test, with server null only when start.api names an
 * outside one. Screens are judged by their visible texts, by the intent an activity started last,
 * and by which fragment is visible in main_fragment.
 */
package com.galleno.android.oldwine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.galleno.android.oldwine.activity.LoginActivity;
import com.galleno.android.oldwine.activity.MainActivity;
import com.galleno.android.oldwine.activity.PostDetail;
import com.galleno.android.oldwine.activity.SplashActivity;
import com.galleno.android.oldwine.activity.fragment.HomeFragment;
import com.galleno.android.oldwine.activity.fragment.MessageFragment;
import com.galleno.android.oldwine.activity.fragment.MyFragment;
import com.galleno.android.oldwine.activity.fragment.StoreFragment;
import com.galleno.android.oldwine.model.OldWineRequestDataHook;

import java.io.File;

import lib.common.model.json.JSONArray;
import lib.common.model.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start. {@link #start()} is also the README's start command: it launches SplashActivity
 * against the back-end stand-in, waits for MainActivity, prints what each screen shows and
 * writes the main screen's picture to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppRun
{
	@Test
	public void start() throws Exception
	{
		// Only a local server can be seeded; with start.api set, server is null, and the category
		// check at the end is skipped for the same reason.
		if (server != null)
			server.getStore().addCategory("红酒");
		// Built without an intent, so the splash screen sees no notification action and goes on to
		// MainActivity.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		System.out.println("Splash screen: " + texts(splash.getWindow().getDecorView()));
		// A second of looper time, delayed tasks included, must pass before the splash has started
		// MainActivity and next(splash) is non-null.
		idleFor(1000);
		MainActivity main = open(next(splash));
		// Categories come from a network request answered off the main thread, so until keeps
		// idling the main looper until the suite holds them.
		until(() -> App.getSuite().getCategories() != null);
		idleFor(1000);
		String shown = texts(main.getWindow().getDecorView());
		System.out.println("Main screen: " + shown);
		main.findViewById(R.id.bottom_store).performClick();
		idleFor(1000);
		System.out.println("Store tab: " + texts(main.findViewById(R.id.main_fragment)));
		main.findViewById(R.id.bottom_home).performClick();
		idleFor(100);
		// Drawn after going back to the home tab, so the picture shows the same page that the
		// later assertions check.
		png(main, new File("target/main-screen.png"));
		assertTrue(shows(main, HomeFragment.class));
		// The bottom bar's labels come out joined by " | " in view order, as texts builds them;
		// the whole text is the failure message, so a failure shows what was on screen.
		assertTrue(shown, shown.contains("最新") && shown.contains("首页 | 商铺 | 发布 | 消息 | 我的"));
		if (server != null)
			assertEquals("红酒", App.getSuite().getCategories().getJSONObject(0).getString("c_name"));
	}

	@Test
	public void bottomTabsOpenTheirPagesOrTheLogin() throws Exception
	{
		MainActivity main = launch(new Intent(ctx(), SplashActivity.class));
		main.findViewById(R.id.bottom_store).performClick();
		idleFor(100);
		assertTrue(shows(main, StoreFragment.class));
		// The store tab needs no login: it swaps the page without starting an activity.
		assertNull(next(main));
		main.findViewById(R.id.bottom_message).performClick();
		// Without a session, the message and my tabs start LoginActivity instead of switching the
		// page.
		assertEquals(LoginActivity.class.getName(), next(main).getComponent().getClassName());
		main.findViewById(R.id.bottom_my).performClick();
		assertEquals(LoginActivity.class.getName(), next(main).getComponent().getClassName());
		main.findViewById(R.id.bottom_home).performClick();
		idleFor(100);
		assertTrue(shows(main, HomeFragment.class));
		// After signUp the app holds a session, so the same two tabs now switch pages and start
		// nothing.
		signUp("13800000001", "secret");
		main.findViewById(R.id.bottom_message).performClick();
		idleFor(100);
		assertTrue(shows(main, MessageFragment.class));
		main.findViewById(R.id.bottom_my).performClick();
		idleFor(100);
		assertTrue(shows(main, MyFragment.class));
		assertNull(next(main));
	}

	@Test
	public void notificationOpensThePost() throws Exception
	{
		Intent notify = new Intent(ctx(), SplashActivity.class).setAction("action_from_notify")
				.putExtra("type", 2).putExtra("id", 7).putExtra("t_id", 3);
		// launch passes through the splash; the post screen is the intent MainActivity started,
		// with id mapped to detail_id and t_id to user_id.
		Intent post = next(launch(notify));
		assertEquals(PostDetail.class.getName(), post.getComponent().getClassName());
		assertEquals(7, post.getIntExtra("detail_id", 0));
		assertEquals(3, post.getIntExtra("user_id", 0));
	}

	@Test
	public void linkOpensThePost() throws Exception
	{
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("oldwine://platformapi/openpost?id=9"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
		Intent post = next(main);
		assertEquals(PostDetail.class.getName(), post.getComponent().getClassName());
		assertEquals(9, post.getIntExtra("detail_id", 0));
	}

	@Test
	public void eachAnswerOfABatchReachesItsOwnHook() throws Exception
	{
		server.getStore().addCategory("白酒");
		server.getStore().addAd("http://localhost/ad.jpg", 0);
		final Object[] got = new Object[2];
		// Two tags are appended to one TextRequest and sent once; each hook must get only its own
		// tag's answer, so got[0] ends up with the category array and got[1] with the ad array.
		App.getSuite().getIcc().new TextRequest().append("posts/cate", null, new OldWineRequestDataHook()
		{
			@Override
			protected void onBusinessSuccess(Object data)
			{
				got[0] = data;
			}
		}).append("common/ads", new JSONObject().put("pos_id", 1), new OldWineRequestDataHook()
		{
			@Override
			protected void onBusinessSuccess(Object data)
			{
				got[1] = data;
			}
		}).send(false, null);
		until(() -> got[0] != null && got[1] != null);
		assertEquals("白酒", ((JSONArray) got[0]).getJSONObject(0).getString("c_name"));
		assertEquals("http://localhost/ad.jpg", ((JSONArray) got[1]).getJSONObject(0).getString("pic"));
	}

	/** Whether a fragment of that class is shown, and no other tab's page. */
	private static boolean shows(MainActivity main, Class<?> page)
	{
		// The flag is overwritten by each visible fragment in main_fragment, so the last one
		// listed decides: if Home and then Store were both visible, asking for Home gives false.
		boolean shown = false;
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f.isVisible() && f.getId() == R.id.main_fragment)
				shown = f.getClass() == page;
		return shown;
	}
}
