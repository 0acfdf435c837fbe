/*
 * Covers the me tab. The profile is edited field by field in its host screen, then checked on the
 * main screen, on the server and in the IM account. The push switches are checked against the IM
 * client's static notification mode and the server's flags. Feedback is sent. Logout must clear
 * the session, the IM account and cached timeline data before a second user logs in. setting()
 * opens a settings sub-screen and builds whatever activity that row starts, and edit() fills in
 * the text dialog a profile row opens.
 */
package com.galleno.android.oldwine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import cn.jpush.im.android.api.JMessageClient;

import com.galleno.android.oldwine.activity.LoginActivity;
import com.galleno.android.oldwine.activity.MainActivity;
import com.galleno.android.oldwine.activity.MyHostActivity;
import com.galleno.android.oldwine.activity.SettingActivity;
import com.galleno.android.oldwine.activity.SettingPushActivity;
import com.galleno.android.oldwine.activity.fragment.MyFragment;
import com.galleno.android.oldwine.common.Helper;

import java.io.File;

import lib.common.model.communication.interfaces.CacheDataHook;
import lib.common.model.json.JSONArray;
import lib.common.model.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The me tab: editing one's profile, and the settings (push switches, feedback, logout). */
@RunWith(RobolectricTestRunner.class)
public class MyTabTest extends AppRun
{
	/** Opens a settings screen from the me tab of a freshly signed-up user. */
	private <T extends Activity> ActivityController<T> setting(ActivityController<MainActivity> mc, int row) throws Exception
	{
		mc.get().findViewById(R.id.bottom_my).performClick();
		idleFor(100);
		mc.get().findViewById(R.id.me_setting).performClick();
		SettingActivity settings = open(next(mc.get()));
		settings.findViewById(row).performClick();
		Intent intent = next(settings);
		@SuppressWarnings("unchecked")
		Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup();
	}

