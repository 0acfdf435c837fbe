/*
 * Shows one invitation's detail, loaded through a DetailHandler, and lets the user apply for it or
 * cancel an application. The handler passes each loaded record to showDetail. showDetail keeps the
 * record in mDetail, fills the header (time, place, head count range, cost, status badge, apply
 * button and applicant list), prepares sharing and the delete control, and restarts a countdown
 * whose end reloads the detail. onClick reads mDetail to decide whether the apply button sends an
 * apply request or asks before cancelling. Either request reloads the detail on success, which
 * runs showDetail again with the new state.
 */
package com.galleno.android.oldwine.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.common.Helper;
import com.galleno.android.oldwine.common.UMengManager;
import com.galleno.android.oldwine.model.CountDownTimer;
import com.galleno.android.oldwine.model.DetailHandler;
import com.galleno.android.oldwine.model.OldWineRequestDataHook;
import com.galleno.android.oldwine.model.RequestListenDialog;
import com.galleno.android.oldwine.widget.ApplysLayout;
import com.galleno.android.oldwine.widget.RequestListenPage;
import com.galleno.android.oldwine.widget.SharePane;

import lib.common.model.communication.IntegratedCommunicationClient;
import lib.common.model.communication.interfaces.RequestLiveListener;
import lib.common.model.json.JSONArray;
import lib.common.model.json.JSONObject;

