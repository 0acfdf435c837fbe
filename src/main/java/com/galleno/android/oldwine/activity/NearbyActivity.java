/*
 * Shows a paged list of nearby users and lets the signed-in user follow or unfollow them. Creation
 * registers for a location callback and starts a request. A received location or a pull-to-refresh
 * resets page to 1 and calls getUserList, while load-more raises page first. The success hook
 * replaces the rows on page 1 and appends them on later pages. Follow and unfollow replies update
 * the matching row through setItemRelation, and onDestroy clears the location listener.
 */
package com.galleno.android.oldwine.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.adapter.FriendAdapter;
import com.galleno.android.oldwine.common.Helper;
import com.galleno.android.oldwine.common.LocationManager;
import com.galleno.android.oldwine.interfaces.BusinessErrorListener;
import com.galleno.android.oldwine.model.MFriend;
import com.galleno.android.oldwine.model.OldWineRequestDataHook;
import com.galleno.android.oldwine.model.RequestListenDialog;
import com.galleno.android.oldwine.widget.Head;
import com.galleno.android.oldwine.widget.OWListView;
import com.galleno.android.oldwine.widget.RequestListenPage;

import java.util.ArrayList;
import java.util.List;

import lib.android.view.xlistview.XListView;
import lib.common.model.json.JSONObject;

/**
 * 附近的酒友
 * 
 * 
 */
