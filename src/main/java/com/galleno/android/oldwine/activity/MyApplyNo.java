/*
 * Shows the rejection message prefixed with the user's nick from the cached profile, and offers a
 * button that reopens the application form.
 */
package com.galleno.android.oldwine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.R;

import lib.common.model.json.JSONObject;

/**
 * 认证未通过页面
 */
public class MyApplyNo extends BaseActivity {

	private TextView tvContent;
	private String info = ",你的资料已审核，很抱歉我们发现你提交的资料不符合实名认证的标准，请重新提交真实的资料进行审核。";
	private JSONObject myinfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_my_apply_no);

		tvContent = (TextView) findViewById(R.id.tv_content);

		myinfo = App.getSuite().getMyInfo();
		info = myinfo.getString("nick") + info;
		tvContent.setText(info);

		findViewById(R.id.tv_again).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sets the cached accredited state to 2 before opening MyApplyActivity, and
				// finishes so that Back does not return to this rejection page.
				myinfo.put("accredited", 2);
				// 再次申请
				Intent intent = new Intent(MyApplyNo.this, MyApplyActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}

}
