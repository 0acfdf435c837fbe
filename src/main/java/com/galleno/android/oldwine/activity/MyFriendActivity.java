/*
 * Lists either the followers or the followed users of a given user, chosen by the friendType extra
 * (2 or 3), and pages through them with a ListPageHandler. The handler calls back onDataChange
 * with the loaded data. Each row's relation button either sends a follow request or, after
 * confirmation, an unfollow request. The server's reply updates the matching MFriend in mItems and
 * refreshes the adapter through setItemRelation.
 */
package com.galleno.android.oldwine.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.BaseAdapter;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.adapter.FriendAdapter;
import com.galleno.android.oldwine.common.Helper;
import com.galleno.android.oldwine.model.ListPageHandler;
import com.galleno.android.oldwine.model.MFriend;
import com.galleno.android.oldwine.model.OldWineRequestDataHook;
import com.galleno.android.oldwine.model.RequestListenDialog;
import com.galleno.android.oldwine.widget.Head;
import com.galleno.android.oldwine.widget.OWListView;
import com.galleno.android.oldwine.widget.RequestListenPage;

import java.util.ArrayList;
import java.util.List;

import lib.common.model.json.JSONArray;
import lib.common.model.json.JSONObject;

/**
 * 关注/粉丝通用页面
 */
public class MyFriendActivity extends BaseActivity implements FriendAdapter.OnRelationClickListener,
		ListPageHandler.ListDataChangeListener {

	public static final int FRIEND_FANS = 2; // 粉丝
	public static final int FRIEND_FOLLOW = 3; // 关注
	public static final String INTENT_PARAM = "friendType";

	private List<MFriend> mItems;
	private FriendAdapter mAdapter;
	private OWListView mListView;
	private Head mHead;
	private RequestListenPage lp;
	private ListPageHandler ph;

	/**
	 * Defaults to 0 when the extra is missing; then no handler is built and no list request is
	 * sent.
	 */
	private int type = 0; // 2：粉丝，3：关注
	/**
	 * Target user's id from the user_id extra, -1 if absent; it is sent as u_id.
	 */
	private int userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_my_near);

		Intent intent = this.getIntent();
		type = intent.getIntExtra(INTENT_PARAM, 0);
		init();
		lp.onStartRequest();
		if (type == FRIEND_FANS || type == FRIEND_FOLLOW) {
			initPageHandler();
			ph.loadPage(true);
		}
	}

	// 初始化数据
	private void init() {
		mItems = new ArrayList<MFriend>();
		mHead = (Head) findViewById(R.id.head);
		mListView = (OWListView) findViewById(R.id.list);
		lp = (RequestListenPage) this.findViewById(R.id.lp_my_near);
		if (type == FRIEND_FANS) {
			mHead.setHeadText("粉丝");
			userId = this.getIntent().getIntExtra("user_id", -1);
		} else if (type == FRIEND_FOLLOW) {
			userId = this.getIntent().getIntExtra("user_id", -1);
			mHead.setHeadText("关注");
		}
	}

	// 粉丝和关注请求
	private void initPageHandler() {
		String tag = "";
		JSONObject jo = new JSONObject();
		String max_id = "";

		// Both endpoints take the same u_id parameter and page on the f_id key; only the endpoint
		// tag differs.
		if (type == FRIEND_FANS) {// 获取粉丝列表
			tag = "user/fans";
			jo.put("u_id", userId);
			max_id = "f_id";
		} else if (type == FRIEND_FOLLOW) {// 获取关注列表
			tag = "user/follows";
			jo.put("u_id", userId);
			max_id = "f_id";
		}

		ph = new ListPageHandler(mListView, lp, tag, jo, max_id) {

			@Override
			protected void onClickItem(JSONObject itemData) {
				// Builds the row's MFriend from the clicked item's JSON and opens UserPageActivity
				// with its user id as user_id.
				MFriend mFriend = new MFriend(itemData);
				if (mFriend != null) {
					Intent intent = new Intent();
					intent.setClass(MyFriendActivity.this, UserPageActivity.class);
					intent.putExtra("user_id", mFriend.getUId());
					MyFriendActivity.this.startActivity(intent);
				}
			}

			@Override
			protected BaseAdapter getAdapter() {
				// The adapter shares mItems, so onDataChange only has to refill that list and
				// notify.
				mAdapter = new FriendAdapter(MyFriendActivity.this, mItems);
				mAdapter.setOnRelationClickListener(MyFriendActivity.this);
				return mAdapter;
			}

			@Override
			protected JSONArray getListFromSuccessData(Object data) {
				// The success payload is used directly as the array of rows.
				return (JSONArray) data;
			}
		};

		ph.setDataChangeListener(this);
	}

	public void focusUser(final int userId) {
		App.getSuite().getIcc().new TextRequest()
				.append("user/friendcreate", new JSONObject().put("follow_uid", userId),
						new OldWineRequestDataHook() {
							@Override
							protected void onBusinessSuccess(Object data) {
								JSONObject jo = (JSONObject) data;

								// The reply carries the user id and the new relation, and that
								// relation replaces the row's current one.
								int uId = jo.getInt("u_id");
								int relation = jo.getInt("relation");

								setItemRelation(uId, relation);
							}
						}
				).send(false, new RequestListenDialog(this, "关注中..."));
	}

	public void unFocusUser(final int userId) {
		App.getSuite().getIcc().new TextRequest()
				.append("user/friendcancel", new JSONObject().put("cancel_uid", userId),
						new OldWineRequestDataHook() {
							@Override
							protected void onBusinessSuccess(Object data) {
								JSONObject jo = (JSONObject) data;
								int uId = jo.getInt("u_id");
								// After unfollowing, the row's relation becomes 1, which
								// onRelationClick maps back to a follow action.
								setItemRelation(uId, 1);
							};
						}
				).send(false, new RequestListenDialog(this, "删除中..."));
	}

	private void showConfirmDialog(int userId) {
		final int uId = userId;
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle("温馨提示")
				.setMessage("确定要取消关注该用户吗?")
				.setNegativeButton("取消", null)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						unFocusUser(uId);
					}
				}).create();
		dialog.show();
	}

	public void setItemRelation(int userId, int relation) {
		// Stops at the first row with this id; if no row matches, nothing is refreshed.
		for (MFriend f : mItems) {
			if (f.getUId() == userId) {
				f.setRelation(relation);
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	@Override
	public void onRelationClick(final int userId, int relation) {
		if (!Helper.loginCheck(this))// 判断是否登陆
			return;

		// Relation 1 follows right away; 2 and 3 ask for confirmation and then unfollow; any other
		// value does nothing.
		switch (relation) {
		case 1:
			focusUser(userId);
			break;

		case 2:
		case 3:
			showConfirmDialog(userId);
			break;
		default:
			break;
		}
	}

	@Override
	public void onDataChange(JSONArray newData) {
		// Replaces the contents of mItems with the parsed newData instead of appending to them.
		if (mItems != null) {
			mItems.clear();
			mItems.addAll(MFriend.prase(newData));
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}
}
