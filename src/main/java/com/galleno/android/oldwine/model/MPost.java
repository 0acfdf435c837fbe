/*
 * Holds one post read from a JSON object and turns a JSON array of such objects into a list. The
 * constructor copies seven fields by key, the getters return them unchanged, and with no setters
 * an item stays as it was parsed.
 */
package com.galleno.android.oldwine.model;

import java.util.ArrayList;
import java.util.List;

import lib.common.model.json.JSONArray;
import lib.common.model.json.JSONObject;

/**
 * One post of a user's post list; missing fields fall back to 0 or "".
 */
public class MPost {
	private int pId;
	private int uId;
	private String cover;
	private String title;
	private String content;
	private String publishTime;
	private String uNick;

	public MPost(JSONObject jo) {
		// A null object copies nothing, leaving pId and uId at 0 and the strings null.
		if (jo != null) {
			pId = jo.optInt("p_id");
			uId = jo.optInt("u_id");
			cover = jo.optString("cover");
			title = jo.optString("title");
			content = jo.optString("content");
			publishTime = jo.optString("publish_time");
			uNick = jo.optString("u_nick");
		}
	}

	/**
	 * Null or non-array input yields an empty list, never null.
	 */
	public static List<MPost> prase(Object obj) {
		List<MPost> items = new ArrayList<MPost>();
		if (obj instanceof JSONArray) {
			// An exception partway through the array keeps the posts already added and returns
			// them.
			try {
				JSONArray ja = (JSONArray) obj;
				for (int i = 0; i < ja.length(); i++)
					items.add(new MPost(ja.optJSONObject(i)));
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return items;
	}

	public int getPId() {
		return pId;
	}

	public int getUId() {
		return uId;
	}

	public String getCover() {
		return cover;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getPublishTime() {
		return publishTime;
	}

	public String getUNick() {
		return uNick;
	}
}
