/*
 * Shows one auction's details, its bid list and a bid dialog, using a DetailHandler that runs the
 * loading. showDetail fills the header and starts a countdown that reloads the page when it ends.
 * sendRequest adds a fetch of the whole bid list, which displayBidList renders. leadPrice is
 * shared: it is seeded from the detail's max_price and overwritten by the top bid each time the
 * list is drawn. getNextBidPrice uses it both to pre-fill the bid dialog and to validate the price
 * entered.
 */
package com.galleno.android.oldwine.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.common.Helper;
import com.galleno.android.oldwine.common.OWImages;
import com.galleno.android.oldwine.common.UMengManager;
import com.galleno.android.oldwine.model.CountDownTimer;
import com.galleno.android.oldwine.model.DetailHandler;
import com.galleno.android.oldwine.model.OldWineRequestDataHook;
import com.galleno.android.oldwine.model.RequestListenDialog;
import com.galleno.android.oldwine.widget.RequestListenPage;
import com.galleno.android.oldwine.widget.SharePane;

import lib.common.model.communication.IntegratedCommunicationClient;
import lib.common.model.communication.interfaces.RequestLiveListener;
import lib.common.model.json.JSONArray;
import lib.common.model.json.JSONObject;

public class AuctionDetail extends DetailBase implements OnClickListener {
	/**
	 * status takes 1, 2 or 3 in showDetail. A leadPrice of 0 means no bid yet, and userId is the
	 * auction owner's id.
	 */
	private int auctionId, status, leadPrice, userId;
	/**
	 * Replaced on every detail load and stopped on destroy, so at most one timer updates
	 * tvEndTime.
	 */
	private CountDownTimer cd;
	private View lvHeader, showMoreBids;
	private DetailHandler dh;
	private ImageView iv_more;
	/**
	 * Must be non-null before displayBidList runs. Both bid list responses assign it.
	 */
	private JSONArray bidData;
	/**
	 * Built once on the first bid click and reused after that.
	 */
	private AlertDialog bidDialog;
	private EditText etBidPrice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auction_detail);
		// Falls back to 0 when the intent carries no "detail_id" extra.
		auctionId = getIntent().getIntExtra("detail_id", 0);

		ListView lv = (ListView) findViewById(R.id.listView);
		iv_more = (ImageView) findViewById(R.id.iv_more);
		iv_more.setOnClickListener(this);

		// render details header
		lvHeader = getLayoutInflater().inflate(R.layout.header_auction_detail,
				lv, false);
		showMoreBids = lvHeader.findViewById(R.id.tv_bid_list_view_more);
		showMoreBids.setOnClickListener(this);

		RequestListenPage page = (RequestListenPage) findViewById(R.id.lp);
		dh = new DetailHandler(this, 3, lv, lvHeader, page) {
			@Override
			protected void showDetail(JSONObject detail) {
				// Seeds leadPrice so getNextBidPrice gives a correct minimum even before the bid
				// list arrives.
				leadPrice = detail.getInt("max_price");
				userId = detail.getInt("u_id");
				lvHeader.findViewById(R.id.tv_post).setVisibility(
						detail.getInt("free_shipping") == 1 ? View.VISIBLE
								: View.GONE);

				TextView tvAuctionStatus = (TextView) lvHeader
						.findViewById(R.id.tv_auction_status);
				status = detail.getInt("status");
				String statusStr = null;
				// Status 3 with leadPrice 0 shows the "no bidders" failure text. Any other status
				// leaves statusStr null.
				switch (status) {
				case 1:
					statusStr = "";
					tvAuctionStatus.setBackgroundResource(R.drawable.bg_status_green);
					break;
				case 2:
					statusStr = "";
					tvAuctionStatus.setBackgroundResource(R.drawable.bg_status_orange);
					break;
				case 3:
					if (leadPrice > 0)
						statusStr = "";
					else
						statusStr = "拍卖失败，无人出价";
					tvAuctionStatus.setBackgroundResource(R.drawable.bg_status_gray);
					break;
				}
				tvAuctionStatus.setText(statusStr);

				TextView tvEndTime = (TextView) lvHeader
						.findViewById(R.id.tv_end_time);
				// The previous timer is stopped first, so a reload cannot leave two timers writing
				// the same view.
				if (cd != null)
					cd.stop();
				cd = new CountDownTimer(detail.getLong("time_left"),
						tvEndTime, "") {
					@Override
					protected void onFinish() {
						// Reloading when time runs out lets the header pick up the status the
						// server now reports.
						requestData();
					}
				};

				Button btnBid = (Button) lvHeader.findViewById(R.id.btn_bid);
				// Bidding is offered only while status is 1. The click goes to this activity's
				// onClick under R.id.btn_bid.
				if (status == 1) {
					btnBid.setVisibility(View.VISIBLE);
					btnBid.setText("");
					btnBid.setBackgroundResource(R.drawable.bg_btn_blue_selector);
					btnBid.setOnClickListener(AuctionDetail.this);
				} else {
					btnBid.setVisibility(View.GONE);
				}

				TextView tvStartMoney = (TextView) lvHeader
						.findViewById(R.id.tv_start_money);
				tvStartMoney.setText(String.format("", detail.getInt("start_price")));

				TextView tvAddMoney = (TextView) lvHeader
						.findViewById(R.id.tv_add_money);
				tvAddMoney.setText(String.format("", detail.getInt("add_price")));

				mSharePane = new SharePane(AuctionDetail.this);
				setShareData(detail, 3, detail.getInt(""));
			}

			@Override
			protected void sendRequest(IntegratedCommunicationClient.TextRequest builder,
					RequestLiveListener listener) {
				// Asking for page 1 with an Integer.MAX_VALUE limit fetches every bid in a single
				// page.
				builder.append("auction/bid_lists", new JSONObject()
						.put("page", 1).put("page_limit", Integer.MAX_VALUE)
						.put("", auctionId),
						new OldWineRequestDataHook() {
							@Override
							protected void onBusinessSuccess(Object data) {
								bidData = (JSONArray) data;
								// The delete control is shown only to the auction's owner, and
								// only while nobody has bid.
								dh.setDeleteVisibility(App.getSuite()
										.isSelf(userId)
										&& bidData.length() == 0);
								displayBidList(false);
							}
						}).send(false, listener);
			}

			@Override
			protected View getMiddleManView() {
				return null;
			}
		};
		dh.onCreate();
	}

	@Override
	protected void onDestroy() {
		if (cd != null)
			cd.stop();
		super.onDestroy();
	}

	private void displayBidList(boolean showAll) {
		// Example: 8 bids with showAll false give showMore true, so 5 rows are drawn and the "view
		// more" link shows. With showAll true, all 8 rows are drawn and the link is hidden.
		boolean showMore = bidData.length() > 5 && !showAll;
		showMoreBids.setVisibility(showMore ? View.VISIBLE : View.GONE);
		ViewGroup bidListView = (ViewGroup) lvHeader
				.findViewById(R.id.layout_bid_list);
		// Old rows are cleared first, so redrawing after a bid or a "view more" click does not
		// duplicate entries.
		bidListView.removeAllViews();
		int length = showMore ? 5 : bidData.length();
		for (int i = 0; i < length; i++) {
			View bidItemView = getLayoutInflater().inflate(
					R.layout.item_auction_bid, bidListView, false);

			ImageView ivHead = (ImageView) bidItemView
					.findViewById(R.id.iv_head);
			TextView tvName = (TextView) bidItemView
					.findViewById(R.id.tv_user_name);
			final JSONObject itemData = bidData.getJSONObject(i);
			OWImages.showUrl(this, ivHead,
					itemData.getString("u_face_url"), true);
			tvName.setText(itemData.getString("u_nick"));

			TextView tvMoney = (TextView) bidItemView
					.findViewById(R.id.tv_money);
			int money = itemData.getInt("price");
			tvMoney.setText(String.format("", money));

			TextView tvTime = (TextView) bidItemView.findViewById(R.id.tv_time);
			tvTime.setText(itemData.getString("create_time"));

			ImageView ivStatus = (ImageView) bidItemView
					.findViewById(R.id.iv_status);
			// Row 0 is treated as the leading bid. It is drawn in red and its icon depends on
			// status: lead for 1, out for 3, deal otherwise. Later rows are grey with the out
			// icon.
			if (i > 0) {
				tvMoney.setTextColor(0xFF333333);
				ivStatus.setImageResource(R.drawable.ico_out);
			} else {
				// Keeps leadPrice equal to the top listed bid, so the next minimum follows the
				// newest list.
				leadPrice = money;
				tvMoney.setTextColor(0xFFAE0F0F);
				switch (status) {
				case 1:
					ivStatus.setImageResource(R.drawable.ico_lead);
					break;
				case 3:
					ivStatus.setImageResource(R.drawable.ico_out);
					break;
				default:
					ivStatus.setImageResource(R.drawable.ico_deal);
					break;
				}
			}

			// Tapping the name or the avatar opens UserPageActivity for that bidder.
			OnClickListener listener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(AuctionDetail.this,
							UserPageActivity.class).putExtra("user_id",
							itemData.getInt("")));
				}
			};
			tvName.setOnClickListener(listener);
			ivHead.setOnClickListener(listener);

			// The divider is hidden on the last row only when no "view more" link follows it.
			if (i == length - 1 && !showMore)
				bidItemView.findViewById(R.id.line_bid_divider).setVisibility(
						View.GONE);
			bidListView.addView(bidItemView);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result except request code 11 returning RESULT_OK is handed to UMeng's SSO result
		// handling.
		if (requestCode != 11 || resultCode != RESULT_OK)
			UMengManager.get().handleUMSsoResult(requestCode, resultCode, data);
	}

	public void onClickBackground(View view) {
		dh.hideSoftInput();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_more:
			showSharePane(view);
			break;
		case R.id.btn_dialog_bid:
			// Continues only when emptyCheck returns a non-null value for the field.
			String price = Helper.emptyCheck(etBidPrice, "");
			if (price != null) {
				long bidPrice = Long.parseLong(price);
				// Example: with leadPrice 100 and add_price 10 the minimum is 110. Entering 105
				// shows a message and keeps the dialog open.
				if (bidPrice >= getNextBidPrice()) {
					bidDialog.dismiss();
					// The bid and a fresh bid list fetch go in one chained request, so the list
					// shows the new bid once it succeeds. A RequestListenDialog tracks the
					// request.
					App.getSuite()
							.getIcc()
							.new TextRequest()
							.append("auction/bid",
									new JSONObject().put("", auctionId).put("price",
											bidPrice),
									new OldWineRequestDataHook() {
										@Override
										protected void onBusinessSuccess(Object data) {
											App.getInfoHandler().showMessage("");
										}
									})
							.append("auction/bid_lists",
									new JSONObject().put("page", 1)
											.put("page_limit", Integer.MAX_VALUE)
											.put("", auctionId),
									new OldWineRequestDataHook() {
										@Override
										protected void onBusinessSuccess(Object data) {
											bidData = (JSONArray) data;
											displayBidList(false);
										}
									}).send(false, new RequestListenDialog(this, ""));
				} else
					App.getInfoHandler().showMessage("");
			}
			break;
		case R.id.btn_bid:
			// Users who are not logged in get no dialog.
			if (!Helper.loginCheck(this))
				return;
			int addPrice = dh.getDetailData().getInt("add_price");
			// The newly inflated view is used only when the dialog is first built. Later clicks
			// drop it and reach the reused dialog through etBidPrice.
			View dialogView = getLayoutInflater()
					.inflate(R.layout.dialog_bid, null);
			if (bidDialog == null) {
				bidDialog = new AlertDialog.Builder(this).setView(dialogView).create();
				TextView tvAddPrice = (TextView) dialogView
						.findViewById(R.id.tv_dialog_add_price);
				// Set only when the dialog is built, so the add-price label keeps the value from
				// the first open.
				tvAddPrice.setText(String.format("", addPrice));
				dialogView.findViewById(R.id.btn_dialog_bid).setOnClickListener(
						this);
				etBidPrice = (EditText) dialogView
						.findViewById(R.id.et_dialog_bid_price);
			}
			// look the label up in the view the dialog actually shows
			TextView tvCurrentPrice = (TextView) etBidPrice.getRootView()
					.findViewById(R.id.tv_dialog_top_price);
			// Shows the current lead, or the starting price when nobody has bid.
			tvCurrentPrice.setText(String.format("",
					 leadPrice > 0 ? leadPrice
					: dh.getDetailData().getInt("start_price")));
			bidDialog.show();
			// Pre-fills the smallest price the check in onClick accepts and puts the cursor at the
			// end of it.
			etBidPrice.setText(getNextBidPrice() + "");
			etBidPrice.setSelection(etBidPrice.getText().length());
			// Delayed so the dialog window is already up before focus and the soft keyboard are
			// requested.
			etBidPrice.postDelayed(new Runnable() {
				@Override
				public void run() {
					etBidPrice.requestFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(etBidPrice, 0);
				}
			}, 200);
			break;
		case R.id.tv_bid_list_view_more:
			displayBidList(true);
			break;
		}
	}

	/**
	 * Example: leadPrice 0 with start_price 50 returns 50. leadPrice 120 with add_price 20 returns
	 * 140.
	 */
	private int getNextBidPrice() {
		JSONObject detailData = dh.getDetailData();
		return leadPrice > 0 ? leadPrice + detailData.getInt("add_price")
				: detailData.getInt("start_price");
	}
}
