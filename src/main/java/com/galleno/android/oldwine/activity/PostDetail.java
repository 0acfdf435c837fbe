/*
 * Shows one post's detail by handing the list view, an inflated header and the loading page to a
 * DetailHandler created with type 1. The handler calls showDetail once the post loads, which fills
 * the share data, shows delete only for the user's own post, and stores the post id and title. The
 * middle-man pane later reads that id and title. Clicks open either the share pane or the agent
 * pane, and most activity results go to the UMeng SSO handler.
 */
package com.galleno.android.oldwine.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.common.UMengManager;
import com.galleno.android.oldwine.model.DetailHandler;
import com.galleno.android.oldwine.widget.OfficialAgentPane;
import com.galleno.android.oldwine.widget.RequestListenPage;

import lib.common.model.communication.IntegratedCommunicationClient;
import lib.common.model.communication.interfaces.RequestLiveListener;
import lib.common.model.json.JSONObject;

/**
 * 帖子详情
 * 
 * 
 */
public class PostDetail extends DetailBase implements View.OnClickListener {

	/** 中间人提示 */
	private Dialog agentDialog;
	
	private DetailHandler dh;
	
	private ImageView iv_more;

	private OfficialAgentPane mOfficialAgentPane;
	
	/**
	 * Set only in showDetail, so until the detail loads postId is 0 and postTitle is null, and
	 * those are the values a middle-man click passes to the pane.
	 */
	private int postId;
	
	private String postTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_detail);
		
		// 弹出中间人提示窗
		View ivMiddleMan = findViewById(R.id.iv_middle_man);
		ivMiddleMan.setOnClickListener(this);
		
		iv_more = (ImageView) findViewById(R.id.iv_more);
		iv_more.setOnClickListener(this);
		
		ListView lvDetail = (ListView) findViewById(R.id.listView);
		// Inflated against lvDetail so layout params are resolved, but not attached; DetailHandler
		// receives it separately.
		View headerView = getLayoutInflater().inflate(R.layout.header_post_detail, lvDetail, false);
		RequestListenPage rlp = (RequestListenPage) findViewById(R.id.lp_post_d);
		// Each request is sent with send(false, listener), and ivMiddleMan is returned so the
		// handler can reach that view.
		dh = new DetailHandler(this, 1, lvDetail, headerView, rlp) {
			
			@Override
			protected void showDetail(JSONObject detail) {
				setShareData(detail, 1, detail.getInt("p_id"));
				// The delete option is visible only when the post's u_id is the signed-in user.
				setDeleteVisibility(App.getSuite().isSelf(detail.getInt("u_id")));
				
				postId = detail.getInt("p_id");
				postTitle = detail.getString("title");
			}
			
			@Override
			protected void sendRequest(IntegratedCommunicationClient.TextRequest builder,
					RequestLiveListener listener) {
				builder.send(false, listener);
			}
			
			@Override
			protected View getMiddleManView() {
				return ivMiddleMan;
			}
		};
		dh.onCreate();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result with request code 11 and RESULT_OK is not forwarded; every other result goes to
		// the UMeng SSO handler.
		if (!(requestCode == 11 && resultCode == Activity.RESULT_OK)) {
			UMengManager.get().handleUMSsoResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_more:
			showSharePane(v);
			break;
		case R.id.iv_middle_man:
			// The pane is created on the first click and reused afterwards.
			if(mOfficialAgentPane == null){
				mOfficialAgentPane = new OfficialAgentPane(this);
			}
			mOfficialAgentPane.show(v, postId, postTitle);
			break;
		}
	}
	
	// 空余处点击隐藏输入法
	public void onClickBackground(View v) {
		// Hides the soft keyboard through DetailHandler.
		dh.hideSoftInput();
	}
}
