package com.galleno.android.oldwine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galleno.android.oldwine.activity.MainActivity;
import com.galleno.android.oldwine.activity.SplashActivity;
import com.galleno.android.oldwine.common.Helper;
import com.galleno.android.oldwine.common.JPushIMManager;
import com.galleno.android.oldwine.model.OldWineRequestDataHook;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import backend.BackendServer;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.model.UserInfo;
import lib.common.model.json.JSONArray;
import lib.common.model.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app in Robolectric against a fresh back-end stand-in on this machine (or the one the
 * system property oldwine.api names), with its own IM store.
 */
public abstract class AppRun
{
	protected BackendServer server;

	@Before
	public void startServer() throws Exception
	{
		if (System.getProperty("start.api") == null)
		{
			server = new BackendServer(0);
			server.start();
			System.setProperty("oldwine.api", "http://localhost:" + server.getPort() + "/");
		}
		else
			System.setProperty("oldwine.api", System.getProperty("start.api"));
		System.setProperty("jmessage.store", File.createTempFile("jmessage", ".json").getPath());
	}

	@After
	public void stopServer()
	{
		if (server != null)
			server.stop();
	}

	/** Runs the main looper until the condition holds (background work included), or fails after 20 s. */
	public static void until(Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	/** Lets the main looper run for the given time, delayed tasks included. */
	public static void idleFor(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
	}

	/** Starts the app from its launcher: SplashActivity, then the MainActivity it opens. */
	public static MainActivity launch(Intent splashIntent)
	{
		Activity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
		idleFor(1000);
		return Robolectric.buildActivity(MainActivity.class, next(splash)).setup().get();
	}

	/** The intent the activity started last, null when none. */
	public static Intent next(Activity a)
	{
		return shadowOf(a).getNextStartedActivity();
	}

	/** Opens the activity the intent names, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent) throws Exception
	{
		Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** Types into and reads the views of a screen. */
	public static void type(Activity a, int id, String text)
	{
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The texts a user sees on the screen, in view order. */
	public static String texts(View v)
	{
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString().trim();
	}

	private static void collect(View v, StringBuilder sb)
	{
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append(" | ");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}

	/** Draws the activity's window into a PNG file. */
	public static void png(Activity a, File file) throws Exception
	{
		View root = a.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/**
	 * Registers the phone through the app's own requests (user/sms, user/register) and logs the
	 * app in with the session, as Register does; waits for the profile.
	 */
	public void signUp(final String phone, String password) throws Exception
	{
		final String[] sid = new String[1];
		App.getSuite().getIcc().new TextRequest()
				.append("user/sms", new JSONObject().put("username", phone).put("type", 1), null).send(false, null);
		until(() -> server.getStore().smsCode(phone, 1) != null);
		App.getSuite().getIcc().new TextRequest().append("user/register", new JSONObject().put("type", 1).put("username", phone)
				.put("password", Helper.encryptPassword(password)).put("sms", server.getStore().smsCode(phone, 1)),
				new OldWineRequestDataHook()
				{
					@Override
					protected void onBusinessSuccess(Object data)
					{
						sid[0] = ((JSONObject) data).getString("session_id");
					}
				}).send(false, null);
		until(() -> sid[0] != null);
		App.getSuite().onClickLoginButton(phone);
		App.getSuite().onSuccessLogin(sid[0]);
		until(() -> App.getSuite().getMyInfo() != null);
	}

	public static android.content.Context ctx()
	{
		return RuntimeEnvironment.getApplication();
	}

	/** As launch, but gives MainActivity's controller, to pause and resume it as other screens open over it and close. */
	public static ActivityController<MainActivity> launchMain()
	{
		Activity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(ctx(), SplashActivity.class)).setup().get();
		idleFor(1000);
		return Robolectric.buildActivity(MainActivity.class, next(splash)).setup();
	}

	/** Registers the phone through the app's own requests (user/sms, user/register) without logging the app in. */
	public void register(String phone, String password) throws Exception
	{
		App.getSuite().getIcc().new TextRequest()
				.append("user/sms", new JSONObject().put("username", phone).put("type", 1), null).send(false, null);
		until(() -> server.getStore().smsCode(phone, 1) != null);
		App.getSuite().getIcc().new TextRequest().append("user/register", new JSONObject().put("type", 1).put("username", phone)
				.put("password", Helper.encryptPassword(password)).put("sms", server.getStore().smsCode(phone, 1)), null).send(false, null);
		until(() -> server.getStore().smsCode(phone, 1) == null);
	}

	/** The session user's profile as the back-end now has it (user/profile). */
	public static JSONObject serverProfile() throws Exception
	{
		final JSONObject[] got = new JSONObject[1];
		App.getSuite().getIcc().new TextRequest().append("user/profile", null, new OldWineRequestDataHook()
		{
			@Override
			protected void onBusinessSuccess(Object data)
			{
				got[0] = (JSONObject) data;
			}
		}).send(false, null);
		until(() -> got[0] != null);
		return got[0];
	}

	/** The IM account the app is logged in to, null when none. */
	public static UserInfo im()
	{
		return JMessageClient.getMyInfo();
	}

	/** Writes a small JPEG picture to the file, as a camera or the crop screen would. */
	public static File jpeg(File file) throws Exception
	{
		file.getParentFile().mkdirs();
		Bitmap bmp = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xff993333);
		FileOutputStream out = new FileOutputStream(file);
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	/** The IM login and the app's IM account manager are static: each test starts without the previous test's. */
	@Before
	public void forgetIm()
	{
		JMessageClient.logout();
		ReflectionHelpers.setStaticField(JPushIMManager.class, "instance", null);
	}

	/** Runs the main looper until the toast shown last has this text. */
	public static void untilToast(String text) throws Exception
	{
		until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Invite publish data as the app's Publisher sends it. */
	public static JSONObject invite(String title, long dateTime, int max)
	{
		return new JSONObject().put("title", title).put("content", "一起喝").put("date_time", dateTime).put("address", "上海")
				.put("min_num", 1).put("max_num", max).put("cost", "200");
	}

	/** Auction publish data as the app's Publisher sends it. */
	public static JSONObject auction(String title, long endTime)
	{
		return new JSONObject().put("title", title).put("content", "珍藏").put("min_price", 0).put("add_price", 10)
				.put("start_price", 100).put("end_time", endTime).put("free_shipping", 1);
	}

	/** Publishes as the logged-in user with the request the app's Publisher sends (no pictures). */
	public static JSONObject publish(String tag, JSONObject data) throws Exception
	{
		return send(tag, data.put("pics", new JSONArray()).put("client_id", java.util.UUID.randomUUID().toString()));
	}

	/** Sends one request as the logged-in user and waits for its answer. */
	@SuppressWarnings("unchecked")
	public static <T> T send(String tag, JSONObject data) throws Exception
	{
		final Object[] got = new Object[1];
		App.getSuite().getIcc().new TextRequest().append(tag, data, new OldWineRequestDataHook()
		{
			@Override
			protected void onBusinessSuccess(Object d)
			{
				got[0] = d;
			}
		}).send(false, null);
		until(() -> got[0] != null);
		return (T) got[0];
	}

	public static String picture() throws Exception
	{
		File pic = File.createTempFile("pic", ".jpg");
		java.nio.file.Files.write(pic.toPath(), jpeg());
		return pic.getPath();
	}

	public static byte[] jpeg() throws Exception
	{
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/** Waits until the condition holds, letting the main looper's clock run (delayed view changes included). */
	public static void seen(Callable<Boolean> condition) throws Exception
	{
		until(() -> {
			idleFor(50);
			return condition.call();
		});
	}

	/** Picks the province and the city at these rows on the screens the host opened, and hands their result back. */
	public static void pickArea(Activity host, int province, int city) throws Exception
	{
		Intent toProvince = next(host);
		Activity p = open(toProvince);
		shadowOf((ListView) p.findViewById(R.id.lv)).performItemClick(province);
		Intent toCity = next(p);
		Activity c = open(toCity);
		shadowOf((ListView) c.findViewById(R.id.lv)).performItemClick(city);
		shadowOf(p).receiveResult(toCity, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		shadowOf(host).receiveResult(toProvince, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
	}
}