public class InviteDetail extends DetailBase implements View.OnClickListener
{
	/**
	 * Read from the "detail_id" extra and sent as "i_id" in the apply and cancel requests.
	 */
	private int detailId;
	/**
	 * Holds the latest record given to showDetail. onClick reads status and is_apply from it.
	 */
	private JSONObject mDetail;
	/**
	 * Only one countdown runs at a time: showDetail stops the previous one before creating
	 * another, and onDestroy stops the last one.
	 */
	private CountDownTimer cd;
	private DetailHandler dh;
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auction_detail);
		final RequestListenPage page = (RequestListenPage)findViewById(R.id.lp);
		final ListView lvDetail = (ListView)findViewById(R.id.listView);
		findViewById(R.id.iv_more).setOnClickListener(this);
		final View headerView = getLayoutInflater().inflate(R.layout.header_invite_detail, lvDetail, false);
		// A missing extra gives 0.
		detailId = getIntent().getIntExtra("detail_id", 0);
		dh = new DetailHandler(this, 2, lvDetail, headerView, page)
		{
			@Override
			protected View getMiddleManView( )
			{
				return null;
			}
			@Override
			protected void showDetail( JSONObject detail )
			{
				mDetail = detail;
				
				// A fresh share pane is created on every load, before setShareData is called with
				// the current record.
				mSharePane = new SharePane(InviteDetail.this);
				setShareData(detail, 2, detail.getInt("i_id"));
				
				TextView tvExtraContent = (TextView)headerView.findViewById(R.id.tv_detail_extra_content);
				// Each %n starts a new line. The head count is shown as a range: for example,
				// min_num 2 and max_num 6 give "2~6".
				String extra = String.format("相约时间：%s%n相约地点：%s%n参与人数：%s%n人均费用：%s", detail.getString("date_time"), detail.getString("address"), detail.getInt("min_num") + "~" + detail.getInt("max_num"), detail.getString("cost"));
				tvExtraContent.setText(extra);
				tvExtraContent.setVisibility(View.VISIBLE);
				TextView tvInviteStatus = (TextView)headerView.findViewById(R.id.tv_invite_status);
				Button btnApply = (Button)headerView.findViewById(R.id.btn_apply);
				// Only an is_apply of exactly 1 counts as applied; any other value counts as not
				// applied.
				boolean isApply = detail.getInt("is_apply") == 1 ? true : false;
				// Statuses 1 and 2 offer applying. Status 3 shows either the applied state or a
				// gray closed button. Statuses 4 and 5 hide the button. Any other status leaves
				// the badge and the button as the layout or an earlier load left them.
				switch ( detail.getInt("status") )
				{
					case 1:
						tvInviteStatus.setText("约酒中");
						tvInviteStatus.setBackgroundResource(R.drawable.bg_status_green);
						btnApply.setVisibility(View.VISIBLE);
						if ( isApply )
						{
							btnApply.setText("报名成功");
							btnApply.setTextColor(0xff4285f4);
							btnApply.setBackgroundResource(R.drawable.bg_blue_boarder);
						} else
						{
							btnApply.setText("我要报名");
							btnApply.setBackgroundResource(R.drawable.bg_btn_blue_selector);
							btnApply.setTextColor(Color.WHITE);
						}
						break;
					case 2:
						tvInviteStatus.setText("约酒中，即将开始");
						tvInviteStatus.setBackgroundResource(R.drawable.bg_status_green);
						btnApply.setVisibility(View.VISIBLE);
						if ( isApply )
						{
							btnApply.setText("报名成功");
							btnApply.setTextColor(0xff4285f4);
							btnApply.setBackgroundResource(R.drawable.bg_blue_boarder);
						} else
						{
							btnApply.setText("我要报名");
							btnApply.setBackgroundResource(R.drawable.bg_btn_blue_selector);
							btnApply.setTextColor(Color.WHITE);
						}
						break;
					case 3:
						tvInviteStatus.setText("即将开始");
						tvInviteStatus.setBackgroundResource(R.drawable.bg_status_green);
						btnApply.setVisibility(View.VISIBLE);
						if ( isApply )
						{
							btnApply.setText("报名成功");
							btnApply.setTextColor(0xff4285f4);
							btnApply.setBackgroundResource(R.drawable.bg_blue_boarder);
						} else
						{
							btnApply.setText("报名结束");
							btnApply.setBackgroundResource(R.drawable.bg_btn_gray);
							btnApply.setTextColor(0xff999999);
						}
						break;
					case 4:
						tvInviteStatus.setText("约酒成功，活动结束");
						tvInviteStatus.setBackgroundResource(R.drawable.bg_status_orange);
						btnApply.setVisibility(View.GONE);
						break;
					case 5:
						tvInviteStatus.setText("约酒失败，报名人数不足");
						tvInviteStatus.setBackgroundResource(R.drawable.bg_status_gray);
						btnApply.setVisibility(View.GONE);
						break;
				}
				btnApply.setOnClickListener(InviteDetail.this);
				TextView tvTimeLeft = (TextView)headerView.findViewById(R.id.tv_invite_time_left);
				// Stopping the old timer first keeps a reload from leaving two timers updating
				// tvTimeLeft.
				if ( cd != null )
					cd.stop();
				// Counts down from time_left with the given prefix. When it finishes, the detail
				// is requested again, so the new status and button state are shown.
				cd = new CountDownTimer(detail.getLong("time_left"), tvTimeLeft, "距离约酒开始：")
				{
					@Override
					protected void onFinish( )
					{
						requestData();
					}
				};
				JSONArray jaApplys = detail.getJSONArray("applys");
				ApplysLayout tvApplyList = (ApplysLayout)headerView.findViewById(R.id.tv_apply_list);
				tvApplyList.initApplys(jaApplys);
				// Only the publisher may delete, and only while nobody has applied
				setDeleteVisibility(App.getSuite().isSelf(detail.getInt("u_id")) && jaApplys.length() == 0);
			}
			@Override
			protected void sendRequest( IntegratedCommunicationClient.TextRequest builder, RequestLiveListener listener )
			{
				builder.send(false, listener);
			}
		};
		dh.onCreate();
	}
	
	@Override
	protected void onDestroy( )
	{
		// The countdown is stopped with the screen, so its finish callback is not left to request
		// data afterwards.
		if ( cd != null )
			cd.stop();
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Only a RESULT_OK with request code 11 is kept from the UMeng SSO handler. Every other
		// result is passed to it, including code 11 with any other result code.
		if ( requestCode != 11 || resultCode != RESULT_OK )
			UMengManager.get().handleUMSsoResult(requestCode, resultCode, data);
	}
	
	public void onClickBackground( View view )
	{
		dh.hideSoftInput();
	}
	
	@Override
	public void onClick( View v )
	{
		switch ( v.getId() )
		{
			case R.id.iv_more:
				showSharePane(v);
				break;
			case R.id.btn_apply:
				// The decision uses the last loaded record, not the button text, so it follows the
				// same status and is_apply values that showDetail used.
				int status = mDetail.getInt("status");
				boolean isApply = mDetail.getInt("is_apply") == 1 ? true : false;
				// If not yet applied and status is 1 or 2, it applies once the login check passes.
				// If applied and status is 1 to 3, it asks for confirmation and then cancels. Any
				// other case does nothing, for example status 3 with no application.
				if ( !isApply && ( status == 2 || status == 1 ) )
				{
					if ( Helper.loginCheck(this) )
						App.getSuite().getIcc().new TextRequest()
							.append("invite/apply", new JSONObject().put("i_id", detailId), new OldWineRequestDataHook()
							{
								@Override
								protected void onBusinessSuccess( Object data )
								{
									App.getInfoHandler().showMessage("报名成功！");
									// Reloading redraws the button and applicant list for the new
									// state.
									dh.requestData();
								}
							})
							.send(false, new RequestListenDialog(this, "报名中"));
				} else if ( isApply && ( status == 2 || status == 1 || status == 3 ) )
					new AlertDialog.Builder(this)
						.setMessage("是否取消报名？")
						.setNegativeButton("取消", null)
						.setPositiveButton("确定", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick( DialogInterface dialog, int which )
							{
								// The dialog is closed before the cancel request starts, and that
								// request shows its own progress dialog.
								dialog.dismiss();
								App.getSuite().getIcc().new TextRequest()
									.append("invite/cancel", new JSONObject().put("i_id", detailId), new OldWineRequestDataHook()
									{
										@Override
										protected void onBusinessSuccess( Object data )
										{
											App.getInfoHandler().showMessage("取消报名成功！");
											dh.requestData();
										}
									}).send(false, new RequestListenDialog(InviteDetail.this, "取消报名中"));
							}
						})
						.show();
				break;
		}
	}
}
