package com.galleno.android.oldwine.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.common.JPushIMManager;
import com.galleno.android.oldwine.model.OldWineRequestDataHook;
import com.galleno.android.oldwine.model.RequestListenDialog;
import com.galleno.android.oldwine.widget.Head;
import com.galleno.android.oldwine.widget.chatbar.ChatBar;
import com.galleno.android.oldwine.widget.chatbar.OnChatBarCallback;
import com.galleno.android.oldwine.widget.emojipanel.EmojiPanel;
import com.galleno.android.oldwine.widget.emojipanel.emoji.Emoji;
import com.galleno.android.oldwine.widget.emojipanel.emoji.EmojiFragment;

import lib.common.model.json.JSONObject;

/**
 * One-to-one chat with the IM user "targetID", or with the app user "u_id" when no IM name is
 * passed; "t_nick" is the title. The IM stand-in has no message API yet, so nothing is shown or
 * sent.
 */
public class ChatActivity extends BaseActivity implements OnChatBarCallback {
	private ChatBar chatBar;
	private String targetID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		((Head) findViewById(R.id.header)).setHeadText(getIntent().getStringExtra("t_nick"));
		ListView lv = (ListView) findViewById(R.id.listview);
		chatBar = (ChatBar) findViewById(R.id.view_chatbar);
		EmojiPanel emojiPanel = (EmojiPanel) findViewById(R.id.view_emojipanel);
		chatBar.setLayoutResource(R.layout.view_chatbar, emojiPanel, (ViewGroup) findViewById(R.id.view_top));
		chatBar.setOnChatBarCallback(this);
		emojiPanel.initData(new EmojiFragment.OnEmojiItemSelectListener() {
			@Override
			public void onEmojiSelect(Emoji emoji) {
				chatBar.appendEmoji(emoji);
			}
		});
		// A touch on the messages closes the keyboard and the emoji panel.
		lv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				chatBar.closePanel();
				return false;
			}
		});
		targetID = getIntent().getStringExtra("targetID");
		final int uId = getIntent().getIntExtra("u_id", 0);
		if (TextUtils.isEmpty(targetID))
			targetID = JPushIMManager.get().getChatId(uId);
		if (!TextUtils.isEmpty(targetID))
			return;
		// The peer's IM name is asked from the server once and then kept by JPushIMManager.
		App.getSuite().getIcc().new TextRequest().append("user/im_username", new JSONObject().put("u_id", uId), new OldWineRequestDataHook() {
			@Override
			protected void onBusinessSuccess(Object data) {
				targetID = ((JSONObject) data).getString("username");
				JPushIMManager.get().putChatId(uId, targetID);
			}
		}).send(false, new RequestListenDialog(this, "加载中"));
	}

	@Override
	public boolean onSendTextThenClean(String content) {
		return false;
	}

	@Override
	public void onSendVoice(float time, String path) {
	}

	@Override
	public void onMediaBtnClick() {
	}

	@Override
	public void onBackPressed() {
		chatBar.closePanel();
		super.onBackPressed();
	}
}
