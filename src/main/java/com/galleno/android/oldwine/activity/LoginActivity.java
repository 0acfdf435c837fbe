/*
 * Logs in with a phone number and password. Both fields must pass Helper.emptyCheck, the password
 * is sent encrypted to "user/login", and the returned session id goes to the suite before the
 * screen closes with RESULT_OK. Register is started for result with request 1, and its success
 * codes close this screen the same way; FindPassword opens without a result.
 */
package com.galleno.android.oldwine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.common.Helper;
import com.galleno.android.oldwine.model.OldWineRequestDataHook;
import com.galleno.android.oldwine.model.RequestListenDialog;

import lib.common.model.json.JSONObject;

/**
 * Login by phone number and password; also the way to Register and FindPassword. Returns
 * RESULT_OK once logged in, by itself or through Register.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener
{
	private EditText etUser;
	private EditText etPwd;
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		etUser = (EditText) findViewById(R.id.et_user);
		etPwd = (EditText) findViewById(R.id.et_pwd);
		findViewById(R.id.btn_login).setOnClickListener(this);
		findViewById(R.id.btn_reg).setOnClickListener(this);
		findViewById(R.id.tv_forget_pwd).setOnClickListener(this);
	}
	
	@Override
	public void onClick( View v )
	{
		switch ( v.getId() )
		{
			case R.id.btn_login:
				String username = Helper.emptyCheck(etUser, "手机号");
				// A null from Helper.emptyCheck stops the login, and the password is checked only
				// once the number passes.
				if ( username == null )
					break;
				String pwd = Helper.emptyCheck(etPwd, "密码");
				if ( pwd == null )
					break;
				// The suite hears of the attempt before the request is sent.
				App.getSuite().onClickLoginButton(username);
				// Error codes are toasted by OldWineRequestDataHook.
				App.getSuite().getIcc().new TextRequest().append("user/login", new JSONObject().put("username", username)
						.put("password", Helper.encryptPassword(pwd)), new OldWineRequestDataHook()
				{
					@Override
					protected void onBusinessSuccess( Object data )
					{
						// The session id is handed to the suite before RESULT_OK, so the caller
						// sees a logged-in state.
						App.getSuite().onSuccessLogin(((JSONObject) data).getString("session_id"));
						setResult(RESULT_OK);
						finish();
					}
				}).send(false, new RequestListenDialog(this, "登录中"));
				break;
			case R.id.btn_reg:
				// Request 1 is the code onActivityResult waits for.
				startActivityForResult(new Intent(this, Register.class), 1);
				break;
			case R.id.tv_forget_pwd:
				startActivity(new Intent(this, FindPassword.class));
				break;
		}
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Register returns RESULT_OK once registered (and so logged in), or 104 after its guide.
		if ( requestCode == 1 && (resultCode == RESULT_OK || resultCode == 104) )
		{
			setResult(RESULT_OK);
			finish();
		}
	}
}
