/*
 * Turns incoming intents into screen launches. An oldwine URL opens a post, and a splash-screen
 * intent is decoded into a type and ids. jumpActivity then maps that type number to the detail or
 * apply-result screen to start.
 */
package com.galleno.android.oldwine.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.galleno.android.oldwine.activity.AuctionDetail;
import com.galleno.android.oldwine.activity.InviteDetail;
import com.galleno.android.oldwine.activity.MyApplyNo;
import com.galleno.android.oldwine.activity.MyApplyOk;
import com.galleno.android.oldwine.activity.PostDetail;

public class IntentManager {
	/**
	 * 处理通过oldwine://代进来的Intent <br/>
	 */	
	public static void handleUrlSchemaIntent(Context ctx, Intent intent){
		if (intent != null && TextUtils.equals(intent.getScheme(), "oldwine")){
	        Uri uri = intent.getData();
	        if (uri != null && TextUtils.equals(uri.getHost(), "platformapi") && TextUtils.equals(uri.getPath(), "/openpost")) {
	            String id = uri.getQueryParameter("id");
	        	try{
	        		Intent i = new Intent();
	        		i.setClass(ctx, PostDetail.class);
	        		// A missing or non-numeric id makes Integer.valueOf throw, which is caught and
	        		// printed, so no screen opens.
	        		i.putExtra("detail_id", Integer.valueOf(id));
	        		ctx.startActivity(i);
	        	}catch(Throwable e){
	        		e.printStackTrace();
	        	}
	        }
		}
	}
	/**
	 * 处理从启动页转来的Intent <br/>
	 * @param context
	 * @param intent
	 */
	public static void dispatchIntnet(Context context, Intent intent) {
		if(intent!=null&&TextUtils.equals("action_from_splash",intent.getAction())){
			// Missing extras default to -1; the extra t_id becomes tId and id becomes cId,
			// matching jumpActivity's argument order.
			int type=intent.getIntExtra("type", -1);
			int cId=intent.getIntExtra("id", -1);
			int tId=intent.getIntExtra("t_id", -1);
			jumpActivity(context,type,tId,cId,0);
		}
	}
	
	public static void jumpActivity(Context context,int type,int tId,int cId,int flag){
		
		Intent i=new Intent();
		// Flags are applied only when positive, so 0 keeps the defaults.
		if (flag>0) {
			i.setFlags(flag);
		}
		// Types 2 to 4 pass tId as user_id and cId as detail_id; types 5 and 6 carry no extras;
		// any other type starts nothing.
		if (type == 2) {
			//帖子详情id
			i.putExtra("user_id", tId);
			i.putExtra("detail_id", cId);
			i.setClass(context, PostDetail.class);
			context.startActivity(i);
		}else if (type == 3) {
			//约酒详情
			i.putExtra("user_id", tId);
			i.putExtra("detail_id", cId);
			i.setClass(context, InviteDetail.class);
			context.startActivity(i);
		}else if (type == 4) {
			//拍酒详情
			i.putExtra("user_id", tId);
			i.putExtra("detail_id", cId);
			i.setClass(context, AuctionDetail.class);
			context.startActivity(i);
		}else if (type == 5) {
			//约酒报名成功
			i.setClass(context, MyApplyOk.class);
			context.startActivity(i);
		}else if (type == 6) {
			//约酒报名拒绝
			i.setClass(context, MyApplyNo.class);
			context.startActivity(i);
		}
	}
}
