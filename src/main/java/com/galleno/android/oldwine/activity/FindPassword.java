/*
 * Password reset screen driven by one click handler for the code link and the submit button.
 * Asking for a code sends user/sms with type 2, and three seconds later it starts a 60-second
 * countdown on the link if isRight is true. The error hook sets isRight false for codes 2047 and
 * 2048, so the countdown depends on that reply arriving within the delay. Submitting checks that
 * the two new passwords match and that every field is filled, then sends user/change_password with
 * the encrypted password and the SMS code.
 */
package com.galleno.android.oldwine.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.common.Helper;
import com.galleno.android.oldwine.interfaces.BusinessErrorListener;
import com.galleno.android.oldwine.model.OldWineRequestDataHook;
import com.galleno.android.oldwine.model.RequestListenDialog;

import lib.common.model.json.JSONObject;

public class FindPassword extends BaseActivity implements View.OnClickListener {
	/**
	 * Set true at creation and on a successful code request, and false on error 2047 or 2048; a
	 * false value stays until a later success.
	 */
	private boolean isRight;
	private TextView tvCaptcha;
	private Button btnModify;

	private EditText etPhone;
	private EditText etNewPwd;
	private EditText etRePwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_findpsw);
		isRight = true;
		tvCaptcha = (TextView) findViewById(R.id.tv_get_captcha);
		tvCaptcha.setOnClickListener(this);

		btnModify = (Button) findViewById(R.id.btn_findpsw_modify);
		btnModify.setOnClickListener(this);

		etPhone = (EditText) findViewById(R.id.findpsw_phone);
		etNewPwd = (EditText) findViewById(R.id.findpsw_new_pwd);
		etRePwd = (EditText) findViewById(R.id.findpsw_re_pwd);
	}

	@Override
	public void onClick(View v) {
		String phone, pwd;
		switch (v.getId()) {
		case R.id.tv_get_captcha:
			phone = Helper.emptyCheck(etPhone, "手机号");
			if (phone != null) {
				// 获取验证码
				App.getSuite()
						.getIcc()
						.new TextRequest()
						.append("user/sms",
								new JSONObject().put("username", phone).put(
										"type", 2),

								new OldWineRequestDataHook() {
									@Override
									protected void onBusinessSuccess(
											Object data) {
										isRight = true;
									}
								}.setBusinessErrorListener(new BusinessErrorListener() {

									@Override
									public void onBusinessError(int code,
											String msg) {
										switch (code) {
										case 2047:
											isRight = false;
											etPhone.requestFocus();
											break;

										case 2048:
											isRight = false;
											break;
										}
									}
								})).send(false, new RequestListenDialog(this,
								"获取中"));

				// 请求发出后延时判断是否开始倒计时
				App.getSuite().getMainHandler()
						.postDelayed(new Runnable() {
							public void run() {
								if (isRight) {
									// The count is held in a one-element array so the inner
									// Runnable can change a captured value. Each tick shows the
									// value and then decrements it, so the link reads 60 down to 1
									// over sixty seconds, and the sixty-first tick restores its
									// text, colour and click listener.
									final int[] count = { 60 };
									tvCaptcha.setTextColor(0xff999999);
									// With no listener, taps during the countdown send no further
									// code request.
									tvCaptcha.setOnClickListener(null);
									Runnable r = new Runnable() {
										@Override
										public void run() {
											if (count[0] > 0) {
												tvCaptcha
														.setText(String
																.format("%s秒",
																		count[0]--));
												tvCaptcha.postDelayed(this,
														1000);
											} else {
												tvCaptcha.setText("获取验证码");
												tvCaptcha
														.setTextColor(0xff4285f4);
												tvCaptcha
														.setOnClickListener(FindPassword.this);
											}

										}
									};
									tvCaptcha.post(r);

								}
							}
						}, 3000);

			}
			break;
		case R.id.btn_findpsw_modify:
			// Matching is checked first; two empty fields count as equal and are then stopped by
			// the empty checks below.
			if (etNewPwd.getText().toString()
					.equals(etRePwd.getText().toString())) {
				phone = Helper.emptyCheck(etPhone, "手机号");
				if (phone != null) {
					pwd = Helper.emptyCheck(etNewPwd, "密码");
					if (pwd != null) {
						if (!TextUtils.isEmpty(Helper.emptyCheck(etRePwd,
								"新密码"))) {
							String captcha = Helper.emptyCheck(
									(EditText) findViewById(R.id.findpsw_captcha),
									"验证码");
							if (captcha != null) {
								App.getSuite().onClickLoginButton(phone);
								App.getSuite()
										.getIcc()
										.new TextRequest()
										.append("user/change_password",
												new JSONObject()
														.put("username", phone)
														.put("password",
																Helper.encryptPassword(pwd))
														.put("sms", captcha),

												new OldWineRequestDataHook() {
													@Override
													protected void onBusinessSuccess(
															Object data) {
														App.getInfoHandler()
																.showMessage(
																		"修改成功");
														// Only a successful change closes the screen; on
														// failure the form stays as filled.
														finish();
													}
												})
										.send(false,
												new RequestListenDialog(this,
														"修改中"));

							}
						}
					}

				}
			} else {
				Toast.makeText(this, "两次密码输入不一致，请重新输入", Toast.LENGTH_SHORT)
						.show();
			}

			break;
		}

	}

}
