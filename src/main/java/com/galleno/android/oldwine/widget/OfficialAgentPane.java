/*
 * Full-screen popup showing the official agent's name, two account lines, a badge and an avatar,
 * with a contact button that opens a chat. show stores the post id and title, shows the window at
 * the bottom of the given view, and then loads data. It uses the official user cached in
 * JPushIMManager at once, or else sends a user/official_profile request that stores the result in
 * that cache and fills the views. Every click, whether on the mask or on the contact button, ends
 * with dismiss.
 */
package com.galleno.android.oldwine.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.activity.ChatActivity;
import com.galleno.android.oldwine.common.Helper;
import com.galleno.android.oldwine.common.JPushIMManager;
import com.galleno.android.oldwine.common.OWImages;
import com.galleno.android.oldwine.model.OldWineRequestDataHook;

import lib.common.model.json.JSONObject;

public class OfficialAgentPane extends PopupWindow implements View.OnClickListener
{
	private Activity mContext;
	 private View mRootView;// 底部弹窗视图
	 private View view_mask;// 透明遮罩层
	//立即联络
	 private Button btn_contact;
	 //中介头像
	 private ImageView iv_head;
	 //实名认证图标
	 private ImageView iv_vip;
	 //中介名
	 private TextView tv_name;
	 //支付宝账号
	 private TextView tv_alipay;
	 //微信账号
	 private TextView tv_wechat;
	 
	 //发布信息的id
	 private int posiId;
	 private String postTitle;
	public OfficialAgentPane(Activity context)
	{
		mContext = context;
		mRootView = LayoutInflater.from(context).inflate(R.layout.dialog_guarantor, null);
		
		setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), (Bitmap) null));
		// The window fills the screen both ways, and taps on view_mask reach onClick, which
		// dismisses it.
		setWidth(WindowManager.LayoutParams.MATCH_PARENT);
		setHeight(WindowManager.LayoutParams.MATCH_PARENT);
		setTouchable(true);
		setFocusable(true);
		setOutsideTouchable(true);
		
		view_mask = mRootView.findViewById(R.id.empty_space_guarantor);
		btn_contact=(Button) mRootView.findViewById(R.id.btn_contact);
		iv_head=(ImageView) mRootView.findViewById(R.id.iv_user_head);
		iv_vip=(ImageView) mRootView.findViewById(R.id.iv_user_vip);
		tv_name=(TextView) mRootView.findViewById(R.id.tv_user_name);
		tv_alipay=(TextView) mRootView.findViewById(R.id.tv_user_alipay);
		tv_wechat=(TextView) mRootView.findViewById(R.id.tv_user_wechat);
		
		view_mask.setOnClickListener(this);
		btn_contact.setOnClickListener(this);
		
		this.setContentView(mRootView);
	}
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_contact:
				// The cached official user is read again at click time; if it has not been loaded
				// yet, an error message is shown and the window still closes.
				if (Helper.loginCheck(mContext)){
					JSONObject jo = JPushIMManager.get().getOfficialUser();
					if (jo == null) {
						App.getInfoHandler().showMessage("网络出错，获取中介信息失败");
					} else {
						// No chat opens when the official account is the current user.
						if (!App.getSuite().isSelf(jo.getInt("u_id"))) 
				        {
				        	Intent intent = new Intent();
				        	intent.setClass(mContext, ChatActivity.class);
				        	intent.putExtra("u_id", jo.getInt("u_id"));
				        	intent.putExtra("targetID", "");
				        	intent.putExtra("t_nick", jo.getString("u_nick"));
				        	// The post id and title from the last show call are passed along as
				        	// extras.
				        	intent.putExtra("postId", posiId);
				        	intent.putExtra("postTitle", postTitle);
				        	mContext.startActivity(intent);
				        }
					}
				}
				break;
		}
		// dismiss runs for every click, including when the login check fails.
		dismiss();
	}
	
	public void show(View v,int postId, String postTitle)
	{
		posiId = postId;
		this.postTitle = postTitle;
		// The window is shown before loading because initViews returns early unless isShowing is
		// true; reversed, the views would stay empty.
		showAtLocation(v, Gravity.BOTTOM, 0, 0);
		initDatas();
	}
	private void initDatas(){
		
		JSONObject jo = JPushIMManager.get().getOfficialUser();
		if (jo == null) {
			// The response may arrive after dismissal; it is still cached for the next show, while
			// initViews skips filling the views.
			App.getSuite().getIcc().new TextRequest().append("user/official_profile", null, new OldWineRequestDataHook(){
				@Override
				public void onBusinessSuccess(Object data) {
					JPushIMManager.get().setOfficialUser((JSONObject)data);
					initViews((JSONObject)data);
				}
			}).send(false, null);
		} else {
			initViews(jo);
		}
	}
	private void initViews(JSONObject jo){
		// This guard covers late callbacks, a closed window and null data.
		if (mContext == null || !isShowing() || jo == null)
			return;
		tv_name.setText(jo.getString("u_nick"));
		// Both account values are shown after fixed label text.
		tv_alipay.setText("中介账号支付宝："+jo.getString("alipay"));
		tv_wechat.setText("微信收款账号："+jo.getString("weixinpay"));
		// The official account's badge is always passed true, with only verify_type taken from the
		// data.
		Helper.setImageVip(true, jo.getInt("verify_type"), iv_vip);
		OWImages.showUrl(mContext, iv_head, jo.getString("u_face_url"), true);
	}
}
