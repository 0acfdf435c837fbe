/*
 * Sends the trimmed text of the advice field to the "common/feedback" endpoint as a JSON "content"
 * value, with a "提交中" progress dialog shown while the request runs. On business success a
 * thank-you toast appears and the field is cleared while the screen stays open. Empty input is
 * rejected with a toast and no request is made.
 */
package com.galleno.android.oldwine.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.model.OldWineRequestDataHook;
import com.galleno.android.oldwine.model.RequestListenDialog;

import lib.common.model.json.JSONObject;

public class SettingAdviceActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_advice);
		final EditText etAdvice = (EditText) findViewById(R.id.et_advice);
		findViewById(R.id.tv_post).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String advice = etAdvice.getText().toString().trim();
				// trim() before the check means input of only spaces counts as empty.
				if (!TextUtils.isEmpty(advice)) {
					App.getSuite()
							.getIcc()
							.new TextRequest()
							.append("common/feedback",
									new JSONObject().put("content", advice),
									new OldWineRequestDataHook() {
										@Override
										protected void onBusinessSuccess(
												Object data) {
											Toast.makeText(
													SettingAdviceActivity.this,
													"感谢您的意见。",
													Toast.LENGTH_SHORT).show();
											etAdvice.setText("");
										}
									}).send(true,
									new RequestListenDialog(
											SettingAdviceActivity.this, "提交中"));
				} else {
					Toast.makeText(SettingAdviceActivity.this, "提交建议不能为空",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
