/*
 * Confirmation screen after a publish. It parses the publish_data JSON and shows its first
 * picture, title and content. It uses publish_tag to choose which list screen and which publish
 * screen its two buttons open. "Auction/publish" maps to auctions and "invite/publish" to
 * invitations; any other tag, including a missing one, maps to posts. Each button starts its
 * target and then finishes this screen.
 */
package com.galleno.android.oldwine.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.common.OWImages;
import com.galleno.android.oldwine.common.UMengManager;

import lib.common.model.json.JSONObject;

/** 发布完成 */
public class PublishFinishActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Both class fields are set in onCreate before the buttons get their listeners, so onClick
	 * never sees them null.
	 */
	private Class<? extends Activity> listClass;
	
	private Class<? extends Activity> publishClass;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publish_finish);
		String tag = getIntent().getStringExtra("publish_tag");
		JSONObject jo = new JSONObject(getIntent().getStringExtra("publish_data"));
		// 内容展示
		String title = jo.getString("title");
		String content = jo.getString("content");
		// The cover is pics[0], so the payload needs at least one picture; the auction form
		// refuses to publish without one.
		String cover = jo.getJSONArray("pics").getString(0);
		ImageView ivCover = (ImageView) findViewById(R.id.iv_share_cover);
		OWImages.showUrl(this, ivCover, cover, false);
		TextView tvTitle = (TextView) findViewById(R.id.tv_share_title);
		tvTitle.setText(title);// 标题
		TextView tvContent = (TextView) findViewById(R.id.tv_share_content);
		tvContent.setText(content);// 内容
		// 继续发布响应
		String publishTag;
		// Calling equals on the literal means a null tag falls through to the post branch instead
		// of throwing.
		if ("Auction/publish".equals(tag)) {// 拍卖
			publishTag = "拍卖";
			listClass = AuctionListActivity.class;
			publishClass = PublishAuctionActivity.class;
		} else if ("invite/publish".equals(tag)) {// 约酒
			publishTag = "约酒";
			listClass = InvitationListActivity.class;
			publishClass = PublishInvitationActivity.class;
		} else {// 帖子
			publishTag = "帖子";
			listClass = ClassifyActivity.class;
			publishClass = PublishPostActivity.class;
		}
		Button btnShowList = (Button) findViewById(R.id.btn_show_list);
		btnShowList.setText("看看" + publishTag);
		btnShowList.setOnClickListener(this);
		Button btnPublish = (Button) findViewById(R.id.btn_publish_new);
		btnPublish.setText("继续发布" + publishTag);
		btnPublish.setOnClickListener(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is forwarded to the UMeng SSO handler.
		UMengManager.get().handleUMSsoResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_show_list:
			startActivity(new Intent(this, listClass));
			// Finishes so that back from the opened screen skips this confirmation.
			finish();
			break;
		case R.id.btn_publish_new:
			startActivity(new Intent(this, publishClass));
			finish();
			break;
		}
	}
}
