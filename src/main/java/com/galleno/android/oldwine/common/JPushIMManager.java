/*
 * Singleton that keeps the IM chat login in line with the app login, caches app-user to chat-id
 * mappings and holds the official account profile. checkInfoConsistency is the main entry. It logs
 * into JMessage with stored credentials, fetching them from the user/im_profile request when
 * absent. If the IM side is already logged in, it copies the app nickname to the IM profile
 * instead.
 */
package com.galleno.android.oldwine.common;

import android.text.TextUtils;
import android.util.SparseArray;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.model.OldWineRequestDataHook;

import java.io.File;

import lib.common.model.json.JSONObject;

public class JPushIMManager {
	private static JPushIMManager instance = null;
	/**
	 * Keyed by app user id; filled only through putChatId.
	 */
	private SparseArray<String> chaids = new SparseArray<String>();
	/**
	 * Stays null until the initOfficialUser request succeeds or setOfficialUser is called.
	 */
	private JSONObject officalUser = null;
	
	private JPushIMManager(){
	}
	
	public static synchronized JPushIMManager get(){
		if(instance == null){
			instance = new JPushIMManager();
		}
		return instance;
	}
	
	public void checkInfoConsistency(){
		// Does nothing while the app user is logged out.
		if(App.getSuite().isLogined() && JMessageClient.getMyInfo() == null){
			// JPush没有登录，先登录
			if(!TextUtils.isEmpty(mChatId) && !TextUtils.isEmpty(mChatPwd)){
				JMessageClient.login(mChatId, mChatPwd, new BasicCallback(false) {
					@Override
					public void gotResult(int arg0, String arg1) {
						App.getInfoHandler().debug(JPushIMManager.class, "login result:" + arg0 + " msg:" + arg1);
					}
				});
			}else{
				// Fetched credentials are stored even when the password is missing, but login is
				// attempted only with a non-empty password.
				App.getSuite().getIcc().new TextRequest().append("user/im_profile", null, new OldWineRequestDataHook() {
					@Override
					protected void onBusinessSuccess(Object data) {
						JSONObject profile = (JSONObject) data;
						String username = profile.getString("username");
						String password = profile.optString("password");
						mChatId = username;
						mChatPwd = password;
						if(!TextUtils.isEmpty(password)){
							// 登录
							JMessageClient.login(username, password, new BasicCallback(false) {
								@Override
								public void gotResult(int arg0, String arg1) {
									App.getInfoHandler().debug(JPushIMManager.class, "user login result code:" + arg0 + " msg:" + arg1);
								}
							});
						}
					}
				}).send(false, null);
			}
		}else if(App.getSuite().isLogined() && JMessageClient.getMyInfo() != null){
			// JPush已经登录,检查用户信息
			try {
				UserInfo ui = JMessageClient.getMyInfo();
				// The IM nickname is overwritten only when it differs from the app's nick, so an
				// unchanged name triggers no update call.
				if(App.getSuite().getMyInfo() != null && !TextUtils.equals(App.getSuite().getMyInfo().getString("nick"), ui.getNickname())){
					ui.setNickname(App.getSuite().getMyInfo().getString("nick"));
					JMessageClient.updateMyInfo(UserInfo.Field.nickname, ui, new BasicCallback(false) {
						@Override
						public void gotResult(int arg0, String arg1) {
							App.getInfoHandler().debug(JPushIMManager.class, "async user info result code:" + arg0 + " msg:" + arg1);
						}
					});
				}
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Chat credentials come from setMChatAccount or from the profile request; when both are
	 * non-empty they are used directly without another request.
	 */
	private String mChatId;
	private String mChatPwd;
	public void setMChatAccount(String id, String pwd){
		mChatId = id;
		mChatPwd = pwd;
	}
	
	/**
	 * 根据用户id得到im的用户id 
	 * @param id
	 * @return
	 */
	public String getChatId(int id){
		// Returns null when no mapping has been cached for this id.
		return chaids.get(id);
	}
	
	/**
	 * 缓存用户id和Im的用户id的对应关系
	 * @param id
	 * @param chat
	 */
	public void putChatId(int id, String chat){
		chaids.put(id, chat);
	}
	
	public void initOfficialUser(){
		App.getSuite().getIcc().new TextRequest().append("user/official_profile", null, new OldWineRequestDataHook() {
			@Override
			protected void onBusinessSuccess(Object data) {
				officalUser = (JSONObject)data;
			}
		}).send(false, null);
	}
	
	public JSONObject getOfficialUser(){
		return officalUser;
	}
	
	public void setOfficialUser(JSONObject jo){
		officalUser = jo;
	}
	
	/**
	 * 更新用户头像
	 * @param file
	 */
	public void updateAvatar(File file) {
		// Only an existing regular file is uploaded; anything else is skipped without a callback.
		if(file != null && file.exists() && file.isFile()){
			JMessageClient.updateUserAvatar(file, new BasicCallback(false) {
				@Override
				public void gotResult(int arg0, String arg1) {
					App.getInfoHandler().debug(JPushIMManager.class, "------>>>updateAvatar res:" + arg0 + " msg:" + arg1);
				}
			});
		}
	}
}
