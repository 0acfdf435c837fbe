/*
 * Shows the logged-in user's JMessageClient conversations in a pull-to-refresh list, sorted with
 * SortConvList, and posts their total unread count on the app event bus as an UnReadChatEvent. The
 * fragment and its ConversationAdapter share one list, mConversations. initConversationList
 * refills it from JMessageClient, refreshConversationList moves one conversation to the top
 * through the adapter, and a long press deletes one; after each of these the unread total is
 * recounted and posted. onResume schedules the reload half a second later on the main handler. The
 * fragment registers on the event bus in onCreate and unregisters in onDestroy.
 */
package com.galleno.android.oldwine.activity.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.UserInfo;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.activity.ChatActivity;
import com.galleno.android.oldwine.adapter.ConversationAdapter;
import com.galleno.android.oldwine.entity.Event;
import com.galleno.android.oldwine.interfaces.MessageCenterUnReadListener;
import com.galleno.android.oldwine.utils.SortConvList;
import com.galleno.android.oldwine.widget.OWListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lib.android.view.xlistview.XListView;

public class PrivacyChatFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, XListView.IXListViewListener, MessageCenterUnReadListener {

	private ConversationAdapter mAdapter;
	private OWListView mListView;
	
	private View mRootView;
	private View tv_request_no_data;

	private boolean isInit = false;

	/**
	 * The adapter holds this same list object, so it is cleared and refilled in place and never
	 * reassigned; the rows always reflect its contents.
	 */
	private List<Conversation> mConversations = new ArrayList<Conversation>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		App.getEventBus().register(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_message_list2, container, false);
		mListView = (OWListView) mRootView.findViewById(R.id.listview);
		tv_request_no_data = mRootView.findViewById(R.id.tv_request_no_data);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mListView.setPullLoadEnable(false);

		mAdapter = new ConversationAdapter(getActivity(), mConversations);
		mListView.setAdapter(mAdapter);

		ViewGroup parent = (ViewGroup) mRootView.getParent();
		if (parent != null) {
			parent.removeAllViewsInLayout();
		}
		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if(!isInit){
			isInit = true;
		}
		// Runs only once the view and adapter exist and the user is logged in; the 500 ms delayed
		// post runs the reload on the main handler after the resume finishes.
		if(mAdapter != null && App.getSuite().isLogined()){
			App.getSuite().getMainHandler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					initConversationList();
					// initConversationList already posts the count when it succeeds; this call
					// also posts it when the reload returned early.
					getAllUnreadCount();
				}
			}, 500);
		}
	}

	@Override
	public void onDestroy() {
		App.getEventBus().unregister(this);
		super.onDestroy();
	}

	private void initConversationList() {
		// Returns without touching the list, its refresh header stopped, if the activity is gone,
		// the user has logged out or there is no JMessageClient user.
		if(getActivity() == null || getActivity().isFinishing() || !App.getSuite().isLogined() || JMessageClient.getMyInfo() == null){
			mListView.stopRefresh();
			return;
		}
		// Each reload sets a new adapter over the same list, so getConversationAdapter returns a
		// different object afterwards.
		mAdapter = new ConversationAdapter(getActivity(), mConversations);
		mListView.setAdapter(mAdapter);
		if (mConversations != null) {
			mConversations.clear();
			mConversations.addAll(JMessageClient.getConversationList());
		}
		// Ordering is left to SortConvList; an empty list is not sorted.
		if (mConversations.size() > 0) {
			SortConvList sortList = new SortConvList();
			Collections.sort(mConversations, sortList);
		}
		mAdapter.notifyDataSetChanged();
		mListView.stopRefresh();
			
		showListView();
		getAllUnreadCount();

	}

	public void refreshConversationList(final Conversation conv) {
		// Either condition is enough here, unlike the reload, which needs both a login and a
		// JMessageClient user.
		if(App.getSuite().isLogined() || JMessageClient.getMyInfo() != null){
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					mAdapter.setToTop(conv);
					getAllUnreadCount();
				}
			});
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (!getActivity().isFinishing()) {
			// List positions count the header views, so the header count is subtracted; with one
			// header, position 1 is mConversations index 0.
			Conversation con = mConversations.get(position - mListView.getHeaderViewsCount());
			// ChatActivity shows one-to-one chats only: another type's target is no user, and it
			// does not open.
			if (!con.getType().equals(ConversationType.single))
				return;
			// The unread count is cleared before the chat opens, so the next recount no longer
			// includes this conversation.
			con.resetUnreadCount();
			// The target is a user, and its user name is passed as "targetID".
			UserInfo userInfo = (UserInfo) con.getTargetInfo();
			Intent intent = new Intent();
			intent.setClass(getActivity(), ChatActivity.class);
			intent.putExtra("targetID", userInfo.getUserName());
			startActivity(intent);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		if (!getActivity().isFinishing()) {
			final Conversation conv = mConversations.get(position - mListView.getHeaderViewsCount());
			AlertDialog dialog = new AlertDialog.Builder(getActivity()).setItems(new String[] { "删除会话" }, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (conv.getType().equals(ConversationType.single)) {
						// Only one-to-one conversations are deleted in JMessageClient; other types
						// leave the displayed list only and return on the next reload from
						// getConversationList.
						JMessageClient.deleteSingleConversation(((UserInfo) conv.getTargetInfo()).getUserName());
					}
					// Removes by the index taken at the long press, not by object.
					mConversations.remove(position - mListView.getHeaderViewsCount());
					mAdapter.notifyDataSetChanged();
					getAllUnreadCount();
				}
			}).create();
			dialog.show();
		}
		// The press is always consumed, even when the activity is finishing, so it never also
		// fires onItemClick.
		return true;
	}
	
	/**
	 * 显示未读消息
	 */
	public void getAllUnreadCount() {
		// Sums each conversation's unread count; counts of 2 and 3 post 5, and an empty list posts
		// 0.
		int allCount = 0;
		if (mConversations != null) {
			for (int i = 0; i < mConversations.size(); i++) {
				allCount += mConversations.get(i).getUnReadMsgCnt();
			}
		}
		try {
			// Any exception from posting is printed and not rethrown, so the calling list update
			// still completes.
			App.getEventBus().post(new Event.UnReadChatEvent(allCount));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onRefresh(boolean fromUser) {
		// Pull-to-refresh reloads the list; load-more was disabled in onCreateView, so onLoadMore
		// does nothing.
		initConversationList();
	}

	@Override
	public void onLoadMore(boolean fromUser) {
	}
	
	public void showListView() {
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		// The empty-state view shows when the adapter has no rows, including before any adapter
		// exists.
		if (mAdapter != null && mAdapter.getCount() > 0) {
			tv_request_no_data.setVisibility(View.GONE);
		} else {
			tv_request_no_data.setVisibility(View.VISIBLE);
		}
	}

	public ConversationAdapter getConversationAdapter() {
		return this.mAdapter;
	}

	@Override
	public void onMessageCeneterAll(com.galleno.android.oldwine.entity.Event.UnReadAllEvent event) {
		
	}

	@Override
	public void onMessageCeneterChat(com.galleno.android.oldwine.entity.Event.UnReadChatEvent event) {
		
	}

	@Override
	public void onMessageCeneterNotify(
			com.galleno.android.oldwine.entity.Event.UnReadNotifyEvent event) {
		
	}

	@Override
	public void onMessageCeneterComment(com.galleno.android.oldwine.entity.Event.UnReadCommentEvent event) {
		
	}
}
