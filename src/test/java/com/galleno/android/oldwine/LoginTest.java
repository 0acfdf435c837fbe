/*
 * Drives the login, sign-up, profile-guide and password-reset screens under Robolectric against
 * the back-end reached through `server`, and checks toasts, activity results and the server's
 * stored records. Each test starts from the main screen or from an activity opened directly. It
 * clicks and types into real views by id, and passes results between screens by hand with
 * receiveResult, since Robolectric delivers none on its own. Waits poll for states the app reaches
 * asynchronously: login, IM account, uploads.
 */
package com.galleno.android.oldwine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galleno.android.oldwine.activity.FindPassword;
import com.galleno.android.oldwine.activity.LoginActivity;
import com.galleno.android.oldwine.activity.MainActivity;
import com.galleno.android.oldwine.activity.Register;
import com.galleno.android.oldwine.activity.RegisterGuide;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import lib.common.model.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Login, registration, the profile set-up after it, and the password reset. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppRun
{
	@Test
	public void logIn() throws Exception
	{
		// The account is created on the server before the app starts. As the first user in this
		// test's store it gets id 1, and the nickname 用户100001 and IM name ow1 checked below are
		// built from that id.
		register("13800000011", "secret");
		ActivityController<MainActivity> mc = launchMain();
		mc.get().findViewById(R.id.bottom_my).performClick();
		LoginActivity login = open(next(mc.get()));
		// The main screen is paused while login is in front and resumed only after login has
		// finished, so its return refreshes the me tab.
		mc.pause();
		type(login, R.id.et_user, "13800000011");
		type(login, R.id.et_pwd, "wrong");
		login.findViewById(R.id.btn_login).performClick();
		untilToast("用户名或者密码错误");
		// A wrong password must leave the user logged out and the login screen still open.
		assertFalse(App.getSuite().isLogined() || login.isFinishing());
		type(login, R.id.et_pwd, "secret");
		login.findViewById(R.id.btn_login).performClick();
		// Login finishes with RESULT_OK at once, but the profile and the IM account arrive later,
		// hence the separate wait.
		until(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		until(() -> im() != null && App.getSuite().getMyInfo() != null);
		mc.resume();
		mc.get().findViewById(R.id.bottom_my).performClick();
		idleFor(100);
		assertTrue(texts(mc.get().findViewById(R.id.main_fragment)).contains("用户100001 | 老酒号：100001"));
		// The IM nickname is set after the IM login, so it is polled rather than asserted at once;
		// the IM user name is "ow" followed by the server id.
		until(() -> "用户100001".equals(im().getNickname()));
		assertEquals("ow1", im().getUserName());
	}

	@Test
	public void register() throws Exception
	{
		ActivityController<MainActivity> mc = launchMain();
		mc.get().findViewById(R.id.bottom_my).performClick();
		LoginActivity login = open(next(mc.get()));
		login.findViewById(R.id.btn_reg).performClick();
		Intent toRegister = next(login);
		Register reg = open(toRegister);
		// The phone is checked when its field loses focus.
		type(reg, R.id.et_phone, "138000000120000000000");
		// Focusing the phone field first makes the next request a real loss of focus for it.
		reg.findViewById(R.id.et_phone).requestFocus();
		reg.findViewById(R.id.et_pwd).requestFocus();
		untilToast("手机号码格式错误");
		type(reg, R.id.et_phone, "13800000012");
		reg.findViewById(R.id.tv_get_captcha).performClick();
		// Requesting the captcha shows a dialog, and the request is done once that dialog is no
		// longer showing.
		until(() -> !ShadowDialog.getLatestDialog().isShowing());
		idleFor(3000);
		// texts() joins the text of the views with " |", so that is stripped to compare the bare
		// countdown label.
		assertEquals("60秒", texts(reg.findViewById(R.id.tv_get_captcha)).replace(" |", ""));
		type(reg, R.id.et_pwd, "secret");
		// A made-up captcha is refused and leaves the user logged out. The real code is read back
		// from the store with second argument 1, while the reset test reads with 2.
		type(reg, R.id.et_captcha, "000000");
		reg.findViewById(R.id.btn_reg).performClick();
		untilToast("验证码验证失败");
		assertFalse(App.getSuite().isLogined());
		type(reg, R.id.et_captcha, server.getStore().smsCode("13800000012", 1));
		reg.findViewById(R.id.btn_reg).performClick();
		until(() -> App.getSuite().isLogined());
		idleFor(100);
		// A successful sign-up leads on to the profile guide rather than closing at once.
		Intent toGuide = next(reg);
		assertEquals(RegisterGuide.class.getName(), toGuide.getComponent().getClassName());
		// The guide, once saved, answers 102; Register passes 104 on to the login screen.
		shadowOf(reg).receiveResult(toGuide, 102, new Intent());
		// Register's own result, set in reaction to the guide's 102, is forwarded to the login
		// screen as the chained result would be.
		shadowOf(login).receiveResult(toRegister, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
		assertTrue(reg.isFinishing() && login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// The new phone is the store's user 1.
		assertTrue(server.getStore().describeUsers().startsWith("u_id 1 phone 13800000012 "));
	}

	@Test
	public void setUpProfile() throws Exception
	{
		ActivityController<MainActivity> mc = launchMain();
		// Signing up while the main screen runs lets it pick up the session; waiting for im()
		// makes sure the IM account exists before the guide saves to it.
		signUp("13800000013", "secret");
		until(() -> im() != null);
		mc.pause();
		RegisterGuide guide = open(new Intent(ctx(), RegisterGuide.class));
		guide.findViewById(R.id.btn_save).performClick();
		// A save with an empty nickname is refused with a toast.
		untilToast("昵称不能为空");
		type(guide, R.id.et_nickname, "老张");
		guide.findViewById(R.id.rb_male).performClick();
		guide.findViewById(R.id.tv_select_area).performClick();
		pickArea(guide, 2, 1);
		assertEquals("河北省 唐山市", texts(guide.findViewById(R.id.tv_select_area)).replace(" |", ""));
		// The avatar from the gallery: the image selector lists the pictures on the device.
		File picture = jpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/wine.jpg"));
		guide.findViewById(R.id.iv_head).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.choose_by_local).performClick();
		Intent toSelector = next(guide);
		Activity selector = open(toSelector);
		assertEquals("wine.jpg", texts(selector.getWindow().getDecorView()).replace(" |", ""));
		// The selector's list is the first child of the first child of its content view. Clicking
		// row 0 sets the selector's result, which is handed back to the guide.
		ViewGroup root = (ViewGroup) ((ViewGroup) selector.findViewById(android.R.id.content)).getChildAt(0);
		shadowOf((ListView) root.getChildAt(0)).performItemClick(0);
		shadowOf(guide).receiveResult(toSelector, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
		guide.findViewById(R.id.btn_save).performClick();
		until(guide::isFinishing);
		untilToast("注册完成");
		// The guide finishes with 102, the code the register test feeds to Register.
		assertEquals(102, shadowOf(guide).getResultCode());
		assertEquals("老张", App.getSuite().getMyInfo().getString("nick"));
		// The upload is asynchronous, so the IM avatar file and the server's face URL are polled
		// separately.
		until(() -> picture.equals(im().getAvatarFile()));
		until(() -> !serverProfile().getString("face").isEmpty());
		JSONObject p = serverProfile();
		assertEquals("老张 m 130000 130200", p.getString("nick") + " " + p.getString("gender") + " " + p.getString("province_id") + " "
				+ p.getString("city_id"));
		// The stored face URL is fetched and must be served as a JPEG.
		HttpURLConnection face = (HttpURLConnection) new URL(p.getString("face")).openConnection();
		assertEquals("image/jpeg", face.getContentType());
		// Back on the main screen, the me tab and the IM account show the new nickname.
		mc.resume();
		mc.get().findViewById(R.id.bottom_my).performClick();
		idleFor(100);
		assertTrue(texts(mc.get().findViewById(R.id.main_fragment)).contains("老张"));
		until(() -> "老张".equals(im().getNickname()));
	}

	@Test
	public void aRefusedProfileKeepsTheGuideOpen() throws Exception
	{
		signUp("13800000015", "secret");
		RegisterGuide guide = open(new Intent(ctx(), RegisterGuide.class));
		type(guide, R.id.et_nickname, "老张");
		guide.findViewById(R.id.rb_male).performClick();
		guide.findViewById(R.id.tv_select_area).performClick();
		pickArea(guide, 2, 1);
		// The session has ended meanwhile (a ban ends it), so user/set is refused.
		int me = App.getSuite().getMyInfo().getInt("u_id");
		server.getStore().setBanned(me, true);
		// Unbanning straight away keeps the account usable; only the session held by the app stays
		// void.
		server.getStore().setBanned(me, false);
		guide.findViewById(R.id.btn_save).performClick();
		untilToast("请重新登陆");
		idleFor(500);
		// After the refusal toast the guide stays open and keeps the typed nickname, so the user
		// can try again.
		assertFalse(guide.isFinishing());
		assertEquals("老张", texts(guide.findViewById(R.id.et_nickname)).replace(" |", ""));
	}

	@Test
	public void resetPassword() throws Exception
	{
		register("13800000014", "old");
		ActivityController<MainActivity> mc = launchMain();
		mc.get().findViewById(R.id.bottom_my).performClick();
		LoginActivity login = open(next(mc.get()));
		login.findViewById(R.id.tv_forget_pwd).performClick();
		FindPassword reset = open(next(login));
		type(reset, R.id.findpsw_phone, "13800000014");
		reset.findViewById(R.id.tv_get_captcha).performClick();
		// The captcha is sent asynchronously; the code shows up in the store under second argument
		// 2 once it is sent.
		until(() -> server.getStore().smsCode("13800000014", 2) != null);
		type(reset, R.id.findpsw_captcha, server.getStore().smsCode("13800000014", 2));
		type(reset, R.id.findpsw_new_pwd, "new");
		type(reset, R.id.findpsw_re_pwd, "neu");
		reset.findViewById(R.id.btn_findpsw_modify).performClick();
		// Mismatched passwords are caught on the screen itself, so the toast is there without a
		// wait.
		assertEquals("两次密码输入不一致，请重新输入", ShadowToast.getTextOfLatestToast());
		type(reset, R.id.findpsw_re_pwd, "new");
		reset.findViewById(R.id.btn_findpsw_modify).performClick();
		// A successful reset finishes the reset screen and leaves the user logged out. The login
		// screen, still open underneath, then takes the new password.
		until(reset::isFinishing);
		untilToast("修改成功");
		assertFalse(App.getSuite().isLogined());
		type(login, R.id.et_user, "13800000014");
		type(login, R.id.et_pwd, "new");
		login.findViewById(R.id.btn_login).performClick();
		until(login::isFinishing);
		assertTrue(App.getSuite().isLogined());
	}
}
