/*
 * Settings menu: one onClick switch handles all four rows. It opens the push screen or the
 * feedback screen, shows an about dialog with the app name, or logs out. Logout clears the session
 * through the suite, then returns RESULT_OK and finishes.
 */
package com.galleno.android.oldwine.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.R;

/**
 * Settings: push switches, feedback, about, logout. Logging out returns RESULT_OK so the main
 * screen leaves the tabs that need a login.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener
{
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		findViewById(R.id.setting_push).setOnClickListener(this);
		findViewById(R.id.setting_advice).setOnClickListener(this);
		findViewById(R.id.setting_about).setOnClickListener(this);
		findViewById(R.id.setting_logout).setOnClickListener(this);
	}
	
	@Override
	public void onClick( View v )
	{
		switch ( v.getId() )
		{
			case R.id.setting_push:
				startActivity(new Intent(this, SettingPushActivity.class));
				break;
			case R.id.setting_advice:
				startActivity(new Intent(this, SettingAdviceActivity.class));
				break;
			case R.id.setting_about:
				new AlertDialog.Builder(this).setTitle("关于").setMessage(getString(R.string.app_name)).setPositiveButton("确定", null).show();
				break;
			case R.id.setting_logout:
				// Logged out before the result is set, so a caller that checks the login state on
				// return finds it cleared.
				App.getSuite().logout();
				setResult(RESULT_OK);
				finish();
				break;
		}
	}
}