	private static void edit(View row, String text)
	{
		row.performClick();
		// The dialog's text field has id tv_text; the positive button confirms the value.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.tv_text)).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void editProfile() throws Exception
	{
		ActivityController<MainActivity> mc = launchMain();
		signUp("13800000021", "secret");
		until(() -> im() != null);
		mc.get().findViewById(R.id.bottom_my).performClick();
		idleFor(100);
		mc.get().findViewById(R.id.me_top).performClick();
		mc.pause();
		ActivityController<MyHostActivity> hc = Robolectric.buildActivity(MyHostActivity.class, next(mc.get())).setup();
		MyHostActivity host = hc.get();
		// The phone "123" is refused with a toast and never reaches the server.
		edit(host.findViewById(R.id.my_host_3), "123");
		untilToast("手机号码格式不正确!");
		edit(host.findViewById(R.id.my_host_2), "酒仙");
		edit(host.findViewById(R.id.my_host_9), "只喝老酒");
		host.findViewById(R.id.my_host_4).performClick();
		AlertDialog sex = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the sex dialog, confirmed with OK; the server then holds f.
		shadowOf(sex).clickOnItem(1);
		sex.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.findViewById(R.id.my_host_5).performClick();
		pickArea(host, 0, 0);
		// The avatar: the gallery's crop screen writes the square picture where the app asked.
		host.findViewById(R.id.my_host_1).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.choose_by_local).performClick();
		Intent crop = next(host);
		// The crop intent names its output file. The test writes a JPEG there itself, then returns
		// OK.
		File cropped = jpeg(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(host).receiveResult(crop, Activity.RESULT_OK, new Intent());
		// An invalid phone number clears its label and is not sent.
		assertEquals("个人资料 | 返回 | 头像 | 昵称 | 酒仙 | 手机号码 | 性别 | 女 | 地区 | 北京市 北京市 | 生日 | 真实姓名 | 收货地址 | 个人签名 | 只喝老酒 |",
				texts(host.getWindow().getDecorView()));
		mc.resume();
		hc.pause().stop().destroy();
		assertTrue(texts(mc.get().findViewById(R.id.main_fragment)).contains("酒仙 | 老酒号：100001"));
		// The avatar upload lands after the screen closes, so the face field is polled.
		until(() -> !App.getSuite().getMyInfo().getString("face").isEmpty());
		JSONObject p = serverProfile();
		// The phone is still the signed-up number, since "123" was never sent.
		assertEquals("酒仙 13800000021 f 110000 110100 只喝老酒", p.getString("nick") + " " + p.getString("phone") + " " + p.getString("gender")
				+ " " + p.getString("province_id") + " " + p.getString("city_id") + " " + p.getString("description"));
		until(() -> cropped.equals(im().getAvatarFile()) && "酒仙".equals(im().getNickname()));
	}

	@Test
	public void pushSettings() throws Exception
	{
		ActivityController<MainActivity> mc = launchMain();
		signUp("13800000022", "secret");
		ActivityController<SettingPushActivity> pc = setting(mc, R.id.setting_push);
		View all = pc.get().findViewById(R.id.newmsg_all), master = pc.get().findViewById(R.id.push_on);
		// Turning the master switch off hides the per-kind switches and sets notificationMode to
		// 0.
		master.performClick();
		assertFalse(all.isShown());
		assertEquals(0, (int) ReflectionHelpers.getStaticField(JMessageClient.class, "notificationMode"));
		// All back on the master switch, then comments alone: chats stay silent.
		master.performClick();
		pc.get().findViewById(R.id.push_comment).performClick();
		assertTrue(all.isShown());
		assertEquals(0, (int) ReflectionHelpers.getStaticField(JMessageClient.class, "notificationMode"));
		pc.pause().stop().destroy();
		// The flags are polled on the server after the screen is destroyed: comments end at 1,
		// while chat and notice read 2.
		until(() -> serverProfile().getInt("allow_push_comment") == 1);
		JSONObject p = serverProfile();
		assertEquals(2, p.getInt("allow_push_chat"));
		assertEquals(2, p.getInt("allow_push_notice"));
	}

	@Test
	public void feedback() throws Exception
	{
		ActivityController<MainActivity> mc = launchMain();
		signUp("13800000023", "secret");
		Activity advice = setting(mc, R.id.setting_advice).get();
		advice.findViewById(R.id.tv_post).performClick();
		// An empty submission is caught on the screen at once, so no wait is needed.
		assertEquals("提交建议不能为空", ShadowToast.getTextOfLatestToast());
		type(advice, R.id.et_advice, "多些拍卖");
		advice.findViewById(R.id.tv_post).performClick();
		untilToast("感谢您的意见。");
		// After a successful submission the input is emptied.
		assertEquals("", texts(advice.findViewById(R.id.et_advice)));
	}

	@Test
	public void logOut() throws Exception
	{
		ActivityController<MainActivity> mc = launchMain();
		// The first account is signed in as id 1. The second exists only on the server, as id 2,
		// for the login after logout.
		signUp("13800000024", "first");
		register("13800000025", "second");
		until(() -> im() != null);
		// The cache entry is saved under the key the app computes for this request, so the
		// logout's clearing can be checked.
		String timeline = Helper.getCacheDataKey("user/timeline", new JSONObject().put("page_limit", 20));
		App.getDao().getCacheDataManager().saveCache(timeline, new JSONArray("[{\"t_id\":1}]"));
		mc.get().findViewById(R.id.bottom_my).performClick();
		idleFor(100);
		mc.get().findViewById(R.id.me_setting).performClick();
		Intent toSettings = next(mc.get());
		SettingActivity settings = open(toSettings);
		settings.findViewById(R.id.setting_logout).performClick();
		// Logout finishes the settings screen at once. Its result code is passed to the main
		// screen by hand, with no data.
		assertTrue(settings.isFinishing());
		shadowOf(mc.get()).receiveResult(toSettings, shadowOf(settings).getResultCode(), null);
		idleFor(100);
		assertFalse(App.getSuite().isLogined());
		assertNull(App.getSuite().getMyInfo());
		assertNull(im());
		// The TbCacheData table is polled until no user/timeline key remains.
		until(() -> DatabaseUtils.queryNumEntries(App.getDao().getReadableDatabase(), "TbCacheData", "KEY like 'user/timeline%'") == 0);
		// The cache manager must then report the entry missing through onNoData; the one-element
		// array lets the anonymous hook set the flag.
		final boolean[] none = new boolean[1];
		App.getDao().getCacheDataManager().getData(timeline, new CacheDataHook()
		{
			public Object deserializeData(String data)
			{
				return data;
			}

			public void onDataLoaded(boolean inMemory, Object data)
			{
			}

			public void onNoData()
			{
				none[0] = true;
			}
		});
		assertTrue(none[0]);
		// The main screen starts afresh on the home tab, its me tab gone; the second user logs in from there.
		MainActivity main = mc.get();
		assertTrue(texts(main.findViewById(R.id.main_fragment)).contains("最新"));
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			assertFalse(f instanceof MyFragment);
		main.findViewById(R.id.bottom_my).performClick();
		LoginActivity login = open(next(main));
		mc.pause();
		type(login, R.id.et_user, "13800000025");
		type(login, R.id.et_pwd, "second");
		login.findViewById(R.id.btn_login).performClick();
		until(login::isFinishing);
		until(() -> App.getSuite().getMyInfo() != null);
		mc.resume();
		main.findViewById(R.id.bottom_my).performClick();
		idleFor(100);
		// The second user, id 2, now shows on the me tab.
		assertTrue(texts(main.findViewById(R.id.main_fragment)).contains("用户100002 | 老酒号：100002"));
		until(() -> im() != null && "用户100002".equals(im().getNickname()));
		assertEquals("ow2", im().getUserName());
	}
}
