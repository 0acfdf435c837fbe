/*
 * Wraps a content view with a status page that follows a request's lifecycle: a loading animation
 * on start, an error with an optional retry, a no-data message, or the content once the request
 * finishes. Child 0 is the status page and child 1 is the content, which onFinish reveals through
 * showNext. The request layer drives the page through the listener callbacks. showNoData is called
 * from outside and sets a flag that blocks the delayed switch to content.
 */
package com.galleno.android.oldwine.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.galleno.android.oldwine.R;

import lib.common.model.communication.interfaces.RequestLiveListener;

public class RequestListenPage extends ViewSwitcher implements RequestLiveListener {

	private ViewGroup layoutError;
	private ViewGroup layoutLoading;
	private ImageView iv_loading;
	private TextView tvNoData;
	private TextView tvErrorMsg;
	private TextView tvRetry;
	private View.OnClickListener retry;
	/**
	 * Set by showNoData and cleared by onStartRequest; the delayed runnable in onFinish reads it.
	 */
	private boolean noData;

	public RequestListenPage(Context context,AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RequestListenPage(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context){
		LayoutInflater.from(context).inflate(R.layout.widget_request_listen_page, this, true);

		layoutError = (ViewGroup)findViewById(R.id.layout_request_error);
		layoutLoading = (ViewGroup)findViewById(R.id.layout_request_loading);
		
		tvNoData = (TextView)findViewById(R.id.tv_request_no_data);
		
		tvErrorMsg =(TextView) findViewById(R.id.tv_request_info);
		tvRetry =(TextView) findViewById(R.id.tv_request_retry);
		
		iv_loading=(ImageView) layoutLoading.findViewById(R.id.iv_loading);
	}

	/**
	 * Must be set before an error is shown, because showError attaches whatever listener is stored
	 * at that moment.
	 */
	public void setOnClickRetryListener(View.OnClickListener retry){
		this.retry = retry;
	}

	/**
	 * Returns to the status page, hides the loading and no-data views, stops the animation and
	 * shows the message. The retry button appears only when showRetry is true.
	 */
	private void showError(String msg,boolean showRetry){
		showPrevious();
		layoutError.setVisibility(View.VISIBLE);
		
		stopAnim();
		
		layoutLoading.setVisibility(View.GONE);
		tvNoData.setVisibility(View.GONE);

		tvRetry.setVisibility(showRetry?View.VISIBLE:View.GONE);
		tvRetry.setOnClickListener(retry);
		tvErrorMsg.setText(msg);
	}

	public void showNoData(String msg){
		noData=true;
		
		showPrevious();
		layoutError.setVisibility(View.GONE);
		
		stopAnim();
		
		layoutLoading.setVisibility(View.GONE);

		tvNoData.setVisibility(View.VISIBLE);
		// A null message keeps the text already shown.
		if (msg!=null) {
			tvNoData.setText(msg);
		}
	}

	@Override
	public void onCancel() {

	}

	@Override
	public void onNoConnection() {
		// Shown without a retry button, unlike the connection-error case.
		showError("无网络连接",false);
	}

	@Override
	public void onStartRequest() {
		noData=false;
		showPrevious();
		layoutError.setVisibility(View.GONE);
		
		tvNoData.setVisibility(View.GONE);

		layoutLoading.setVisibility(View.VISIBLE);
		
		startAnim();
	}

	@Override
	public void onConnectionError(Object e) {
		// Posted to the view's message queue, so the error is drawn on the UI thread whichever
		// thread calls. onNoConnection, by contrast, calls showError directly.
		post(new Runnable() {
			
			@Override
			public void run() {
				showError("抱歉，网络出错",true);
			}
		});
	}

	@Override
	public void onFinish(Object data) {
		// Waits 200 ms before switching to content, and never switches when no-data was reported;
		// checked then, as the answer's hooks report it on the UI thread after this call.
		postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(!noData){
					showNext();
				}
			}
		},200);
	}

	/**
	 * Both overrides move only from the other child, so repeated calls stay on the current page
	 * instead of cycling back.
	 */
	@Override
	public void showPrevious() {
		if (getDisplayedChild() == 1) {
			super.showPrevious();
		}
	}

	@Override
	public void showNext() {
		if (getDisplayedChild()==0) {
			super.showNext();
		}
	}
	
	private void startAnim() {
		if(iv_loading!=null){
			AnimationDrawable anim = (AnimationDrawable) iv_loading.getDrawable();
			if(anim!=null&&!anim.isRunning()){
				anim.start();
			}
		}
		
	}
	
	private void stopAnim() {
		if(iv_loading!=null){
			AnimationDrawable anim = (AnimationDrawable) iv_loading.getDrawable();
			if(anim!=null&&anim.isRunning()){
				anim.stop();
			}
		}
		
	}

}
