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
import com.galleno.android.oldwine.activity.AuctionDetail;
import com.galleno.android.oldwine.activity.UserPageActivity;
import com.galleno.android.oldwine.common.OWImages;
import com.galleno.android.oldwine.model.ListPageHandler;
import com.galleno.android.oldwine.widget.OWListView;
import com.galleno.android.oldwine.widget.RequestListenPage;

import lib.android.entity.ViewHolder;
import lib.common.model.json.JSONArray;
import lib.common.model.json.JSONObject;

public class LikeAuctionFragment extends Fragment {

	private static LikeAuctionFragment instance;
	
	public static Fragment getInstance(){
		if (instance ==null) return new LikeAuctionFragment();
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
        pageHandler = new ListPageHandler(lv, lp, "user/auctions", new JSONObject().put("type", 5), "id") {
			@Override
			protected void onClickItem(JSONObject itemData) {
				Intent intent = new Intent(getActivity(), AuctionDetail.class);
				intent.putExtra("detail_id", itemData.getInt("a_id"));
				intent.putExtra("user_id", itemData.getInt("u_id"));
				startActivity(intent);
			}
			@Override
			protected ListPageAdapter getAdapter() {
				return new ListPageAdapter(getActivity(), R.layout.item_auction) {
					@Override
					protected void display(ViewHolder holder, Object itemData, int position) {
						ImageView iv_cover = (ImageView) holder.getView(R.id.item_auction_cover);
						TextView tv_title = (TextView) holder.getView(R.id.item_auction_title);
						TextView tv_text = (TextView) holder.getView(R.id.item_auction_text);
						TextView tv_money = (TextView) holder.getView(R.id.item_auction_money);
						TextView tv_state = (TextView) holder.getView(R.id.item_auction_state);
						TextView tv_time = (TextView) holder.getView(R.id.item_time);
						TextView tv_name = (TextView) holder.getView(R.id.item_auction_username);
						
						final JSONObject item = (JSONObject) itemData;

						OWImages.listUrl(getActivity(), iv_cover, item.getString("cover"), holder, position, false);
						tv_title.setText(item.getString("title"));
						
						int status = item.getInt("status");
						int max_price = item.getInt("max_price");
						if (status == 1) {
							tv_state.setText("拍卖中");
							tv_state.setBackgroundResource(R.drawable.bg_status_green);
							if (max_price>0) {
								tv_text.setText("领先价：");
								tv_money.setText("￥"+max_price);
							}else {
								tv_text.setText("暂无出价");
								tv_money.setText("");
							}
						} else if (status == 2) {
							tv_state.setText("拍卖成功");
							tv_state.setBackgroundResource(R.drawable.bg_status_orange);
							tv_text.setText("成交价:");
							tv_money.setText("￥"+max_price);
						} else {
							tv_state.setText("拍卖失败");
							tv_state.setBackgroundResource(R.drawable.bg_status_gray);
							if (max_price>0) {
								tv_text.setText("最后出价：");
								tv_money.setText("￥"+max_price);
							}else {
								tv_text.setText("无人出价");
								tv_money.setText("");
							}
						}
						tv_time.setText(item.getString("publish_time"));
						tv_name.setText(item.getString("u_nick"));
						tv_name.setOnClickListener(new View.OnClickListener() {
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
