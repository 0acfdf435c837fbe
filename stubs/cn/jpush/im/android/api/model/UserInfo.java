// Stand-in for the JMessage IM SDK: an IM account as kept in the store.
package cn.jpush.im.android.api.model;

import java.io.File;

import org.json.JSONObject;

public class UserInfo {
	public enum Field {
		nickname
	}

	private final String userName;
	private String nickname;
	private final String avatar;

	/** u is the account's entry in the store, null for an unknown account. */
	UserInfo(String userName, JSONObject u) {
		this.userName = userName;
		nickname = u == null ? "" : u.optString("nickname");
		avatar = u == null ? null : u.optString("avatar", null);
	}

	public String getUserName() {
		return userName;
	}

	public String getNickname() {
		return nickname;
	}

	/** Changes this object only; JMessageClient.updateMyInfo stores it. */
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	/** The file given to JMessageClient.updateUserAvatar, or null. */
	public File getAvatarFile() {
		return avatar == null ? null : new File(avatar);
	}
}
