/*
 * Application subclass that sets up the push, IM and location SDKs on creation and keeps the
 * app-wide objects in static fields read through static getters. onCreate must run before init()
 * or any getter returns a usable value, because every field is null until then. init() starts the
 * suite, its image loader and a first "posts/cate" request. A static list of activities lets
 * finishAll close every open screen.
 */
package com.galleno.android.oldwine;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.im.android.api.JMessageClient;

import com.galleno.android.oldwine.common.LocationManager;
import com.galleno.android.oldwine.interfaces.MessageCenterUnReadListener;
import com.galleno.android.oldwine.interfaces.PublishEventListener;
import com.galleno.android.oldwine.model.OldWineDao;
import com.galleno.android.oldwine.model.OldWineSuite;
import com.galleno.android.oldwine.receiver.IMNotifyReceiver;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import lib.android.model.AndroidInfoHandler;
import lib.common.model.EventBus;

public class App extends Application {
	private static ContextWrapper ctx;
	private static OldWineSuite suite;
	private static OldWineDao dao;
	private static AndroidInfoHandler ih;
	private static EventBus eb;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first so the static context is available to code that runs during the rest of
		// onCreate.
		ctx = this;
		MobclickAgent.setDebugMode(false);
		JPushInterface.setDebugMode(false);
		JPushInterface.init(getApplicationContext());
		JMessageClient.init(getApplicationContext());
		LocationManager.get().init(this);
		new IMNotifyReceiver(this);
		ih = new AndroidInfoHandler(this);
		ih.setLevel(4);
		// The bus is set up to deliver to PublishEventListener and MessageCenterUnReadListener
		// subscribers.
		eb = new EventBus().addSubscriberInterface(PublishEventListener.class)
				.addSubscriberInterface(MessageCenterUnReadListener.class);
		suite = new OldWineSuite(this);
		dao = new OldWineDao();
		// Expired cache entries are removed at each process start, before any screen reads the
		// cache.
		dao.getCacheDataManager().cleanExpireCache();
	}

	/**
	 * Precondition: onCreate has already run, otherwise suite is null and the first call throws a
	 * NullPointerException.
	 */
	public static void init() {
		suite.onStartUp();
		suite.initUrlImageLoader(null);
		suite.getIcc().new TextRequest().append("posts/cate", null, null)
				.send(true, null);
	}

	public static ContextWrapper getCtx() {
		return ctx;
	}

	public static OldWineSuite getSuite() {
		return suite;
	}

	public static AndroidInfoHandler getInfoHandler() {
		return ih;
	}

	public static EventBus getEventBus() {
		return eb;
	}

	public static OldWineDao getDao() {
		return dao;
	}

	/**
	 * Activities stay in this list until removeActivity is called for them, and finishAll does not
	 * remove them.
	 */
	private static List<Activity> activitys = new ArrayList<Activity>();

	public static void addActivity(Activity activity) {
		activitys.add(activity);
	}

	public static void removeActivity(Activity activity) {
		if (activitys.contains(activity))
			activitys.remove(activity);
	}

	public static void finishAll() {
		// Null entries and activities that are already finishing are skipped, so calling finishAll
		// twice has no further effect.
		for (Activity activity : activitys) {
			if (activity != null && !activity.isFinishing()) {
				activity.finish();
			}
		}
	}
}
