/*
 * Pending-review screen that puts the cached nick in front of a fixed message and shows it; it has
 * no actions and does not refresh after creation.
 */
package com.galleno.android.oldwine.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.R;

import lib.common.model.json.JSONObject;

/**
 * 认证审核中页面
 */
public class MyApplying extends BaseActivity {

	private TextView tvContent;
	private String info = "，你的资料已提交，我们会在1~5个工作日内完成资料审核，请耐心等候，审核通过之后，你将获得认证标识。";
	private JSONObject myinfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_my_apply_ing);

		tvContent = (TextView) findViewById(R.id.tv_content);

		myinfo = App.getSuite().getMyInfo();
		info = myinfo.getString("nick") + info;
		tvContent.setText(info);
	}
}
