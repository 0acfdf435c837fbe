/*
 * Static helpers shared by the UI. They cover login gating that opens the login screen, input
 * checks, styled text with tappable nicknames that open a user page, status and badge display, and
 * unit conversion. They also map error codes to messages, load avatars through OWImages, build
 * cache keys and encode passwords. Most read global state through App.getSuite() and report
 * through App.getInfoHandler(), and none keep state of their own.
 */
package com.galleno.android.oldwine.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.activity.LoginActivity;
import com.galleno.android.oldwine.activity.UserPageActivity;
import com.galleno.android.oldwine.model.Publisher;
import com.galleno.android.oldwine.widget.PublishStatusBar;

import lib.common.model.json.JSONArray;
import lib.common.model.json.JSONObject;
import lib.common.util.StringUtil;

/**
 * 系统扩展辅助类
 */
public class Helper {
	
	/**
	 * Returns whether the suite reports a login; when it does not, it starts LoginActivity and
	 * returns false, so callers should stop their action on false.
	 */
	public static boolean loginCheck(Context ctx){
		boolean ok;
		if(ok = App.getSuite().isLogined()){
		}else{
			ctx.startActivity(new Intent(ctx, LoginActivity.class));
		}
		return ok;
	}
	
	/**
	 * Same check as loginCheck, but opens the login screen for a result under requestCode so the
	 * caller's onActivityResult can resume after login.
	 */
	public static boolean loginCheckForResult(Activity ctx, int requestCode){
		boolean ok;
		if(ok = App.getSuite().isLogined()){
		}else{
			ctx.startActivityForResult(new Intent(ctx, LoginActivity.class), requestCode);
		}
		return ok;
	}
	
	/**
	 * Returns the trimmed text, or null after showing msgInfo followed by a cannot-be-empty
	 * message; whitespace-only input counts as empty, so callers test for null.
	 */
	public static String emptyCheck(EditText editText, String msgInfo) {
		String res = editText.getText().toString().trim();
		if(res.length() <= 0){
			App.getInfoHandler().showMessage(msgInfo + "不能为空");
			res = null;
		}
		return res;
	}
	
