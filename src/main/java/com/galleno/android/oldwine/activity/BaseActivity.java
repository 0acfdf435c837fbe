package com.galleno.android.oldwine.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.galleno.android.oldwine.App;

/**
 * Base of every screen: keeps the app's list of open activities (App.finishAll) up to date.
 */
public class BaseActivity extends FragmentActivity
{
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		App.addActivity(this);
	}
	
	@Override
	protected void onDestroy( )
	{
		App.removeActivity(this);
		super.onDestroy();
	}
}
