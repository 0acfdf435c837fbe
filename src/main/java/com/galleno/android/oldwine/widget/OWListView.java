/*
 * Adapts RequestListenListView for this app: header and footer loading both use anim_loading_s3,
 * and list messages are forwarded to App.getInfoHandler().showMessage.
 */
package com.galleno.android.oldwine.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.R;

import lib.android.view.xlistview.RequestListenListView;

public class OWListView extends RequestListenListView {

	public OWListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected int getHeaderLoadingResId() {
		return R.anim.anim_loading_s3;
	}

	@Override
	protected int getFooterLoadingResId() {
		return R.anim.anim_loading_s3;
	}

	@Override
	protected void showMessage(String msg) {
		App.getInfoHandler().showMessage(msg);
	}

}