	/**
	 * 回复评论的特殊处理
	 * @param activity  点击跳转Activity所需
	 * @param toUserId  点击跳转个人主页所需
	 * @param toUserNickname
	 * @param content
	 * @return 最终要显示的 
	 */
	public static CharSequence getCommentText(final Activity activity, final int toUserId, String toUserNickname, String content){
		// With no reply target (toUserId 0 or less) the plain content is returned unstyled.
		CharSequence cs = content;
		if(toUserId > 0){
			String replyInfo = String.format("回复%s：%s", toUserNickname, content);
			SpannableString spanableInfo = new SpannableString(replyInfo);
			//点击跳转到用户主页
			ClickableSpan nickSpan = new ClickableSpan() {
	            @Override
	            public void onClick(View view) {
	        		Intent intent = new Intent(activity, UserPageActivity.class);
	        		intent.putExtra("user_id", toUserId);
	        		activity.startActivity(intent);
	            }
	
	            @Override
	            public void updateDrawState(TextPaint ds) {
	                ds.setColor(0xFF5F6D93);
	            }
	        };
	        // The span runs from index 2, just past the two-character reply prefix, to the first
	        // full-width colon, so only the nickname is tappable; for nickname Tom and content hi
	        // the text is 回复Tom：hi and the span is 2 to 5.
	        spanableInfo.setSpan(nickSpan, 2, replyInfo.indexOf('：'), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
	        cs = spanableInfo;
		}
		return cs;
	}
	
	/**
	 * Shows one line listing every applicant nickname, each tappable to its user page, or hides
	 * the view when the list is empty.
	 */
	public static void displayInvitationApplies(final Activity activity, JSONArray userList, TextView tvApplyList){
		if(userList.length() > 0){
			tvApplyList.setVisibility(View.VISIBLE);
			SpannableStringBuilder ssb = new SpannableStringBuilder("报名者：");
			if (userList.length() > 0) {
				for (int i=0; i<userList.length(); i++) {
					final JSONObject user = userList.getJSONObject(i);
					String userName = user.getString("u_nick");
					// Offsets are taken before appending so the span covers only the name, not the
					// separator; after the four-character prefix, names A and BC span 4 to 5 and 6
					// to 8.
					int start = ssb.length();
					int end = start + userName.length();
					ssb.append(userName).append('、');
					ClickableSpan cs = new ClickableSpan() {
			            @Override
			            public void onClick(View view) {
			        		Intent intent = new Intent(activity, UserPageActivity.class);
			        		intent.putExtra("user_id", user.getInt("u_id"));
			        		activity.startActivity(intent);
			            }
			
			            @Override
			            public void updateDrawState(TextPaint ds) {
			                ds.setColor(0xFF5F6D93);
			            }
			        };
			        ssb.setSpan(cs, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				}
				// Drops the separator appended after the last name.
				ssb.delete(ssb.length()-1, ssb.length());
			}
			tvApplyList.setText(ssb);
		}else{
			tvApplyList.setVisibility(View.GONE);
		}
	}
	
	public static void displayInvitationStatus(int status, TextView tvStatus){
		// Statuses 1 and 2 share one label; any value outside 1 to 5 leaves the text and
		// background as they were.
		switch (status) {
			case 1:
			case 2:
				tvStatus.setText("约酒中"); 
				tvStatus.setBackgroundResource(R.drawable.bg_status_green);
				break;
			case 3:
				tvStatus.setText("即将开始"); 
				tvStatus.setBackgroundResource(R.drawable.bg_status_green);
				break;
			case 4:
				tvStatus.setText("活动结束"); 
				tvStatus.setBackgroundResource(R.drawable.bg_status_orange);
				break;
			case 5:
				tvStatus.setText("约酒失败"); 
				tvStatus.setBackgroundResource(R.drawable.bg_status_gray);
				break;
		}
	}
	
	/**
	 * 根据用户类型显示图标
	 * @param isAccredited
	 * @param type
	 * @param iv
	 */
	public static void setImageVip(Boolean isAccredited, int type, ImageView iv){
		// Made visible first so that types 2, 3 and 4 show their badge; every other type hides it.
		iv.setVisibility(View.VISIBLE);
		if (type == 2) {
			// 达人
			iv.setImageResource(R.drawable.v);
		}else if(type == 3){
			// 商家
			iv.setImageResource(R.drawable.v_store);
		}else if(type == 4){
			// 官方
			iv.setImageResource(R.drawable.official_icon);
		}else{
			iv.setVisibility(View.GONE);
		}
	}
	
	public static void updatePublishStatusBar(String tag, PublishStatusBar psb){
		if(App.getSuite().isLogined()){
			// Counts the children of the publish tree for this tag; a logged-out user always sees
			// 0.
			int num = Publisher.getTree(tag).getChildren().size();
			if(num > 0){
				psb.setNumber(num);
			}else{
				psb.setNumber(0);
			}
		}else{
			psb.setNumber(0);
		}
	}
	
	
	/**
	 * dip转换成px
	 * @param context
	 * @param dipValue
	 * @return
	 */
	public static int dip2px(Context context, float dipValue){
	    final float scale = context.getResources().getDisplayMetrics().density; 
	    // Adding 0.5 before the cast rounds to the nearest pixel for positive values: 3 dip at
	    // density 1.5 gives 4.5 + 0.5 = 5.0, so 5 px.
	    return (int)(dipValue * scale + 0.5f);          
	}
	
	/**
	 * 获取当前Activity的显示屏对象
	 * @return
	 */
	final public static DisplayMetrics getDisplayMetrics(Activity activity){
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm;
	}
	
	/**
     * 验证手机格式
     */
    public static boolean isMobileNO(String mobiles) {
        String telRegex = "[1][35874]\\d{9}";//"[1]"代表第1位为数字1，"[35874]"代表第二位可以为3、5、8、7、4中的一个，"\\d{9}"代表后面是可以是0～9的数字，有9位。
        // Null or empty input is rejected before matching; matches needs the whole string to fit,
        // so only exactly 11 digits starting with 1 pass.
        if (TextUtils.isEmpty(mobiles)) return false;
        else return mobiles.matches(telRegex);
    }
    
    /**
     * Maps a server business error code to a user-facing message; unknown codes fall back to a
     * network error text carrying the code, so the result is never null.
     */
    public static String getBusinessErrorMessage(int code){
		String s = null;
		switch (code) {
		case 2008:
			s = "用户未登录，请先登录";
			break;
		case 2009:
			s = "用户被禁止登录";
			break;
		case 2010:
			s = "用户名和密码不能为空";
			break;
		case 2011:
			s = "用户不存在";
			break;
		case 2012:
			s = "用户名或者密码错误";
			break;
		case 2013:
			// Code 2013 also logs the user out before returning its re-login message.
			App.getSuite().logout();
			s = "请重新登陆";
			break;
		case 2030:
			s = "评论内容不能为空";
			break;
		case 2031:
			s = "指定的帖子、约酒、拍卖不存在";
			break;
		case 2040:
			s = "上传图片为空";
			break;
		case 2041:
			s = "关注或取消关注的用户不存在";
			break;
		case 2042:
			s = "你已经关注过该用户";
			break;
		case 2043:
			s = "你已经点过赞";
			break;
		case 2044:
			s = "出价条件不合法";
			break;
		case 2045:
			s = "您已经报名过该约酒";
			break;
		case 2046:
			s = "上传文件错误";
			break;
		case 2047:
			s = "手机号码格式错误";
			break;
		case 2048:
			s = "验证码验证失败";
			break;
		case 2049:
			s = "验证码已过期";
			break;
		case 2050:
			s = "该手机号码已注册过了";
			break;
		case 2052:
			s = "约酒/拍卖已经有人报名或者出价，不能删除";
			break;
		case 2053:
			s = "约酒/拍卖已经结束或者被删除了";
			break;
		case 2054:
			s = "用户未注册";
			break;
		case 2055:
			s = "不能评论自己";
			break;
		case 2056:
			s = "评论不存在";
			break;
		case 2057:
			s = "数量不能少于0";
			break;
		case 2058:
			s = "验证码获取少于60秒";
			break;
		case 2060:
			s = "用户不存在";
			break;
		case 2061:
			s = "你还没有报名";
			break;
		case 2062:
			s = "你已收藏过了";
			break;
		case 2063:
			s = "你目前已是最高价";
			break;
		default:
			s = "网络错误：" + code;
		}
		return s;
	}
    
    public static void showMyHead(Activity context, ImageView v, boolean isBigHead){
    	showMyHead(App.getSuite().getMyInfo(), context, v, isBigHead);
    }
    
    /**
     * A local head image path, when present, wins over the server URLs, and a present but empty
     * path shows nothing; otherwise isBigHead picks face over face_thumb.
     */
    public static void showMyHead(JSONObject myinfo, Activity context, ImageView v, boolean isBigHead){
    	if(myinfo.has("my_head_path")){
    		String path = myinfo.getString("my_head_path");
    		if(!TextUtils.isEmpty(path)){
	    		Uri uri = Uri.parse(path);
	    		OWImages.showUri(context, v, uri);
    		}
    	}else{
	    	if(isBigHead){
	    		OWImages.showUrl(context, v, myinfo.getString("face"), true);
	    	}else{
	    		OWImages.showUrl(context, v, myinfo.getString("face_thumb"), true);
	    	}
    	}
    }
    
    /**
     * 得到缓存对应的Key <br/>
     * @return
     */
    public static String getCacheDataKey(String tag, JSONObject params){
    	// 去除不必要的参数
    	if(params != null){
    		// Paging and randomizing keys are stripped so requests that differ only in them share
    		// one cache key.
    		params.remove("random");
    		params.remove("max_id");
    		params.remove("page");
    	}
    	// The key has the form tag@params; null params give tag@null through String.format.
    	return String.format("%s@%s", tag, params);
    }
    
    
    public static String encryptPassword(String pwd){
    	String m = null;
    	try {
	    	// Any failure goes to the info handler and the method returns null, so callers must
	    	// handle a null result.
	    	m = StringUtil.encrypt(pwd, "GBK", "MD5");
		} catch (Exception e) {
			App.getInfoHandler().handleException(e);
		}
		return m;
    }
    
}
