/*
 * Runs a one-to-one chat over the JMessage IM SDK. onCreate finds the peer's IM name from the
 * intent, from JPushIMManager's cache, or from the server. Only when the name is known does
 * openConversation set conv, load the stored messages into msgs and record loadedId; until then
 * the text, voice and picture handlers return without sending. Incoming messages reach onEvent on
 * the SDK's thread and are appended on the UI thread if they belong to targetID and are newer than
 * loadedId. Sent messages enter msgs at once and are redrawn when the SDK reports completion.
 * MessageAdapter picks one of six row layouts, and voice plays through a single MediaPlayer.
 */
package com.galleno.android.oldwine.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.content.ImageContent;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.content.VoiceContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.common.JPushIMManager;
import com.galleno.android.oldwine.common.OWImages;
import com.galleno.android.oldwine.model.OldWineRequestDataHook;
import com.galleno.android.oldwine.model.RequestListenDialog;
import com.galleno.android.oldwine.model.SelectImageDialog;
import com.galleno.android.oldwine.utils.TimeFormat;
import com.galleno.android.oldwine.widget.Head;
import com.galleno.android.oldwine.widget.chatbar.ChatBar;
import com.galleno.android.oldwine.widget.chatbar.OnChatBarCallback;
import com.galleno.android.oldwine.widget.emojipanel.EmojiPanel;
import com.galleno.android.oldwine.widget.emojipanel.emoji.Emoji;
import com.galleno.android.oldwine.widget.emojipanel.emoji.EmojiFragment;
import com.galleno.android.oldwine.widget.emojipanel.emoji.EmojiUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lib.common.model.json.JSONObject;

/**
 * One-to-one chat with the IM user "targetID", or with the app user "u_id" when no IM name is
 * passed; "t_nick" is the title. Text, emoji, pictures and voice.
 */
