/*
 * Shows a paged list of auctions from the "user/auctions" endpoint queried with type 2, and opens
 * the auction detail screen when a row is tapped. A ListPageHandler built in init owns the list
 * view and the page-state widget. This fragment only supplies the row click, the binding of each
 * row's layout and the way the array is taken out of the response. init runs from onCreateView, so
 * the handler exists before onStart asks it to load, and each new view gets a new handler.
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
import com.galleno.android.oldwine.activity.AuctionDetail;
import com.galleno.android.oldwine.common.OWImages;
import com.galleno.android.oldwine.model.ListPageHandler;
import com.galleno.android.oldwine.widget.OWListView;
import com.galleno.android.oldwine.widget.RequestListenPage;

import lib.android.entity.ViewHolder;
import lib.common.model.json.JSONArray;
import lib.common.model.json.JSONObject;

public class AuctionParticipateFragment extends Fragment {
	private ListPageHandler listPageHandler;
	private static AuctionParticipateFragment cachedInstance;
	/**
	 * Returns cachedInstance when it is set, otherwise a new fragment that is not stored in it.
	 */
	public static Fragment getInstance() {
		return cachedInstance == null ? new AuctionParticipateFragment()
				: cachedInstance;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_listholer, container,
				false);
		init(view);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so coming back to the fragment loads the list again; the false flag
		// goes to the handler as it is.
		listPageHandler.loadPage(false);
	}

	private void init(View view) {
		final OWListView lv = (OWListView) view.findViewById(R.id.list_fragment);
		final RequestListenPage lp = (RequestListenPage) view.findViewById(R.id.lp_fragment);
		// The trailing "id" names an item field passed to the handler along with the endpoint and
		// the query.
		listPageHandler = new ListPageHandler(lv, lp,
				"user/auctions",
				new JSONObject().put("type", 2), "id") {
			@Override
			protected void onClickItem(JSONObject itemData) {
				Intent intent = new Intent(getActivity(), AuctionDetail.class);
				// Both ids come from the tapped row's JSON: a_id is sent as detail_id and u_id as
				// user_id.
				intent.putExtra("detail_id", itemData.getInt("a_id"));
				intent.putExtra("user_id", itemData.getInt("u_id"));
				startActivity(intent);
			}

			@Override
			protected ListPageAdapter getAdapter() {
				return new ListPageAdapter(getActivity(),
						R.layout.item_auction) {
					@Override
					protected void display(ViewHolder holder, Object itemData,
							int position) {
						ImageView iv_cover = (ImageView) holder.getView(R.id.item_auction_cover);
						TextView tv_title = (TextView) holder.getView(R.id.item_auction_title);
						TextView tv_text = (TextView) holder.getView(R.id.item_auction_text);
						TextView tv_money = (TextView) holder.getView(R.id.item_auction_money);
						TextView tv_state = (TextView) holder.getView(R.id.item_auction_state);
						TextView tv_time = (TextView) holder.getView(R.id.item_time);
						TextView tv_name = (TextView) holder.getView(R.id.item_auction_username);
						JSONObject item = (JSONObject)itemData;
						OWImages.listUrl(getActivity(), iv_cover, item.getString("cover"),
								holder, position, false);
						tv_title.setText(item.getString("title"));
						// Status picks the badge. 1 is green ("in auction") with the leading bid,
						// 2 is orange ("auction succeeded") with the final price, and any other
						// value, including 0 or a negative, falls to the gray "auction failed"
						// branch.
						int status = item.getInt("status");
						int max_price = item.getInt("max_price");
						if(status==1){
							tv_state.setText("拍卖中");
							tv_state.setBackgroundResource(R.drawable.bg_status_green);
							// With max_price 350 the row shows the leading-price label and "￥350".
							// With 0 or below it shows the no-bid text and clears the amount,
							// since a recycled row would otherwise keep its old price.
							if(max_price>0){
								tv_text.setText("领先价：");
								tv_money.setText("￥"+max_price);
							}else{
								tv_text.setText("暂无出价");
								tv_money.setText("");
							}
						}else if(status==2){
							tv_state.setText("拍卖成功");
							tv_state.setBackgroundResource(R.drawable.bg_status_orange);
							// This branch prints the price even when it is 0, which gives "￥0".
							tv_text.setText("成交价:");
							tv_money.setText("￥"+max_price);
						}else{
							tv_state.setText("拍卖失败");
							tv_state.setBackgroundResource(R.drawable.bg_status_gray);
							if(max_price>0){
								// A failed auction with bids shows the last bid; without any it
								// shows the "nobody bid" text and an empty amount.
								tv_text.setText("最后出价：");
								tv_money.setText("￥"+max_price);
							}else{
								tv_text.setText("无人出价");
								tv_money.setText("");
							}
						}
						tv_time.setText(item.getString("publish_time"));
						tv_name.setText(item.getString("u_nick"));
					}
				};
			}

			@Override
			protected JSONArray getListFromSuccessData(Object data) {
				// The success payload must be the array itself; any other type fails this cast.
				return (JSONArray) data;
			}
		};
	}
}
