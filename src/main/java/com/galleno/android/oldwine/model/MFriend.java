/*
 * Holds one person read from a JSON object and turns a JSON array of such objects into a list, one
 * MFriend per entry. The constructor copies seven fields by key. Only relation has a setter, so a
 * caller can change the follow state on screen without parsing again.
 */
package com.galleno.android.oldwine.model;

import java.util.ArrayList;
import java.util.List;

import lib.common.model.json.JSONArray;
import lib.common.model.json.JSONObject;

/**
 * One person of a fans, follows or nearby list; missing fields fall back to 0 or "".
 */
public class MFriend {
	private int uId;
	/* 1 未关注, 2 已关注, 3 互相关注 */
	private int relation;
	private String face;
	private String faceUrl;
	private String nick;
	private String description;
	private String distance;

	public MFriend(JSONObject jo) {
		// A null object copies nothing: uId and relation stay 0 and the strings stay null.
		if (jo != null) {
			uId = jo.optInt("u_id");
			relation = jo.optInt("relation");
			face = jo.optString("face");
			faceUrl = jo.optString("face_url");
			nick = jo.optString("nick");
			description = jo.optString("description");
			distance = jo.optString("distance");
		}
	}

	/**
	 * Null or non-array input yields an empty list, never null.
	 */
	public static List<MFriend> prase(Object obj) {
		List<MFriend> items = new ArrayList<MFriend>();
		if (obj instanceof JSONArray) {
			// An exception partway through the array keeps the people already added and returns
			// them.
			try {
				JSONArray ja = (JSONArray) obj;
				for (int i = 0; i < ja.length(); i++)
					items.add(new MFriend(ja.optJSONObject(i)));
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return items;
	}

	public int getUId() {
		return uId;
	}

	public int getRelation() {
		return relation;
	}

	/**
	 * No range check is made, so any int is kept, including values outside the three codes noted
	 * on the field.
	 */
	public void setRelation(int relation) {
		this.relation = relation;
	}

	public String getFace() {
		return face;
	}

	public String getFaceUrl() {
		return faceUrl;
	}

	public String getNick() {
		return nick;
	}

	public String getDescription() {
		return description;
	}

	public String getDistance() {
		return distance;
	}
}
