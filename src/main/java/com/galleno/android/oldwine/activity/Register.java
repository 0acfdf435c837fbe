/*
 * Runs phone-number registration: it checks the number when the field loses focus, requests an SMS
 * code with a countdown, then registers and opens a guide screen. The shared isRight flag links
 * them: the check_phone and user/sms responses set it, and the delayed task after a code request
 * reads it to choose between a countdown and re-enabling the button. A successful registration
 * logs the session in, marks the result OK and starts the guide. A specific result from the guide
 * closes this screen with a new result code.
 */
package com.galleno.android.oldwine.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.common.Helper;
import com.galleno.android.oldwine.interfaces.BusinessErrorListener;
import com.galleno.android.oldwine.model.OldWineRequestDataHook;
import com.galleno.android.oldwine.model.RequestListenDialog;
import com.galleno.android.oldwine.widget.RequestListenPage;

import lib.common.model.json.JSONObject;

public class Register extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {

    private TextView tvCaptcha;
    private EditText etPhone;
    /**
     * Set by the phone-check and SMS responses and read by the delayed countdown decision. It
     * starts true in onCreate.
     */
    private boolean isRight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        isRight = true;
        tvCaptcha = (TextView) findViewById(R.id.tv_get_captcha);
        tvCaptcha.setOnClickListener(this);
        findViewById(R.id.btn_reg).setOnClickListener(this);
        etPhone = (EditText) findViewById(R.id.et_phone);
        etPhone.setOnFocusChangeListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_get_captcha:
                // A null result from the empty check skips the request and leaves the button
                // clickable.
                String phone = Helper.emptyCheck(etPhone, "手机号");
                App.getInfoHandler().debug(getClass(), "click get captcha");
                if (phone != null) {
                    // No second request until the countdown decision below.
                    tvCaptcha.setOnClickListener(null);
                    // Asks for an SMS code of type 1 for this number, showing a progress dialog
                    // while it runs. Success sets isRight.
                    App.getSuite().getIcc().new TextRequest().append("user/sms", new JSONObject().put("username", phone)
                            .put("type", 1), new OldWineRequestDataHook() {
                        @Override
                        protected void onBusinessSuccess(Object data) {
                            isRight = true;
                        }
                    }.setBusinessErrorListener(new BusinessErrorListener() {
                        @Override
                        public void onBusinessError(int resultCode, String errorMsg) {
                            // Error codes 2047, 2048 and 2050 clear isRight, and 2047 also puts
                            // the focus back on the phone field. Any other code leaves the flag
                            // unchanged.
                            switch (resultCode) {
                                case 2048:
                                case 2050:
                                    isRight = false;
                                    break;
                                case 2047:
                                    etPhone.requestFocus();
                                    isRight = false;
                                    break;
                            }
                        }
                    })).send(false, new RequestListenDialog(this, "获取中"));

                    // After 3000 ms the flag decides the outcome, whether or not the response has
                    // arrived by then.
                    App.getSuite().getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isRight) {
                                // A one-element array holds the counter so the anonymous Runnable
                                // can decrement it.
                                final int[] count = {60};
                                tvCaptcha.setTextColor(0xff999999);
                                tvCaptcha.setOnClickListener(null);
                                Runnable r = new Runnable() {
                                    @Override
                                    public void run() {
                                        // The display shows the value before decrementing, so the
                                        // texts run 60 down to 1, one per second. The next tick
                                        // finds 0 and restores the label, color and click
                                        // listener.
                                        if (count[0] > 0) {
                                            tvCaptcha.setText(String.format("%s秒", count[0]--));
                                            tvCaptcha.postDelayed(this, 1000);
                                        } else {
                                            tvCaptcha.setText("获取验证码");
                                            tvCaptcha.setTextColor(0xffbd7a0c);
                                            tvCaptcha.setOnClickListener(Register.this);
                                        }
                                    }
                                };

                                tvCaptcha.post(r);
                            } else {
                                // On failure there is no countdown, and the button can be clicked
                                // again right away.
                                tvCaptcha.setOnClickListener(Register.this);
                            }
                        }
                    }, 3000);
                    break;
                }
                break;

            case R.id.btn_reg:
                phone = Helper.emptyCheck(etPhone, "手机号");
                if (phone == null)
                    break;
                String pwd = Helper.emptyCheck((EditText) findViewById(R.id.et_pwd), "密码");
                if (pwd == null)
                    break;
                String captcha = Helper.emptyCheck((EditText) findViewById(R.id.et_captcha), "验证码");
                if (captcha == null)
                    break;
                // The suite is told about the login attempt with the phone number before the
                // register request is sent.
                App.getSuite().onClickLoginButton(phone);
                App.getSuite().getIcc().new TextRequest().append("user/register", new JSONObject().put("type", 1).put("username", phone)
                        .put("password", Helper.encryptPassword(pwd)).put("sms", captcha), new OldWineRequestDataHook() {
                    @Override
                    protected void onBusinessSuccess(Object data) {
                        JSONObject jData = ((JSONObject) data);
                        // The session id from the response logs the user in before the guide
                        // opens.
                        App.getSuite().onSuccessLogin(jData.getString("session_id"));
                        setResult(Activity.RESULT_OK);
                        // Result OK is set before the guide starts, so it stands even if the guide
                        // returns without code 102.
                        startActivityForResult(new Intent(Register.this, RegisterGuide.class), 13);
                    }
                }).send(false, new RequestListenDialog(this, "注册中"));
                break;
        }
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        if (!b) {
            String phone = Helper.emptyCheck(etPhone, "手机号");
            if (phone != null) {
                App.getSuite().getIcc().new TextRequest().append("user/check_phone", new JSONObject().put("username", phone), new OldWineRequestDataHook() {
                    @Override
                    protected void onBusinessSuccess(Object data) {
                        isRight = true;
                    }
                }.setBusinessErrorListener(new BusinessErrorListener() {
                    @Override
                    public void onBusinessError(int resultCode, String errorMsg) {
                        switch (resultCode) {
                            case 2048:
                            case 2050:
                                isRight = false;
                                break;
                            case 2047:
                                etPhone.requestFocus();
                                isRight = false;
                                break;
                        }
                    }
                })).send(false, new RequestListenPage(this));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the guide started with request code 13 that returns 102 matters; this screen then
        // sets result 104 with an extra and closes.
        if (requestCode == 13 && resultCode == 102) {
            setResult(104, new Intent().putExtra("test2", "test2"));
            finish();

        }
    }
}
