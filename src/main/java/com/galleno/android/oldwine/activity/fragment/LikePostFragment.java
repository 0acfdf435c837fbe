package com.galleno.android.oldwine.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.activity.PostDetail;
import com.galleno.android.oldwine.activity.UserPageActivity;
import com.galleno.android.oldwine.common.OWImages;
import com.galleno.android.oldwine.model.ListPageHandler;
import com.galleno.android.oldwine.widget.OWListView;
import com.galleno.android.oldwine.widget.RequestListenPage;

import lib.android.entity.ViewHolder;
import lib.common.model.json.JSONArray;
import lib.common.model.json.JSONObject;

public class LikePostFragment extends Fragment {

	private static LikePostFragment instance;
	
	public static Fragment getInstance(){
		if (instance ==null) return new LikePostFragment();
		return instance ;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_listholer, container, false);
		init(view);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		pageHandler.loadPage(false);
	}
	
	private ListPageHandler pageHandler;
	private void init(View view) {
		OWListView lv = (OWListView) view.findViewById(R.id.list_fragment);
		RequestListenPage lp = (RequestListenPage) view.findViewById(R.id.lp_fragment);
        pageHandler = new ListPageHandler(lv, lp, "user/posts", new JSONObject().put("type", 3), "id") {

			@Override
			protected void onClickItem(JSONObject itemData) {
				Intent intent = new Intent(getActivity(), PostDetail.class);
				intent.putExtra("detail_id", itemData.getInt("p_id"));
				intent.putExtra("user_id", itemData.getInt("u_id"));
				startActivity(intent);
			}
			@Override
			protected ListPageAdapter getAdapter() {
				return new ListPageAdapter(getActivity(), R.layout.item_post) {
					@Override
					protected void display(ViewHolder holder, Object itemData, int position) {
						TextView tvTime = (TextView) holder.getView(R.id.item_time);
						TextView tvUsername = (TextView) holder.getView(R.id.item_username);
						ImageView ivCover = (ImageView) holder.getView(R.id.item_cover);
						TextView tvTitle = (TextView) holder.getView(R.id.item_title);
						TextView tvContent = (TextView) holder.getView(R.id.item_content);
						
						final JSONObject item = (JSONObject) itemData;
						
						tvTime.setText(item.getString("publish_time"));
						tvUsername.setText(item.getString("u_nick"));
						ivCover.setImageResource(R.drawable.default_pic);
						//列表加载缩略图
						OWImages.listUrl(getActivity(), ivCover, item.getString("cover"),holder, position, false);
						tvTitle.setText(item.getString("title"));
						tvContent.setText(item.getString("content"));
						tvUsername.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(getActivity(), UserPageActivity.class);
								intent.putExtra("user_id", item.getInt("u_id"));
								startActivity(intent);
							}
						});
					}
				};
			}

			@Override
			protected JSONArray getListFromSuccessData(Object data) {
				return (JSONArray) data;
			}
		};
	
	}


}
