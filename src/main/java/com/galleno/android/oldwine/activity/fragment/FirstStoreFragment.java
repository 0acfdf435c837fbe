/*
 * Fetches all sellers once from "user/sellers" with an empty query and shows them two per row,
 * each half opening that seller's user page. The RequestListenPage passed to send follows the
 * request, and showNoData is used in place of the list when the array is empty. The adapter is
 * created inside the success callback and reads the response array directly, so row p maps to
 * items 2p and 2p+1 of it.
 */
package com.galleno.android.oldwine.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.activity.UserPageActivity;
import com.galleno.android.oldwine.common.OWImages;
import com.galleno.android.oldwine.model.OldWineRequestDataHook;
import com.galleno.android.oldwine.widget.RequestListenPage;

import lib.android.entity.CommonAdapter;
import lib.android.entity.ViewHolder;
import lib.common.model.json.JSONArray;
import lib.common.model.json.JSONObject;

public class FirstStoreFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_first_store, container,
				false);
		final ListView listView = (ListView) view.findViewById(R.id.lv_store);
		final RequestListenPage page = (RequestListenPage) view.findViewById(R.id.lp);
		App.getSuite()
				.getIcc()
				.new TextRequest()
				.append("user/sellers", new JSONObject(),
						new OldWineRequestDataHook() {
							@Override
							protected void onBusinessSuccess(Object data) {
								final JSONArray list = (JSONArray) data;
								// An empty array shows the "no shops yet" message, and no adapter
								// is set.
								if(list.length()==0){
									page.showNoData("暂无商铺");
								}else{
									listView.setAdapter(new CommonAdapter(getActivity()) {
										@Override
										public Object getItem(int position) {
											// Returns the row index; display reads the array by
											// position instead of using this.
											return position;
										}
										@Override
										public int getCount() {
											// Rounds up so an odd last store still gets a row: 5
											// stores give 3 rows, 4 give 2, and 0 give 0.
											return list.length()%2 != 0?list.length()/2+1:list.length()/2;
										}
										
										@Override
										protected int getItemViewId(int viewType) {
											return R.layout.item_store;
										}

										@Override
										protected void display(
												ViewHolder holder, final int position) {
											// Row p's left store is index 2p; with 5 stores, row 2
											// shows index 4.
											final JSONObject itmeLeft = list.getJSONObject(position*2);
											holder.getTextView(R.id.item_store_one).setText(itmeLeft.getString("nick"));
											OWImages.listUrl(getActivity(), holder.getImageView(R.id.iv_left), itmeLeft.getString("face_thumb"),
													holder, position, true);
											holder.getView(R.id.ly_left).setOnClickListener(new View.OnClickListener() {
												
												@Override
												public void onClick(View v) {
													Intent intent = new Intent(getActivity(), UserPageActivity.class);
													intent.putExtra("user_id",itmeLeft.getInt("u_id") );
													startActivity(intent);
												}
											});
											// A right store exists only when index 2p+1 is below
											// the length. For row 2 of 5, index 5 is out of range,
											// so the right half is hidden.
											if(list.length()>(position*2)+1){
												// Shown again: the row may be the recycled last row.
												holder.getTextView(R.id.item_store_two).setVisibility(View.VISIBLE);
												holder.getView(R.id.ly_right).setVisibility(View.VISIBLE);
												final JSONObject itmeRight = list.getJSONObject(position*2+1);
												holder.getTextView(R.id.item_store_two).setText(itmeRight.getString("nick"));
												OWImages.listUrl(getActivity(), holder.getImageView(R.id.iv_right), itmeRight.getString("face_thumb"),
														holder, position, true);
												holder.getView(R.id.ly_right).setOnClickListener(new View.OnClickListener() {
													
													@Override
													public void onClick(View v) {
														Intent intent = new Intent(getActivity(), UserPageActivity.class);
														intent.putExtra("user_id",itmeRight.getInt("u_id") );
														startActivity(intent);
													}
												});
											}else{
												// INVISIBLE rather than GONE keeps the right half's
												// space, so the row keeps its layout with only the
												// left store showing.
												holder.getTextView(R.id.item_store_two).setVisibility(View.INVISIBLE);
												holder.getView(R.id.ly_right).setVisibility(View.INVISIBLE);
											}
										}
									});
								}
							}
						}).send(false, page);

		return view;
	}
}
