/*
 * Fetches the user's verified details from user/verify_info while a progress dialog is shown, then
 * fills the page from two sources. Real name and phone come from the response; nick, badge and
 * avatar come from the cached profile.
 */
package com.galleno.android.oldwine.activity;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.common.Helper;
import com.galleno.android.oldwine.model.OldWineRequestDataHook;
import com.galleno.android.oldwine.model.RequestListenDialog;

import lib.common.model.json.JSONObject;

/**
 * 认证通过页面
 */
public class MyApplyOk extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_my_apply_ok);

		RequestListenDialog rpi = new RequestListenDialog(this, "获取验证中");
		App.getSuite().getIcc().new TextRequest()
				.append("user/verify_info", new JSONObject(), new OldWineRequestDataHook() {

					@Override
					protected void onBusinessSuccess(Object data) {
						// Runs only on business success; otherwise the views keep their layout
						// defaults.
						display(data);
					}
				}
		).send(false, rpi);
	}

	private void display(Object data) {
		JSONObject jo = (JSONObject) data;
		JSONObject myinfo = App.getSuite().getMyInfo();

		TextView tvNick = (TextView) this.findViewById(R.id.tv_nick);
		TextView tvName = (TextView) this.findViewById(R.id.tv_name);
		TextView tvPhone = (TextView) this.findViewById(R.id.tv_tel);
		ImageView ivIcon = (ImageView) this.findViewById(R.id.iv_icon);
		ImageView ivVip = (ImageView) this.findViewById(R.id.apply_vip);

		tvNick.setText(myinfo.getString("nick"));
		tvName.setText(jo.getString("real_name"));
		tvPhone.setText(jo.getString("phone"));
		// The badge counts as accredited only when the cached accredited value is exactly 1;
		// verify_type is passed on unchanged.
		Helper.setImageVip(myinfo.getInt("accredited") == 1, myinfo.getInt("verify_type"), ivVip);
		Helper.showMyHead(this, ivIcon, false);

	}

}
