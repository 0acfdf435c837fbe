/*
 * Builds one row per JMessageClient conversation, showing the peer's nickname and avatar, the
 * latest message's time and a summary, and an unread badge. The adapter keeps the list it is given
 * rather than copying it, so setToTop, addNewConversation and sortConvList reorder the same list
 * the caller holds, and the caller's changes show in the rows. Rows reuse views through a
 * ViewHolder stored as the view's tag.
 */
package com.galleno.android.oldwine.adapter;

import android.app.Activity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;

import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.utils.SortConvList;
import com.galleno.android.oldwine.utils.TimeFormat;
import com.galleno.android.oldwine.widget.emojipanel.emoji.EmojiUtil;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class ConversationAdapter extends BaseAdapter {
	Activity mContext;
	List<Conversation> mItems;

	public ConversationAdapter(Activity context, List<Conversation> items) {
		mContext = context;
		mItems = items;
	}

	/**
	 * Matches by getId; a match is removed and the given object inserted at index 0, otherwise it
	 * is simply inserted at 0. The list changes on the calling thread, while notifyDataSetChanged
	 * is posted to the UI thread.
	 */
	public void setToTop(Conversation conv) {
		for (Conversation conversation : mItems) {
			if (conv.getId().equals(conversation.getId())) {
				// Returning straight after the removal means the for-each iterator never advances
				// over the changed list, which would otherwise throw
				// ConcurrentModificationException.
				mItems.remove(conversation);
				mItems.add(0, conv);
				mContext.runOnUiThread(new Runnable() {
					public void run() {
						notifyDataSetChanged();
					}	
				});
				return;
			}
		}
		mItems.add(0, conv);
		mContext.runOnUiThread(new Runnable() {
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	public void sortConvList() {
		SortConvList sortConvList = new SortConvList();
		Collections.sort(mItems, sortConvList);
		notifyDataSetChanged();
	}

	/**
	 * No duplicate check: a conversation already listed would show twice.
	 */
	public void addNewConversation(Conversation conv) {
		mItems.add(0, conv);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems == null ? 0 : mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems == null ? null : mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		// A convertView without a ViewHolder tag is not reused; a fresh row is inflated instead.
		if (convertView != null && convertView.getTag() != null) {
			vh = (ViewHolder) convertView.getTag();
		} else {
			vh = new ViewHolder();
			vh.initView();
		}
		vh.initData(position);
		return vh.view_parent;
	}

	class ViewHolder {
		View view_parent;
		ImageView iv_avatar;
		TextView tv_title;
		TextView tv_content;
		TextView tv_time;
		TextView tv_count;
		View view_sign;

		void initView() {
			view_parent = LayoutInflater.from(mContext).inflate(R.layout.item_message_one, null);
			iv_avatar = (ImageView) view_parent.findViewById(R.id.iv_avatar);
			tv_title = (TextView) view_parent.findViewById(R.id.tv_title);
			tv_content = (TextView) view_parent.findViewById(R.id.tv_content);
			tv_time = (TextView) view_parent.findViewById(R.id.tv_time);
			tv_count = (TextView) view_parent.findViewById(R.id.tv_count);
			view_sign = view_parent.findViewById(R.id.view_sign);
			view_parent.setTag(this);
		}

		void initData(int position) {
			Conversation mConversation = mItems.get(position);
			if (mConversation != null) {
				Message lastMsg = mConversation.getLatestMessage();
				if (lastMsg != null) {
					TimeFormat timeFormat = new TimeFormat(mContext, lastMsg
							.getCreateTime());
					tv_time.setText(timeFormat.getTime());
					// Text shows with its emoji; a content type other than text, image and voice shows
					// no text.
					switch (lastMsg.getContentType()) {
					case image:
						tv_content.setText("[图片]");
						break;
					case voice:
						tv_content.setText("[语音]");
						break;
					default:
						// Text content gets a trailing space; any other content type shows just
						// that space. Emoji are drawn at the text size plus 5 dp.
						String content = (lastMsg.getContent() instanceof TextContent ? ((TextContent) lastMsg.getContent())
								.getText() : "") + " ";
						EmojiUtil.setEmojiText(content, tv_content,(int) (tv_content.getTextSize() + TypedValue.applyDimension(
	                            TypedValue.COMPLEX_UNIT_DIP, 5,
	                            mContext.getResources().getDisplayMetrics())));
						break;
					}
	
					// Nickname and avatar come only from a one-to-one conversation's user; other
					// types, or a missing user, show the fixed title and the default face.
					if (mConversation.getType().equals(ConversationType.single)) {
						UserInfo userInfo = (UserInfo) mConversation.getTargetInfo();
						if (userInfo != null) {
							tv_title.setText(userInfo.getNickname());
							File avatar = userInfo.getAvatarFile();
							if (avatar != null) {
								// Picasso loads the avatar file, showing the default face while
								// loading and on error.
								Picasso.with(mContext).load(avatar).placeholder(R.drawable.face).error(R.drawable.face).into(iv_avatar);
							} else {
								iv_avatar.setImageResource(R.drawable.face);
							}
						}else{
							tv_title.setText("酒友");
							iv_avatar.setImageResource(R.drawable.face);
						}
					}else{
						tv_title.setText("酒友");
						iv_avatar.setImageResource(R.drawable.face);
					}
				}else{
					// With no latest message, the time comes from the conversation's last message
					// date and the content is blank.
					TimeFormat timeFormat = new TimeFormat(mContext, mConversation.getLastMsgDate());
					tv_time.setText(timeFormat.getTime());
					tv_content.setText("");
					tv_title.setText("酒友");
					iv_avatar.setImageResource(R.drawable.face);
				}
				int unreadCount = mConversation.getUnReadMsgCnt();
				// Counts 1 to 99 show the number; above 99, e.g. 150, the number is hidden and
				// view_sign shows instead; 0 shows neither.
				if (unreadCount > 0) {
					if (unreadCount > 99) {
						tv_count.setVisibility(View.GONE);
						view_sign.setVisibility(View.VISIBLE);
					}else{
						tv_count.setText(unreadCount+"");
						tv_count.setVisibility(View.VISIBLE);
						view_sign.setVisibility(View.GONE);
					}
				} else {
					tv_count.setVisibility(View.GONE);
					view_sign.setVisibility(View.GONE);
				}
			}
		}


	}
}
