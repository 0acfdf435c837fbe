/*
 * Form for starting an auction: pictures, title, end time, start price, bid step, floor price,
 * description and a free-shipping toggle. Publish checks the fields in a fixed order and stops at
 * the first failure. It then builds the payload with Publisher.publishAuction and hands it as a
 * string to PublishFinishActivity under the tag "Auction/publish". Leaving by back or by the
 * head's back button asks for confirmation while any field holds input, unless the form was
 * already published. The end time comes back from SelectTimeActivity under request code 4.
 */
package com.galleno.android.oldwine.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.common.Helper;
import com.galleno.android.oldwine.model.Publisher;
import com.galleno.android.oldwine.widget.Head;
import com.galleno.android.oldwine.widget.PublishImageSelecter;
import com.zcw.togglebutton.ToggleButton;

import lib.common.entity.InfoHandler;
import lib.common.model.json.JSONArray;

/**
 * 发起拍卖
 * 
 * 
 */
public class PublishAuctionActivity extends BaseActivity implements View.OnClickListener,ToggleButton.OnToggleChanged {
	private PublishImageSelecter grid;
	private EditText etTitle, etContent, etMinPrice, etAddPrice, etStartPrice;
	/**
	 * Set just before leaving after a publish, so exitCheck does not prompt on the way out.
	 */
	private boolean isPublish;
	private boolean freeShip;
	/**
	 * Milliseconds, as returned by SelectTimeActivity; 0 means not chosen, and both the publish
	 * check and exitCheck rely on that.
	 */
	private long endTime;
	private TextView tvEndTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_auction);

		grid = (PublishImageSelecter) findViewById(R.id.post_auction_grid);
		etTitle = (EditText) findViewById(R.id.post_auction_title);
		// The cursor stays hidden until the title is tapped, which turns it on in onClick.
		etTitle.setCursorVisible(false);
		etTitle.setOnClickListener(this);
		etContent = (EditText) findViewById(R.id.post_auction_describe);
		etMinPrice = (EditText) findViewById(R.id.post_auction_bottom_count);
		etAddPrice = (EditText) findViewById(R.id.post_auction_add_count);
		etStartPrice = (EditText) findViewById(R.id.post_auction_first_count);
		tvEndTime = (TextView) findViewById(R.id.post_end_time);
		ToggleButton tbFreeShip = (ToggleButton) findViewById(R.id.post_auction_tbutton);
		tbFreeShip.setOnToggleChanged(this);
		findViewById(R.id.post_auction_end_time).setOnClickListener(this);
		findViewById(R.id.tv_publish).setOnClickListener(this);
		tvEndTime.setOnClickListener(this);
		
		
		Head head = (Head) findViewById(R.id.head);
		head.setOnClickBackListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(exitCheck()){
					finish();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		if(exitCheck()){
			super.onBackPressed();
		}
	}
	
	private boolean exitCheck(){
		boolean isExit = true;
		// Any one piece of input triggers the prompt, including a selected picture or the toggle
		// left on.
		if (!isPublish && (grid.getSelectedPath().length() > 0
				|| freeShip
					|| !TextUtils.isEmpty(etTitle.getText())
						|| endTime > 0
							|| !TextUtils.isEmpty(etStartPrice.getText())
								|| !TextUtils.isEmpty(etAddPrice.getText())
									|| !TextUtils.isEmpty(etMinPrice.getText())
										|| !TextUtils.isEmpty(etContent.getText())
		)) {
			new AlertDialog.Builder(this)
			.setMessage("是否确定退出本次编辑？")
			.setNegativeButton("取消", null)
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			})
			.show();
			// Returns false so the caller does not finish; only the dialog's confirm button
			// finishes the activity.
			isExit = false;
		}
		return isExit;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result goes to grid first so picture-selection results are handled; the time is
		// read only for request code 4 with RESULT_OK.
		grid.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 4 && resultCode == Activity.RESULT_OK){// 选择时间
			endTime = data.getLongExtra("selected_time", 0);
			// %tF %<tT prints the date and then the time from the same argument, as yyyy-MM-dd
			// HH:mm:ss.
			tvEndTime.setText(String.format("%tF %<tT", endTime));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_publish:
			InfoHandler ih = App.getInfoHandler();
			JSONArray pics;
			// Checks run in order: pictures, title, time, start price, bid step, floor price and
			// content, and each failure shows its own message.
			if ((pics = grid.getSelectedPath()).length() == 0) {
				ih.showMessage("请选择图片");
				return;
			}
			String title;
			if ((title = Helper.emptyCheck(etTitle, "标题")) == null) {
				return;
			}
			if(endTime == 0){
				ih.showMessage("请选择时间");
				return;
			}
			String startPrice;
			if ((startPrice = Helper.emptyCheck(etStartPrice, "起拍价")) == null) {
				return;
			}
			String addPrice;
			if ((addPrice = Helper.emptyCheck(etAddPrice, "加价幅度")) == null) {
				return;
			}
			String minPrice;
			if ((minPrice = Helper.emptyCheck(etMinPrice, "保底价")) == null) {
				return;
			}
			// Integer.parseInt throws NumberFormatException on text that is not an int or is out
			// of int range.
			int start = Integer.parseInt(startPrice);
			int min = Integer.parseInt(minPrice);
			// The floor must be at least the start price: start 100 with floor 80 is rejected,
			// while 100 with 100 passes.
			if(start > min){
				App.getInfoHandler().showMessage("保底价不能小于起拍价");
				return;
			}
			String content;
			if ((content = Helper.emptyCheck(etContent, "内容")) == null) {
				return;
			}
			isPublish = true;// 成功
			// The end time goes from milliseconds to seconds, and then the fixed offset is
			// subtracted.
			Publisher p = Publisher.publishAuction(title, content,
					min, Integer.parseInt(addPrice),
					start, endTime / 1000 - 26, freeShip, pics);
			// The payload travels as a JSON string; PublishFinishActivity reads title, content and
			// the first entry of pics from it.
			startActivity(new Intent(this, PublishFinishActivity.class)
							.putExtra("publish_tag", "Auction/publish")
							.putExtra("publish_data", p.getData().toString()));
			// Finishes so going back from the finish screen does not return to the filled form.
			finish();
			break;
		case R.id.post_auction_title:
			etTitle.setCursorVisible(true);
			break;
		case R.id.post_auction_end_time:
		case R.id.post_end_time:// 选择时间
			startActivityForResult(new Intent(this, SelectTimeActivity.class), 4);
			break;
		}
	}
	
	/**隐藏键盘*/
	public void hideKeyboard(View v){
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	
	@Override
	public void onToggle(boolean arg0) {
		freeShip = arg0;
	}
}
