/*
 * Lists comment messages from "user/msgs" with type 2, opens the post, auction or invite they
 * point to, and deletes one on long press through "user/del_msg". The fragment is registered on
 * the app event bus from onCreate to onDestroy. On each resume while logged in, it builds a new
 * ListPageHandler and loads it. onDataChange fills mItems with MNotify objects parsed from the
 * handler's array, and the MessageListAdapter is built on that same list, so the list is cleared
 * and refilled in place. A delete removes the row at one index from both mItems and the handler's
 * data.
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
import android.widget.BaseAdapter;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.activity.AuctionDetail;
import com.galleno.android.oldwine.activity.InviteDetail;
import com.galleno.android.oldwine.activity.PostDetail;
import com.galleno.android.oldwine.adapter.MessageListAdapter;
import com.galleno.android.oldwine.entity.Event;
import com.galleno.android.oldwine.interfaces.MessageCenterUnReadListener;
import com.galleno.android.oldwine.model.ListPageHandler;
import com.galleno.android.oldwine.model.MNotify;
import com.galleno.android.oldwine.model.OldWineRequestDataHook;
import com.galleno.android.oldwine.model.RequestListenDialog;
import com.galleno.android.oldwine.widget.OWListView;
import com.galleno.android.oldwine.widget.RequestListenPage;

import java.util.ArrayList;
import java.util.List;

import lib.common.model.json.JSONArray;
import lib.common.model.json.JSONObject;

/**
 * 评论消息
 * 
 */
public class CommentFragment extends Fragment implements
		AdapterView.OnItemLongClickListener,ListPageHandler.ListDataChangeListener, MessageCenterUnReadListener {
	private View mRootView;
	private OWListView mListView;
	private boolean isInit = false;
	private List<Object> mItems;
	private MessageListAdapter mAdapter;
	private RequestListenPage listPage;
	private ListPageHandler listPageHandler;
	/**
	 * Unread comment count, written only through setUnread.
	 */
	private int unRead = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registered before super.onCreate and unregistered in onDestroy, so the bus subscription
		// spans the fragment's life.
		App.getEventBus().register(this);
		super.onCreate(savedInstanceState);
		mItems = new ArrayList<Object>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mRootView = inflater.inflate(R.layout.fragment_message_list, container,
				false);
		mListView = (OWListView) mRootView.findViewById(R.id.listview);
		listPage = (RequestListenPage) mRootView.findViewById(R.id.lp_message_list);
		mListView.setOnItemLongClickListener(this);

		// If the root view already has a parent, every child of that parent is removed before the
		// view is returned.
		ViewGroup p = (ViewGroup) mRootView.getParent();
		if (p != null) {
			p.removeAllViewsInLayout();
		}
		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!isInit) {
			isInit = true;
		}
		// The list is built and loaded only for a logged-in user; otherwise listPageHandler stays
		// unset.
		if (App.getSuite().isLogined()) {
			getCommentList();
			listPageHandler.loadPage(false);
		}
	}
	@Override
	public void onDestroy() {
		App.getEventBus().unregister(this);
		super.onDestroy();
	}

	private void getCommentList() {
		listPageHandler = new ListPageHandler(mListView, listPage, "user/msgs",
				new JSONObject().put("type", 2), "m_id") {
			@Override
			protected void onClickItem(JSONObject itemData) {
				MNotify mNotify= new MNotify(itemData);
				if(mNotify!=null){
					// CType picks the target screen: 2 is PostDetail, 4 is AuctionDetail and 3 is
					// InviteDetail. CId goes as detail_id, TUId as user_id, and from_comment is
					// set to true.
					int type = mNotify.getCType();
					Intent intent = new Intent();
					intent.putExtra("detail_id",mNotify.getCId() );
					intent.putExtra("user_id",mNotify.getTUId() );
					intent.putExtra("from_comment", true);
					if(type==2){
						intent.setClass(getActivity(),PostDetail.class);
					}else if(type==4){
						intent.setClass(getActivity(),AuctionDetail.class);
					}else if(type==3){
						intent.setClass(getActivity(),InviteDetail.class);
					}
					startActivity(intent);
				}
			}

			@Override
			protected BaseAdapter getAdapter() {
				mAdapter = new MessageListAdapter(getActivity(), mItems);
				return mAdapter;
			}

			@Override
			protected JSONArray getListFromSuccessData(Object data) {
				return (JSONArray) data;
			}
		};
		listPageHandler.setDataChangeListener(this);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		if (!getActivity().isFinishing()) {
			AlertDialog dialog = new AlertDialog.Builder(getActivity())
					.setItems(new String[] { "删除评论" },
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// List positions count header views, so the header count is
									// subtracted: with one header, a long press on row 3 deletes
									// item 2.
									deleteComment(position
											- mListView
													.getHeaderViewsCount());
								}
							}).create();
			dialog.show();
		}
		return true;
	}

	private void deleteComment(final int position) {
		// The m_id is read from the MNotify at that index before sending, and the dialog shows the
		// "deleting" text while the request runs.
		App.getSuite().getIcc().new TextRequest().append("user/del_msg",
			new JSONObject().put("m_id", ((MNotify)mItems.get(position)).getMId()),
			new OldWineRequestDataHook() {
				@Override
				protected void onBusinessSuccess(Object data) {
					// Runs only after the server reports success, so a failed request leaves the
					// row in place.
					mItems.remove(position);
					// The handler's rows too, which a tap opens.
					listPageHandler.getData().remove(position);
					mAdapter.notifyDataSetChanged();
				}
			}).send(false, new RequestListenDialog(getActivity(),
				"删除中..."));
	}
	public boolean hasUnRead() {
		return unRead > 0;
	}
	public void setUnread(int count) {
		unRead = count;
		// A positive count switches the page widget to its next view; zero or less only stores the
		// count.
		if (count > 0) {
			showListView();
		}
	}
	public void checkUnRead() {
		if (getActivity() != null && !getActivity().isFinishing()) {
			// Skipped when the fragment is detached or its activity is finishing; this path loads
			// with true, the resume path with false.
			listPageHandler.loadPage(true);
		}
	}
	public void showListView() {
		if (getActivity() != null && !getActivity().isFinishing()) {
			listPage.showNext();
		}
	}
	@Override
	public void onDataChange(JSONArray newData) {
		// Replaces rather than appends: the whole new array is parsed into MNotify rows before the
		// adapter is told to redraw. Then an unread comment count of 0 is posted on every data
		// change, and any exception from posting is printed and ignored.
		if(mItems!=null){
			mItems.clear();
			mItems.addAll(MNotify.prase(newData));
			if(mAdapter!=null){
				mAdapter.notifyDataSetChanged();
			}
			try {
				App.getEventBus().post(new Event.UnReadCommentEvent(0));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	public void onMessageCeneterAll(Event.UnReadAllEvent event) {
		
	}
	@Override
	public void onMessageCeneterChat(Event.UnReadChatEvent event) {
		
	}
	@Override
	public void onMessageCeneterNotify(Event.UnReadNotifyEvent event) {
		
	}
	@Override
	public void onMessageCeneterComment(Event.UnReadCommentEvent event) {
		
	}

}
