/*
 * Shows the user's notifications (messages of type 1) through a paging handler. Tapping an item
 * opens a screen chosen by the item's type, and a long press offers deletion. onCreate registers
 * with the event bus and creates mItems. onCreateView binds the list and page. onResume, when the
 * user is logged in, builds a fresh handler and loads the first page. Each data change refills
 * mItems, which the handler's adapter also shows, and posts an unread-notify event with a count of
 * 0. checkUnRead depends on the handler built in onResume.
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
import com.galleno.android.oldwine.activity.MyApplyNo;
import com.galleno.android.oldwine.activity.MyApplyOk;
import com.galleno.android.oldwine.activity.PostDetail;
import com.galleno.android.oldwine.activity.UserPageActivity;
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

public class NotifyFragment extends Fragment implements
		AdapterView.OnItemLongClickListener, ListPageHandler.ListDataChangeListener,MessageCenterUnReadListener {
	private View mRootView;
	private OWListView mListView;
	private RequestListenPage lp;
	private MessageListAdapter mAdapter;
	/**
	 * Shared with the adapter made in getAdapter, so it must be changed in place, never replaced.
	 */
	private List<Object> mItems;
	private boolean isInit = false;
	private ListPageHandler ph;
	// 提醒未读消息数
	private int unRead = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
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
		lp = (RequestListenPage) mRootView.findViewById(R.id.lp_message_list);
		mListView.setOnItemLongClickListener(this);
		ViewGroup viewGroup = (ViewGroup) mRootView.getParent();
		if (viewGroup != null) {
			viewGroup.removeAllViewsInLayout();
		}
		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!isInit) {
			isInit = true;
		}
		if (App.getSuite().isLogined()) {
			// A new handler replaces the previous one on every resume while logged in, and its
			// first page is loaded.
			getNotifyList();
			ph.loadPage(false);
		}

	}

	@Override
	public void onDestroy() {
		App.getEventBus().unregister(this);
		super.onDestroy();
	}

	private void getNotifyList() {
		// Requests "user/msgs" with type 1 and passes "m_id" to the handler along with the list
		// and page views.
		ph = new ListPageHandler(mListView, lp, "user/msgs",
				new JSONObject().put("type", 1), "m_id") {

			@Override
			protected void onClickItem(JSONObject itemData) {
				MNotify mNotify = new MNotify(itemData);
				if (mNotify != null) {
					// Types 2, 3 and 4 open the post, invite or auction detail with "detail_id"
					// and "user_id"; type 1 opens the user page; types 5 and 6 open the apply
					// result screens without extras.
					final int type = mNotify.getCType();
					Intent intent = new Intent();
					if (type == 2) {
						intent.setClass(NotifyFragment.this.getActivity(), PostDetail.class);
						intent.putExtra("detail_id", mNotify.getCId());
						intent.putExtra("user_id", mNotify.getTUId());
					} else if (type == 4) {
						intent.setClass(NotifyFragment.this.getActivity(), AuctionDetail.class);
						intent.putExtra("detail_id", mNotify.getCId());
						intent.putExtra("user_id", mNotify.getTUId());
					} else if (type == 3) {
						intent.setClass(NotifyFragment.this.getActivity(), InviteDetail.class);
						intent.putExtra("detail_id", mNotify.getCId());
						intent.putExtra("user_id", mNotify.getTUId());
					} else if (type == 1) {
						intent.setClass(NotifyFragment.this.getActivity(), UserPageActivity.class);
						intent.putExtra("user_id", mNotify.getTUId());
					} else if (type == 5) {
						intent = new Intent(NotifyFragment.this.getActivity(), MyApplyOk.class);
					} else if (type == 6) {
						intent = new Intent(NotifyFragment.this.getActivity(), MyApplyNo.class);
					}
					NotifyFragment.this.startActivity(intent);
				}
			}

			@Override
			protected BaseAdapter getAdapter() {
				// The adapter wraps mItems itself, so onDataChange and deleteNotify only need to
				// change that list and notify.
				NotifyFragment.this.mAdapter = new MessageListAdapter(NotifyFragment.this.getActivity(),
						NotifyFragment.this.mItems);
				return NotifyFragment.this.mAdapter;
			}

			@Override
			protected JSONArray getListFromSuccessData(Object data) {
				return (JSONArray) data;
			}
		};
		ph.setDataChangeListener(this);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setItems(new String[] { "删除通知" },
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// List positions include header rows; with one header, tapping
								// position 3 deletes mItems[2].
								deleteNotify(position
										- mListView.getHeaderViewsCount());
							}
						}).create();
		dialog.show();
		return true;
	}

	private void deleteNotify(final int position) {
		// The id is read now so the asynchronous callback can find the item even if indices have
		// shifted.
		final int mId = ((MNotify) mItems.get(position)).getMId();
		App.getSuite()
				.getIcc()
				.new TextRequest()
				.append("user/del_msg",
						new JSONObject().put("m_id", mId),
						new OldWineRequestDataHook() {
							@Override
							protected void onBusinessSuccess(Object data) {
								// The item is removed only after the server reports success, found
								// by its m_id, as the list may have been reloaded meanwhile.
								for (int i = 0; i < mItems.size(); i++) {
									if (((MNotify) mItems.get(i)).getMId() == mId) {
										mItems.remove(i);
										// The handler's rows too, which a tap opens.
										ph.getData().remove(i);
										break;
									}
								}
								// Called even when no matching id was found, which simply redraws
								// the current list.
								mAdapter.notifyDataSetChanged();
							}
						}).send(false, new RequestListenDialog(getActivity(),
						"删除中..."));
	}

	public boolean hasUnRead() {
		return unRead > 0;
	}

	/**
	 * Only a positive count reveals the list; zero is just stored.
	 */
	public void setUnread(int unRead) {
		this.unRead = unRead;
		if (unRead > 0) {
			showListView();
		}
	}

	public void checkUnRead() {
		if (getActivity() != null && !getActivity().isFinishing()) {
			// Called from outside; it does nothing once the activity is gone or finishing.
			ph.loadPage(true);
		}
	}

	public void showListView() {
		if (getActivity() != null && !getActivity().isFinishing()) {
			lp.showNext();
		}
	}

	@Override
	public void onDataChange(JSONArray newData) {
		if (mItems != null) {
			// Cleared and refilled rather than replaced, so the adapter keeps pointing at the same
			// list.
			mItems.clear();
			mItems.addAll(MNotify.prase(newData));
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
			// Announces zero unread notifications after each load; anything post throws is
			// printed, and the refresh still counts as done.
			try {
				App.getEventBus().post(new Event.UnReadNotifyEvent(0));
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
