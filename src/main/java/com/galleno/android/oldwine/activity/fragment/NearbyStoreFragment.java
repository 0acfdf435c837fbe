/*
 * Lists nearby stores in two columns. Each time the view is created, it sends one request to
 * "nearby/users" with type 2, the current coordinates, page 1 and a limit of 200, and reports
 * progress through the page widget. An empty result shows a no-data message. Otherwise an adapter
 * is set that puts two stores in each row. Tapping either half opens that store's user page by its
 * "u_id".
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
import com.galleno.android.oldwine.common.LocationManager;
import com.galleno.android.oldwine.common.OWImages;
import com.galleno.android.oldwine.model.OldWineRequestDataHook;
import com.galleno.android.oldwine.widget.RequestListenPage;

import lib.android.entity.CommonAdapter;
import lib.android.entity.ViewHolder;
import lib.common.model.json.JSONArray;
import lib.common.model.json.JSONObject;

/**
 * 附近商铺
 */
public class NearbyStoreFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_nearby_store, container,
				false);
		final ListView listView = (ListView) root.findViewById(R.id.list);
		final RequestListenPage page = (RequestListenPage) root
				.findViewById(R.id.lp_my_near);
		ViewGroup viewGroup = (ViewGroup) root.getParent();
		if (viewGroup != null) {
			viewGroup.removeAllViewsInLayout();
		}
		// Nothing is cached, so every new view sends a fresh request and replaces the previous
		// adapter.
		App.getSuite()
				.getIcc()
				.new TextRequest()
				.append("nearby/users",
						new JSONObject().put("type", 2)
								.put("lng",
										LocationManager.get().getLongitude())
								.put("lat",
										LocationManager.get().getLatitude())
								.put("page", 1).put("page_limit", 200),
						new OldWineRequestDataHook() {
							@Override
							protected void onBusinessSuccess(Object data) {
								// The success data is cast directly to an array; each element is
								// expected to carry "nick", "face" and "u_id".
								final JSONArray list = (JSONArray) data;
								if (list.length() == 0) {
									page.showNoData("暂无商铺");
								} else {
									listView.setAdapter(new CommonAdapter(
											getActivity()) {

										@Override
										public Object getItem(int position) {
											// Returns the row index, not a store, because each row
											// holds two stores.
											return position;
										}

										// two stores per row
										@Override
										public int getCount() {
											// Rounds up: 5 stores give 2 full rows plus 1 for the
											// odd store, so 3 rows; 4 stores give 2 rows.
											return list.length() % 2 != 0 ? (list
													.length() / 2 + 1) : list
													.length() / 2;
										}

										@Override
										protected int getItemViewId(int viewType) {
											return R.layout.item_store;
										}

										@Override
										protected void display(
												final ViewHolder holder,
												final int position) {

											// Row p shows stores 2p (left) and 2p+1 (right); for
											// example, row 2 shows stores 4 and 5.
											final JSONObject itmeLeft = list
													.getJSONObject(position * 2);
											holder.getTextView(
													R.id.item_store_one)
													.setText(itmeLeft
															.getString("nick"));
											OWImages.listUrl(
													getActivity(),
													holder.getImageView(R.id.iv_left),
													itmeLeft.getString("face"),
													holder, position, true);

											// Listeners are set again on every bind, so a recycled
											// row opens the store it now shows, captured in the
											// final local.
											holder.getView(R.id.ly_left)
													.setOnClickListener(
															new View.OnClickListener() {
																@Override
																public void onClick(
																		View v) {
																	Intent intent = new Intent(
																			getActivity(),
																			UserPageActivity.class);
																	intent.putExtra(
																			"user_id",
																			itmeLeft.getInt("u_id"));
																	startActivity(intent);
																}
															});
											// The right half exists only when 2p+1 is a valid
											// index; with 5 stores, row 2 would need index 5, so
											// its right half is hidden.
											if (list.length() > position * 2 + 1) {
												// Shown again: the row may be the recycled last row.
												holder.getTextView(
														R.id.item_store_two)
														.setVisibility(View.VISIBLE);
												holder.getView(R.id.ly_right)
														.setVisibility(View.VISIBLE);
												final JSONObject itmeRight = list
														.getJSONObject(position * 2 + 1);
												holder.getTextView(
														R.id.item_store_two)
														.setText(itmeRight
																.getString("nick"));

												OWImages.listUrl(
														getActivity(),
														holder.getImageView(R.id.iv_right),
														itmeRight
																.getString("face"),
														holder, position, true);
												holder.getView(R.id.ly_right)
														.setOnClickListener(
																new View.OnClickListener() {
																	@Override
																	public void onClick(
																			View v) {
																		Intent intent = new Intent(
																				getActivity(),
																				UserPageActivity.class);
																		intent.putExtra(
																				"user_id",
																				itmeRight
																						.getInt("u_id"));
																		startActivity(intent);
																	}
																});
											} else {
												// INVISIBLE rather than GONE, so the empty right
												// cell keeps its space in the layout.
												holder.getTextView(
														R.id.item_store_two)
														.setVisibility(
																View.INVISIBLE);
												holder.getView(R.id.ly_right)
														.setVisibility(
																View.INVISIBLE);
											}

										}
									});

								}

							}
						}).send(false, page);
		return root;
	}

}