public class NearbyActivity extends BaseActivity implements
		LocationManager.OnReceiveLocationListener, FriendAdapter.OnRelationClickListener,
		XListView.IXListViewListener, AdapterView.OnItemClickListener {

	private Head mHead;

	private OWListView mListView;

	private RequestListenPage lp;

	private FriendAdapter mAdapter;

	/**
	 * Backing list handed to mAdapter and mutated in place, so the adapter only shows changes
	 * after notifyDataSetChanged.
	 */
	private List<MFriend> mItems;

	/**
	 * One-based page number sent with each request, shared by refresh, load-more and the reply
	 * hooks, so a reply is read against whatever value page holds when it arrives.
	 */
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_near);
		mHead = (Head) findViewById(R.id.head);
		mListView = (OWListView) findViewById(R.id.list);
		lp = (RequestListenPage) findViewById(R.id.lp_my_near);

		mHead.setHeadText("附近的酒友");
		mItems = new ArrayList<MFriend>();
		mAdapter = new FriendAdapter(this, mItems);
		mAdapter.setOnRelationClickListener(this);
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(this);

		// The listener is set before the location is requested so that onReceiveLocation can start
		// the first page load; lp stays in its loading state until showNext or showNoData.
		LocationManager.get().setOnReceiveLocationListener(this);
		LocationManager.get().getLocation(false);
		lp.onStartRequest();
	}

	// 获取周围的人
	private void getUserList() {
		// Sends the current longitude, latitude and page; the list changes only later, in the
		// hook's callbacks.
		App.getSuite()
				.getIcc()
				.new TextRequest()
				.append(
						"nearby/users",
						new JSONObject()
								.put("lng", LocationManager.get().getLongitude())
								.put("lat", LocationManager.get().getLatitude())
								.put("page", page),
						new OldWineRequestDataHook() {

							@Override
							protected void onBusinessSuccess(Object data) {
								// Page 1 replaces rather than appends, so a refresh drops rows
								// loaded earlier.
								if (page == 1) {
									mItems.clear();
								}
								// Row count before appending, used below to count only the rows
								// this reply added.
								int held = mItems.size();
								if (data != null) {
									mItems.addAll(MFriend.prase(data));
								}
								lp.showNext();
								mAdapter.notifyDataSetChanged();
								mListView.stopRefresh();
								mListView.stopLoadMore();
								// Judged by the rows this page brought, not by all rows held: a
								// page of fewer than 10 rows is the last, e.g. 12 rows then 0.
								if (mAdapter != null
										&& mItems.size() - held < 10) {
									mListView.setPullLoadEnable(false);
								} else {
									mListView.setPullLoadEnable(true);
								}
							}
						}.setBusinessErrorListener(new BusinessErrorListener() {
							
							@Override
							public void onBusinessError(int code, String msg) {
								// Every business error shows the no-data state with the same
								// "定位失败" message, whatever the code.
								lp.showNoData("定位失败");
								mListView.stopRefresh();
								mListView.stopLoadMore();
								// The refused page is asked for again by the next load-more.
								if (page > 1) {
									page--;
								}
							}
						}))
				.send(false, null);
	}

	@Override
	public void onReceiveLocation() {
		// A new location always restarts the list from the first page.
		page = 1;
		getUserList();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the listener so LocationManager.get() no longer calls back into this finished
		// activity.
		LocationManager.get().setOnReceiveLocationListener(null);
	}

	/**
	 * 关注
	 * 
	 * @param userId
	 */
	public void focusUser(final int userId) {
		App.getSuite()
				.getIcc()
				.new TextRequest()
				.append(
						"user/friendcreate",
						new JSONObject().put("follow_uid", userId),
						new OldWineRequestDataHook() {

							@Override
							protected void onBusinessSuccess(Object data) {
								// The reply is cast to JSONObject and read for u_id and relation,
								// which are then applied to the matching row.
								JSONObject jo = (JSONObject) data;
								int uId = jo.getInt("u_id");
								int relation = jo.getInt("relation");
								// 设置关注栏目
								setItemRelation(uId, relation);
							}
						})
				.send(false, new RequestListenDialog(this, "关注中..."));
	}

	/**
	 * 取消关注
	 * 
	 * @param userId
	 */
	public void unFocusUser(final int userId) {
		App.getSuite()
				.getIcc()
				.new TextRequest()
				.append(
						"user/friendcancel",
						new JSONObject().put("cancel_uid", userId),
						new OldWineRequestDataHook() {

							@Override
							protected void onBusinessSuccess(Object data) {
								JSONObject jo = (JSONObject) data;
								int uId = jo.getInt("u_id");
								// After an unfollow the row returns to relation 1, the value
								// onRelationClick treats as "offer to follow".
								setItemRelation(uId, 1);
							}
						})
				.send(false, new RequestListenDialog(this, "删除中..."));
	}

	// 取关确认
	private void showConfirmDialog(final int userId) {
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle("温馨提示")
				.setMessage("确定要取消关注该用户吗?").setNegativeButton("取消", null)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						unFocusUser(userId);
					}
				}).create();
		dialog.show();
	}

	/**
	 * 设置该用户的关注状态
	 * 
	 * @param userId
	 * @param relation
	 */
	public void setItemRelation(int userId, int relation) {
		// Linear search: only the first row with this id is changed and redrawn. An id not in the
		// list changes nothing.
		for (MFriend f : mItems) {
			if (f.getUId() == userId) {
				f.setRelation(relation);
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	@Override
	public void onRelationClick(int userId, int relation) {
		// Runs only when loginCheck passes. Relation 1 follows at once, 2 and 3 ask for
		// confirmation before unfollowing, and any other value is ignored.
		if (Helper.loginCheck(this)) {
			switch (relation) {
			case 1: // 普通用户点击关注
				focusUser(userId);
				break;
			case 2: // 取消关注
			case 3: // 取消关注
				showConfirmDialog(userId);
				break;
			}
		}
	}

	@Override
	public void onRefresh(boolean fromUser) {
		page = 1;
		getUserList();
	}

	@Override
	public void onLoadMore(boolean fromUser) {
		// Raised before the request is sent; the error handler lowers it again so the same page
		// can be retried.
		page++;
		getUserList();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The click position counts header views too, so they are subtracted to get the row index;
		// for example, one header and position 1 give row 0.
		MFriend mFriend = mItems.get(position - mListView.getHeaderViewsCount());
		if (mFriend != null) {
			Intent intent = new Intent();
			intent.setClass(this, UserPageActivity.class);
			intent.putExtra("user_id", mFriend.getUId());
			startActivity(intent);
		}
	}
}
