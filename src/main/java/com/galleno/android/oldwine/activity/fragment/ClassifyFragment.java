/*
 * Shows the posts of one category, fetched page by page from "posts/lists" with cate_id, and opens
 * either the post or its author's page. onCreateView builds a new ListPageHandler for each view,
 * switches the page widget with showNext, then starts loading. refresh lets a caller reload the
 * same category through that handler. hasInit lives on the instance, so it tells the first view
 * apart from a later rebuilt one.
 */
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

public class ClassifyFragment extends Fragment {
	private ListPageHandler listPageHandler;
	private int cateId;
	private boolean hasInit;
	/**
	 * cateId is fixed here and sent as the cate_id query value on every load.
	 */
	public ClassifyFragment(int cateId){
		this.cateId = cateId;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_message_list, container,
				false);
		final OWListView lv = (OWListView) view.findViewById(R.id.listview);
		final RequestListenPage lp = (RequestListenPage) view.findViewById(R.id.lp_message_list);
		listPageHandler = new ListPageHandler(lv, lp,
				"posts/lists",
				new JSONObject().put("cate_id",cateId), "p_id") {
			@Override
			protected void onClickItem(JSONObject itemData) {
				Intent intent = new Intent(getActivity(), PostDetail.class);
				intent.putExtra("detail_id", itemData.getInt("p_id"));
				intent.putExtra("user_id", itemData.getInt("u_id"));
				startActivity(intent);
			}

			@Override
			protected ListPageAdapter getAdapter() {
				return new ListPageAdapter(getActivity(),
						R.layout.item_post) {
					@Override
					protected void display(ViewHolder holder, Object itemData,
							int position) {
						TextView tv_time = (TextView) holder.getView(R.id.item_time);
						TextView tv_username = (TextView) holder.getView(R.id.item_username);
						ImageView iv_cover = (ImageView) holder.getView(R.id.item_cover);
						TextView tvTitle = (TextView) holder.getView(R.id.item_title);
						TextView tvContent = (TextView) holder.getView(R.id.item_content);
						final JSONObject item = (JSONObject)itemData;
						OWImages.listUrl(getActivity(), iv_cover, item.getString("cover"),
								holder, position, false);
						tv_time.setText(item.getString("publish_time"));
						tv_username.setText(item.getString("u_nick"));
						tvTitle.setText(item.getString("title"));
						tvContent.setText(item.getString("content"));
						
						// Only the nickname opens the user page; a tap elsewhere on the row goes
						// through onClickItem to PostDetail. The listener reads u_id from the item
						// bound at that moment, and binding a recycled row sets a new listener.
						tv_username.setOnClickListener(new View.OnClickListener() {
							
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
		lp.showNext();
		// The first view creation passes true and every later one false, because hasInit is set
		// right after and never reset.
		listPageHandler.loadPage(hasInit?false:true);
		hasInit=true;
		return view;
	}
	public void refresh(){
		// Works only after onCreateView has run, since listPageHandler is created there.
		listPageHandler.refresh();
	}
	
}
