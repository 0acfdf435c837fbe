/*
 * Shows the signed-in user's timeline from user/timeline as a paged list, and finishes at once
 * when Helper.loginCheck fails. ListPageHandler does the loading through three overrides: it gets
 * its adapter from getAdapter, reads rows from the success data and hands item clicks back. Each
 * data change is copied into mItems, the list the adapter reads. A clicked row opens a post,
 * auction or invite detail, chosen by its type.
 */
package com.galleno.android.oldwine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.adapter.TimeLineAdapter2;
import com.galleno.android.oldwine.common.Helper;
import com.galleno.android.oldwine.model.ListPageHandler;
import com.galleno.android.oldwine.model.MTimeLine;
import com.galleno.android.oldwine.widget.OWListView;
import com.galleno.android.oldwine.widget.RequestListenPage;

import java.util.ArrayList;
import java.util.List;

import lib.common.model.json.JSONArray;
import lib.common.model.json.JSONObject;

public class FriendsActivity extends BaseActivity implements View.OnClickListener,
		ListPageHandler.ListDataChangeListener {
	private TextView tv_title;
	private ImageView iv_back;
	private OWListView listView;
	private RequestListenPage lp;
	private ListPageHandler listPageHandler;
	/**
	 * The same list instance is handed to the adapter, so onDataChange refills it in place instead
	 * of replacing it.
	 */
	private List<MTimeLine> mItems;
	private TimeLineAdapter2 mAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friends);
		tv_title = (TextView) findViewById(R.id.tv_head);
		iv_back = (ImageView) findViewById(R.id.iv_back);

		listView = (OWListView) findViewById(R.id.friend_list);
		lp = (RequestListenPage) findViewById(R.id.lp_friend);

		tv_title.setOnClickListener(this);
		iv_back.setOnClickListener(this);
		mItems = new ArrayList<MTimeLine>();
		if (Helper.loginCheck(this)) {
			listPageHandler = new ListPageHandler(listView, lp,
					"user/timeline", new JSONObject(), "t_id") {

				@Override
				protected void onClickItem(JSONObject itemData) {
					MTimeLine mTimeLine = new MTimeLine(itemData);
					if (mTimeLine != null) {
						Intent intent = new Intent();
						intent.putExtra("user_id", mTimeLine.getUId());
						// Type 1 opens a post, 3 an auction and 2 an invite. detail_id carries the
						// id that matches the type, and user_id is added first in each case.
						if (mTimeLine.getType() == 1) {
							int pid = mTimeLine.getPId();
							intent.putExtra("detail_id", pid);
							intent.setClass(FriendsActivity.this,
									PostDetail.class);
						} else if (mTimeLine.getType() == 3) {
							int aid = mTimeLine.getAId();
							intent.putExtra("detail_id", aid);
							intent.setClass(FriendsActivity.this,
									AuctionDetail.class);
						} else if (mTimeLine.getType() == 2) {
							int iid = mTimeLine.getIId();
							intent.putExtra("detail_id", iid);
							intent.setClass(FriendsActivity.this,
									InviteDetail.class);
						}
						startActivity(intent);
					}

				}

				@Override
				protected BaseAdapter getAdapter() {
					mAdapter = new TimeLineAdapter2(FriendsActivity.this,
							mItems);
					return mAdapter;
				}

				@Override
				protected JSONArray getListFromSuccessData(Object data) {
					// The success data is taken to be the row array itself.
					return (JSONArray) data;
				}
			};
			listPageHandler.setDataChangeListener(this);
			listPageHandler.loadPage(true);
		} else {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		}
	}

	public void onClickBackground(View view) {
	}

	@Override
	public void onDataChange(JSONArray newData) {
		// mItems is cleared and refilled with the rows parsed from newData, then the adapter is
		// told so the list redraws from the shared list.
		if(mItems!=null){
			mItems.clear();
			mItems.addAll(MTimeLine.prase(newData));
			if(mAdapter!=null){
				mAdapter.notifyDataSetChanged();
			}
		}
	}
}
