/*
 * Base for detail screens that share an item and toggle whether it is a favorite. setShareData has
 * to run first: it keeps the type and id sent with both favorite requests, reads the starting
 * state from is_favorite and creates the share pane. The pane's collect click then sends the
 * create or the delete request, depending on hasCollect.
 */
package com.galleno.android.oldwine.activity;

import android.view.View;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.model.OldWineRequestDataHook;
import com.galleno.android.oldwine.model.RequestListenDialog;
import com.galleno.android.oldwine.widget.SharePane;

import lib.common.model.json.JSONObject;

public class DetailBase extends BaseActivity implements
		SharePane.OnCollectClickListener {
	protected boolean hasCollect = false;
	protected JSONObject shareDetail;
	protected SharePane mSharePane;
	private int type;
	private int id;

	@Override
	public void onCollectClick() {
		if (hasCollect) {
			unCollect();
		} else
			collect();
	}

	protected void setShareData(JSONObject jo, int type, int id) {
		this.type = type;
		this.id = id;
		this.shareDetail = jo;
		// Only the value 1 counts as already a favorite.
		hasCollect = 1 == shareDetail.getInt("is_favorite");
		mSharePane = new SharePane(this);
		mSharePane.setOnCollectClickListener(this);
	}

	protected void showSharePane(View view) {
		if (mSharePane != null) {
			// The thumbnail comes from the first entry of pics, so the detail needs at least one
			// picture.
			mSharePane.show(view, shareDetail.getString("title"),
					shareDetail.getString("content"), shareDetail
							.getJSONArray("pics").getJSONObject(0)
							.getString("pic_thumb"), shareDetail
							.getString("share"), hasCollect);
		}
	}

	// 收藏
	private void collect() {
		App.getSuite()
				.getIcc()
				.new TextRequest()
				.append("common/create_favorite",
						new JSONObject().put("type", type).put("id", id),
						new OldWineRequestDataHook() {
							@Override
							protected void onBusinessSuccess(Object data) {
								// The flag flips only in the success hook, so a failed request
								// leaves the toggle where it was.
								hasCollect = true;
								App.getInfoHandler().showMessage("收藏成功");

							}
						})
				.send(false,
						new RequestListenDialog(DetailBase.this, "收藏中..."));

	}

	// 取消收藏
	private void unCollect() {
		App.getSuite()
				.getIcc()
				.new TextRequest()
				.append("common/del_favorite",
						new JSONObject().put("type", type).put("id", id),
						new OldWineRequestDataHook() {
							@Override
							protected void onBusinessSuccess(Object data) {
								hasCollect = false;
								App.getInfoHandler().showMessage("取消收藏成功");
							}
						})
				.send(false,
						new RequestListenDialog(DetailBase.this, "取消收藏中..."));
	}
}
