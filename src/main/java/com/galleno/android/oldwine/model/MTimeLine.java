/*
 * Holds one timeline entry read from a JSON object. The constructor copies known keys into typed
 * fields and keeps the source object, and prase turns a JSONArray into a list of entries. Getters
 * and setters then expose the fields. A setter changes only its copied field, never the kept JSON
 * object, so the two can drift apart.
 */
package com.galleno.android.oldwine.model;

import java.util.ArrayList;
import java.util.List;

import lib.common.model.json.JSONArray;
import lib.common.model.json.JSONObject;

public class MTimeLine {
	/**
	 * The source object as given to the constructor or to setJo; it is not rebuilt from the
	 * fields, so after any setter it may no longer match them.
	 */
	private JSONObject jo;
	private int type;
	private int iId;
	private int aId;
	private int pId;
	private int uId;
	private String uNick;
	private String uFaceUrl;
	private String title;
	private String content;
	private String createTime;
	private String dateTime;
	private String address;
	private JSONArray pics;
	private int readCount;
	private int commentCount;
	private int likeCount;
	private String applys;
	private int accredited;
	private String endTime;
	private long maxPrice;
	private int grade;
	private int integral;
	private int vertifyType;
	
	public MTimeLine() {
	}

	/**
	 * A null argument leaves every field at its Java default (0, 0L or null) and jo null.
	 * Otherwise each field takes the value under its snake_case key, and an absent key yields
	 * whatever the library's opt methods return by default.
	 */
	public MTimeLine(JSONObject jo) {
		if (jo != null) {
			this.jo = jo;
			type = jo.optInt("type");
			iId = jo.optInt("i_id");
			aId = jo.optInt("a_id");
			pId = jo.optInt("p_id");
			uId = jo.optInt("u_id");
			uNick = jo.optString("u_nick");
			uFaceUrl = jo.optString("u_face_url");
			title = jo.optString("title");
			content = jo.optString("content");
			createTime = jo.optString("create_time");
			dateTime = jo.optString("date_time");
			address = jo.optString("address");
			pics = jo.optJSONArray("pics");
			readCount = jo.optInt("read_count");
			commentCount = jo.optInt("comment_count");
			likeCount = jo.optInt("like_count");
			applys = jo.optString("applys");
			accredited = jo.optInt("accredited");
			endTime = jo.optString("end_time");
			// max_price is the only key read as a long; the other numeric keys are read as ints.
			maxPrice = jo.optLong("max_price");
			grade = jo.optInt("grade");
			integral = jo.optInt("integral");
			// The field is spelled vertifyType but the key read is verify_type; it has no setter,
			// so only this constructor ever sets it.
			vertifyType = jo.optInt("verify_type");
		}
	}

	/**
	 * Returns a new mutable list, empty when obj is null or is not a JSONArray. Entries keep the
	 * array's order, and an element for which optJSONObject yields null still becomes an entry,
	 * with default fields. If anything throws partway through the loop, the stack trace is printed
	 * and the entries built so far are returned.
	 */
	public static List<MTimeLine> prase(Object obj) {
		List<MTimeLine> items = new ArrayList<MTimeLine>();
		if (obj != null && obj instanceof JSONArray) {
			try {
				JSONArray jsonArray = (JSONArray) obj;
				for (int i = 0; i < jsonArray.length(); i++) {
					items.add(new MTimeLine(jsonArray.optJSONObject(i)));
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		return items;
	}
	
	/**
	 * Null after the no-argument constructor or a constructor call with null, until setJo stores
	 * an object.
	 */
	public JSONObject getJo() {
		return jo;
	}

	public void setJo(JSONObject jo) {
		this.jo = jo;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getAId() {
		return aId;
	}

	public void setAId(int aId) {
		this.aId = aId;
	}

	public int getPId() {
		return pId;
	}

	public void setPId(int pId) {
		this.pId = pId;
	}

	public int getIId() {
		return iId;
	}

	public void setIId(int iId) {
		this.iId = iId;
	}

	public int getUId() {
		return uId;
	}

	public void setUId(int uId) {
		this.uId = uId;
	}

	public String getUNick() {
		return uNick;
	}

	public void setUNick(String uNick) {
		this.uNick = uNick;
	}

	public String getUFaceUrl() {
		return uFaceUrl;
	}

	public void setUFaceUrl(String uFaceUrl) {
		this.uFaceUrl = uFaceUrl;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getDateTime() {
		return dateTime;
	}

	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * Returns the stored array itself, so changes made through the returned reference also change
	 * this entry's pictures.
	 */
	public JSONArray getPics() {
		return pics;
	}

	public void setPics(JSONArray pics) {
		this.pics = pics;
	}

	public int getReadCount() {
		return readCount;
	}

	public void setReadCount(int readCount) {
		this.readCount = readCount;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}

	public String getApplys() {
		return applys;
	}

	public void setApplys(String applys) {
		this.applys = applys;
	}
	
	public int getAccredited() {
		return accredited;
	}

	public int getVertifyType() {
		return vertifyType;
	}

	public void setAccredited(int accredited) {
		this.accredited = accredited;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public long getMaxPrice() {
		return maxPrice;
	}

	public void setMaxPrice(long maxPrice) {
		this.maxPrice = maxPrice;
	}
	
	/**
	 * True only when accredited is exactly 1; any other value, including the default 0, counts as
	 * not VIP.
	 */
	public boolean isVip() {
		return accredited == 1;
	}

	public int getGrade() {
		return grade;
	}

	public void setGrade(int grade) {
		this.grade = grade;
	}
}