public class ChatActivity extends BaseActivity implements OnChatBarCallback {
	/**
	 * Index is 3 for a sent message plus 0 text, 1 picture, 2 voice, as computed in
	 * getItemViewType. A sent voice message is 3 + 2 = 5, the sent voice row.
	 */
	private static final int[] ROWS = { R.layout.item_chat_rec_text, R.layout.item_chat_rec_image, R.layout.item_chat_rec_voice,
			R.layout.item_chat_send_text, R.layout.item_chat_send_image, R.layout.item_chat_send_voice };
	private Head head;
	private ListView lv;
	private ChatBar chatBar;
	/**
	 * The peer's IM user name. It is taken from the intent, the cache or the server, in that
	 * order.
	 */
	private String targetID;
	/* Null until the peer's IM name is known. */
	private Conversation conv;
	/* The id of the last stored message shown at the start: events up to it are shown already. */
	private int loadedId;
	/**
	 * target supplies the avatar of received rows and me the avatar of sent rows. Both are null
	 * until openConversation.
	 */
	private UserInfo target, me;
	/**
	 * The adapter's data. Rows are appended by openConversation, onEvent and send, each on the UI
	 * thread.
	 */
	private List<Message> msgs = new ArrayList<Message>();
	private BaseAdapter adapter;
	/**
	 * Kept so onActivityResult can pass the gallery or camera result back to it.
	 */
	private SelectImageDialog dialog;
	/**
	 * At most one player exists: play releases the previous one, and onDestroy releases the last.
	 */
	private MediaPlayer player;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		head = (Head) findViewById(R.id.header);
		head.setHeadText(getIntent().getStringExtra("t_nick"));
		lv = (ListView) findViewById(R.id.listview);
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
				// Returning false leaves the touch to the list, so it still scrolls.
				return false;
			}
		});
		// The adapter starts on the empty msgs and shows rows once openConversation fills it.
		lv.setAdapter(adapter = new MessageAdapter());
		// Registered before the conversation exists; onEvent drops messages until conv is set.
		JMessageClient.registerEventReceiver(this);
		targetID = getIntent().getStringExtra("targetID");
		// 0 when the intent carries no user id.
		final int uId = getIntent().getIntExtra("u_id", 0);
		if (TextUtils.isEmpty(targetID))
			targetID = JPushIMManager.get().getChatId(uId);
		if (!TextUtils.isEmpty(targetID)) {
			openConversation();
			return;
		}
		// The peer's IM name is asked from the server once and then kept by JPushIMManager.
		App.getSuite().getIcc().new TextRequest().append("user/im_username", new JSONObject().put("u_id", uId), new OldWineRequestDataHook() {
			@Override
			protected void onBusinessSuccess(Object data) {
				// The IM name comes back in the "username" field and is cached, so the next chat
				// with this user skips the request.
				targetID = ((JSONObject) data).getString("username");
				JPushIMManager.get().putChatId(uId, targetID);
				openConversation();
			}
		}).send(false, new RequestListenDialog(this, "加载中"));
	}

	private void openConversation() {
		// An existing local conversation is reused, so its stored history shows.
		conv = JMessageClient.getSingleConversation(targetID);
		if (conv == null)
			conv = Conversation.createSingleConversation(targetID);
		target = (UserInfo) conv.getTargetInfo();
		me = JMessageClient.getMyInfo();
		// Only when no title was passed: the peer's IM nickname, or a default when that is empty
		// too.
		if (TextUtils.isEmpty(getIntent().getStringExtra("t_nick")))
			head.setHeadText(TextUtils.isEmpty(target.getNickname()) ? "酒友" : target.getNickname());
		msgs.addAll(conv.getAllMessage());
		// Ids 7, 8 and 9 give loadedId 9, so a later event for message 9 is skipped and one for 10
		// is shown. An empty history gives 0.
		loadedId = msgs.isEmpty() ? 0 : msgs.get(msgs.size() - 1).getId();
		// Messages already shown here no longer count as unread.
		conv.resetUnreadCount();
		showNew();
	}

	private void showNew() {
		adapter.notifyDataSetChanged();
		// Scrolls to the newest row after each change.
		lv.setSelection(msgs.size() - 1);
	}

	/**
	 * A new message from the IM SDK, on its thread: shown when it belongs to this chat.
	 */
	public void onEvent(MessageEvent event) {
		final Message msg = event.getMessage();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The id check keeps a message from appearing twice when its event arrives after
				// the history load already included it.
				if (conv != null && msg.getTargetID().equals(targetID) && msg.getId() > loadedId) {
					msgs.add(msg);
					// The user sees the new message here, so it is not left as unread.
					conv.resetUnreadCount();
					showNew();
				}
			}
		});
	}

	private void send(MessageContent content) {
		Message msg = conv.createSendMessage(content);
		// The completion callback comes off the UI thread. Redrawing there turns the row's sending
		// spinner into nothing or into the resend button.
		msg.setOnSendCompleteCallback(new BasicCallback(false) {
			@Override
			public void gotResult(int responseCode, String responseMessage) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.notifyDataSetChanged();
					}
				});
			}
		});
		// Added and drawn before sendMessage, so the row appears with its sending state at once.
		msgs.add(msg);
		showNew();
		JMessageClient.sendMessage(msg);
	}

	@Override
	public boolean onSendTextThenClean(String content) {
		// Blank text or no conversation yet returns false, telling the chat bar nothing was sent.
		if (conv == null || content.trim().length() == 0)
			return false;
		send(new TextContent(content));
		return true;
	}

	@Override
	public void onSendVoice(float time, String path) {
		try {
			if (conv != null)
				send(new VoiceContent(new File(path), Math.round(time)));
		} catch (Exception e) {
			// Errors from building or sending the voice message go to the app's info handler, not
			// to the caller.
			App.getInfoHandler().handleException(e);
		}
	}

	@Override
	public void onMediaBtnClick() {
		if (conv == null)
			return;
		// One picture from the gallery, or a photo.
		dialog = new SelectImageDialog(this, null, 1) {
			@Override
			protected void onSelectResult(ArrayList<String> pathL) {
				// A gallery pick takes the same path as a photo. Only the first path is used,
				// since the dialog allows one picture.
				onCameraResult(new File(pathL.get(0)));
			}

			@Override
			protected void onCameraResult(File file) {
				try {
					send(new ImageContent(file));
				} catch (Exception e) {
					App.getInfoHandler().handleException(e);
				}
			}

			@Override
			protected void onCropResult(Uri uri) {
			}
		};
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Without this forward the dialog never receives the picked picture or the photo.
		if (dialog != null)
			dialog.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Any open panel or keyboard is closed before the screen goes back.
		chatBar.closePanel();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Unregistered so the SDK stops calling onEvent on a destroyed screen.
		JMessageClient.unregisterEventReceiver(this);
		if (player != null)
			player.release();
		super.onDestroy();
	}

	private void play(String path) {
		// Starting a new clip stops and frees the one playing.
		if (player != null)
			player.release();
		player = new MediaPlayer();
		try {
			player.setDataSource(path);
			player.prepare();
			player.start();
		} catch (Exception e) {
			App.getInfoHandler().handleException(e);
		}
	}

	/**
	 * Rows by direction and kind: received text, picture, voice, then the same sent.
	 */
	private class MessageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return msgs.size();
		}

		@Override
		public Object getItem(int position) {
			return msgs.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id; rows have no stable id.
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return ROWS.length;
		}

		@Override
		public int getItemViewType(int position) {
			Message m = msgs.get(position);
			ContentType t = m.getContentType();
			// A received picture gives 0 + 1 = 1, and a sent text gives 3 + 0 = 3. Any kind other
			// than picture or voice counts as text.
			return (m.getDirect() == MessageDirect.send ? 3 : 0) + (t == ContentType.image ? 1 : t == ContentType.voice ? 2 : 0);
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			final Message m = msgs.get(position);
			int type = getItemViewType(position);
			// A recycled view always has this row's type, because getViewTypeCount reports all
			// six, so its layout already matches.
			if (v == null)
				v = getLayoutInflater().inflate(ROWS[type], parent, false);
			// The time shows above the first message and after a pause of more than 5 minutes.
			TextView tvTime = (TextView) v.findViewById(R.id.tv_send_time);
			// 300000 ms is five minutes. Messages at 10:00:00 and 10:06:00 give the second a time
			// label; at 10:00:00 and 10:04:00 it is hidden.
			boolean showTime = position == 0 || m.getCreateTime() - msgs.get(position - 1).getCreateTime() > 300000;
			tvTime.setVisibility(showTime ? View.VISIBLE : View.GONE);
			tvTime.setText(new TimeFormat(ChatActivity.this, m.getCreateTime()).getTime());
			ImageView ivAvatar = (ImageView) v.findViewById(R.id.iv_avatar);
			// Types 0 to 2 are received rows, so they show the peer's avatar.
			UserInfo u = type < 3 ? target : me;
			if (u == null || u.getAvatarFile() == null)
				ivAvatar.setImageResource(R.drawable.face);
			else
				OWImages.showFile(ChatActivity.this, ivAvatar, u.getAvatarFile(), true, false);
			// type % 3 strips the direction, so a sent and a received row of one kind share the
			// same binding code.
			switch (type % 3) {
				case 0:
					EmojiUtil.setEmojiText(((TextContent) m.getContent()).getText(), (TextView) v.findViewById(R.id.tv_content));
					break;
				case 1:
					OWImages.showFile(ChatActivity.this, (ImageView) v.findViewById(R.id.iv_picture),
							new File(((ImageContent) m.getContent()).getLocalThumbnailPath()), false, false);
					break;
				default:
					final VoiceContent voice = (VoiceContent) m.getContent();
					((TextView) v.findViewById(R.id.tv_voice_length)).setText(voice.getDuration() + "\"");
					v.findViewById(R.id.view_voice).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							play(voice.getLocalPath());
						}
					});
			}
			if (type >= 3) {
				// Sent rows show the progress while sending, and a resend button after a failure.
				v.findViewById(R.id.iv_sending).setVisibility(m.getStatus() == MessageStatus.send_going ? View.VISIBLE : View.GONE);
				View resend = v.findViewById(R.id.ibtn_fail_resend);
				resend.setVisibility(m.getStatus() == MessageStatus.send_fail ? View.VISIBLE : View.GONE);
				// The listener is set on every bind, because a recycled view would otherwise
				// resend the message of the row it showed before.
				resend.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						JMessageClient.sendMessage(m);
						// Redrawing makes the resent row show its new status.
						notifyDataSetChanged();
					}
				});
			}
			return v;
		}
	}
}
