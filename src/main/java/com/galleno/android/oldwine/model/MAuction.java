/*
 * Holds one auction read from a JSON object and turns a JSON array of such objects into a list,
 * one MAuction per entry. The constructor copies nine fields by key. The getters return them
 * unchanged, and with no setters an item stays as it was parsed.
 */
package com.galleno.android.oldwine.model;

import java.util.ArrayList;
import java.util.List;

import lib.common.model.json.JSONArray;
import lib.common.model.json.JSONObject;

/**
 * One auction of a user's auction list; missing fields fall back to 0 or "".
 */
public class MAuction {
	private int aId;
	private int uId;
	private String cover;
	private String title;
	private int status;
	private int maxPrice;
	private int startPrice;
	private String publishTime;
	private String uNick;

	public MAuction(JSONObject jo) {
		// With a null object nothing is copied, so the ints stay 0 and the strings stay null.
		if (jo != null) {
			aId = jo.optInt("a_id");
			uId = jo.optInt("u_id");
			cover = jo.optString("cover");
			title = jo.optString("title");
			status = jo.optInt("status");
			maxPrice = jo.optInt("max_price");
			startPrice = jo.optInt("start_price");
			publishTime = jo.optString("publish_time");
			uNick = jo.optString("u_nick");
		}
	}

	/**
	 * Null or non-array input yields an empty list, never null.
	 */
	public static List<MAuction> prase(Object obj) {
		List<MAuction> items = new ArrayList<MAuction>();
		if (obj instanceof JSONArray) {
			// Any throwable ends the loop but keeps the items built so far, so a failure at the
			// third entry returns the first two.
			try {
				JSONArray ja = (JSONArray) obj;
				for (int i = 0; i < ja.length(); i++)
					items.add(new MAuction(ja.optJSONObject(i)));
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return items;
	}

	public int getAId() {
		return aId;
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

	/**
	 * 1 running, 2 sold, anything else failed.
	 */
	public int getStatus() {
		return status;
	}

	public int getMaxPrice() {
		return maxPrice;
	}

	public int getStartPrice() {
		return startPrice;
	}

	public String getPublishTime() {
		return publishTime;
	}

	public String getUNick() {
		return uNick;
	}
}
