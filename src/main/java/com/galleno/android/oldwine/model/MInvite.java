/*
 * Holds one invitation read from a JSON object, including its raw applicant array, and turns a
 * JSON array of such objects into a list. The constructor copies ten plain fields by key and keeps
 * the "applys" array as given. getApplyList hands that same array out.
 */
package com.galleno.android.oldwine.model;

import java.util.ArrayList;
import java.util.List;

import lib.common.model.json.JSONArray;
import lib.common.model.json.JSONObject;

/**
 * One invitation of a user's invitation list; missing fields fall back to 0 or "", a missing
 * applicant list to an empty array.
 */
public class MInvite {
	private int iId;
	private int uId;
	private String cover;
	private String title;
	private String dateTime;
	private String address;
	private String cost;
	private int status;
	private String publishTime;
	private String uNick;
	private JSONArray applyList;

	public MInvite(JSONObject jo) {
		if (jo != null) {
			iId = jo.optInt("i_id");
			uId = jo.optInt("u_id");
			cover = jo.optString("cover");
			title = jo.optString("title");
			dateTime = jo.optString("date_time");
			address = jo.optString("address");
			cost = jo.optString("cost");
			status = jo.optInt("status");
			publishTime = jo.optString("publish_time");
			uNick = jo.optString("u_nick");
			applyList = jo.optJSONArray("applys");
		}
		// This runs outside the null check, so a null object or one without "applys" still ends
		// with an empty array; getApplyList then never returns null and a caller can call length()
		// on it directly.
		if (applyList == null)
			applyList = new JSONArray();
	}

	/**
	 * Null or non-array input yields an empty list, never null.
	 */
	public static List<MInvite> prase(Object obj) {
		List<MInvite> items = new ArrayList<MInvite>();
		if (obj instanceof JSONArray) {
			// A failure partway through stops parsing and returns the invitations built before it.
			try {
				JSONArray ja = (JSONArray) obj;
				for (int i = 0; i < ja.length(); i++)
					items.add(new MInvite(ja.optJSONObject(i)));
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return items;
	}

	public int getIId() {
		return iId;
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

	public String getDateTime() {
		return dateTime;
	}

	public String getAddress() {
		return address;
	}

	public String getCost() {
		return cost;
	}

	public int getStatus() {
		return status;
	}

	public String getPublishTime() {
		return publishTime;
	}

	public String getUNick() {
		return uNick;
	}

	/**
	 * Returns the held array itself, so a change made through it shows in this invitation.
	 */
	public JSONArray getApplyList() {
		return applyList;
	}
}
