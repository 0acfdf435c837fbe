package com.galleno.android.oldwine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.event.MessageEvent;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.activity.fragment.MessageFragment;
import com.galleno.android.oldwine.activity.fragment.PrivacyChatFragment;
import com.galleno.android.oldwine.common.IntentManager;
import com.galleno.android.oldwine.common.JPushIMManager;
import com.galleno.android.oldwine.common.LocationManager;
import com.galleno.android.oldwine.entity.Event;
import com.galleno.android.oldwine.interfaces.MessageCenterUnReadListener;
import com.galleno.android.oldwine.model.OldWineRequestDataHook;
import com.galleno.android.oldwine.widget.MainBottom;

import lib.common.model.json.JSONObject;

/**
 * Tab host (home, message, store, my). Opens what a notification or an oldwine://platformapi
 * link points at, and shows the unread dot on the message tab.
 */
public class MainActivity extends BaseActivity implements MessageCenterUnReadListener
{
	private MainBottom mb;
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		// MainBottom keeps its tab fragments in fields and adds them anew, so fragments restored
		// from a saved state would stay underneath as duplicates: nothing is restored.
		super.onCreate(null);
		setContentView(R.layout.activity_main);
		mb = (MainBottom) findViewById(R.id.main_bottom);
		mb.setFragmentManager(getSupportFragmentManager());
		// A chat notification starts on the message tab: a home tab selected first would not be
		// added yet when handleIntent switches, so it could not be hidden.
		mb.SelectFragment(TextUtils.equals("action_from_chat_notify", getIntent().getAction()) ? 1 : 0);
		App.getEventBus().register(this);
		JMessageClient.registerEventReceiver(this);
		// Reports the position (nearby/position) once it is known.
		LocationManager.get().getLocation(true);
		handleIntent(getIntent());
	}
	
	@Override
	protected void onNewIntent( Intent intent )
	{
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}
	
	private void handleIntent( Intent intent )
	{
		if ( TextUtils.equals("action_from_chat_notify", intent.getAction()) )
			mb.SelectFragment(1);
		IntentManager.dispatchIntnet(this, intent);
		IntentManager.handleUrlSchemaIntent(this, intent);
	}
	
	@Override
	protected void onResume( )
	{
		super.onResume();
		JPushIMManager.get().checkInfoConsistency();
		// At the start, on each return (a login included): the unread notification and comment
		// counts, for the message centre's badges and the dot.
		if ( App.getSuite().isLogined() )
			App.getSuite().getIcc().new TextRequest().append("user/unread", null, new OldWineRequestDataHook()
			{
				@Override
				protected void onBusinessSuccess( Object data )
				{
					try
					{
						App.getEventBus().post(new Event.UnReadNotifyEvent(((JSONObject) data).optInt("notify")));
						App.getEventBus().post(new Event.UnReadCommentEvent(((JSONObject) data).optInt("comment")));
					}
					catch ( Exception e )
					{
						e.printStackTrace();
					}
				}
			}).send(false, null);
	}
	
	@Override
	protected void onDestroy( )
	{
		App.getEventBus().unregister(this);
		JMessageClient.unregisterEventReceiver(this);
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// super first: it passes the result on to MyFragment and allows fragment transactions again.
		super.onActivityResult(requestCode, resultCode, data);
		// MyFragment's request 14 (settings) arrives with the fragment index in the high 16 bits;
		// after a logout the screen starts afresh on the home tab, no tab keeping the old user's data.
		if ( (requestCode & 0xffff) == 14 && !App.getSuite().isLogined() )
			recreate();
	}
	
	/**
	 * A new chat message (IM SDK thread): its conversation goes to the top of the chat list, which
	 * then posts the new unread total; before that list exists only the dot shows.
	 */
	public void onEvent( MessageEvent event )
	{
		MessageFragment mf = (MessageFragment) mb.getMessageFragment();
		Fragment chat = mf == null ? null : mf.getPrivacyChatFragment();
		if ( chat != null && chat.getView() != null )
			((PrivacyChatFragment) chat).refreshConversationList(JMessageClient.getSingleConversation(event.getMessage().getTargetID()));
		else
			showUnread(1);
	}
	
	private void showUnread( int count )
	{
		if ( count > 0 )
			runOnUiThread(new Runnable()
			{
				@Override
				public void run( )
				{
					mb.showUnread();
				}
			});
	}
	
	@Override
	public void onMessageCeneterNotify( Event.UnReadNotifyEvent event )
	{
		showUnread(event.getCount());
	}
	
	@Override
	public void onMessageCeneterChat( Event.UnReadChatEvent event )
	{
		showUnread(event.getCount());
	}
	
	@Override
	public void onMessageCeneterAll( Event.UnReadAllEvent event )
	{
	}
	
	@Override
	public void onMessageCeneterComment( Event.UnReadCommentEvent event )
	{
		showUnread(event.getCount());
	}
}
