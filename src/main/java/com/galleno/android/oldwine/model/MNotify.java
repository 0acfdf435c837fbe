/*
 * A notification record read from JSON, with getters and setters for every field except
 * vertifyType, which only has a getter. The JSONObject constructor reads each field with opt
 * methods, so missing keys give the library's opt defaults, and a null object leaves all fields at
 * their defaults. prase turns a JSONArray into a list of records; any other input gives an empty
 * list.
 */
package com.galleno.android.oldwine.model;

import java.util.ArrayList;
import java.util.List;

import lib.common.model.json.JSONArray;
import lib.common.model.json.JSONException;
import lib.common.model.json.JSONObject;

public class MNotify {
	
	/* 消息id */
	private int mId;
	/* 对方id */
	private int tUId;
	/* 对方昵称 */
	private String tNick;
	/* 对方头像 */
	private String tFaceUrl;
	
	private int cType;
	/* 相关信息id */
	private int  cId;
	/* 消息内容 */
	private String  message;
	/* 消息图片字段 */
	private String  pic;
	/* 消息时间 */
	private String  createTime;
	
	private int taccredited;
	
	private int vertifyType;
	
	public MNotify() {}
	
	public MNotify(JSONObject jo) {
		try {
			// Null input leaves every field at its Java default: 0 or null.
			if(jo != null){
			mId = jo.optInt("m_id");
			tUId = jo.optInt("t_u_id");
			tNick = jo.optString("t_nick");
			tFaceUrl = jo.optString("t_face_url");
			cType = jo.optInt("c_type");
			cId= jo.optInt("c_id");
			message = jo.optString("message");
			pic = jo.optString("pic");
			createTime = jo.optString("create_time");
			taccredited=jo.optInt("t_accredited");
			vertifyType=jo.optInt("verify_type");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	  public static List<MNotify> prase(Object object){
		  
		  List<MNotify> list = new ArrayList<MNotify>();
		  // Null or non-array input gives an empty list rather than null.
		  if(object == null) return list;
		  if(!(object instanceof JSONArray) )return list;
		 try {	     
            JSONArray ja = (JSONArray) object;
			MNotify mNotify = null;
			for(int i = 0 ; i < ja.length() ; i++){
				try {
					// If optJSONObject returns null for an element, a record with default fields
					// is still added.
					mNotify = new MNotify(ja.optJSONObject(i));
					list.add(mNotify);
					mNotify = null;
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		  return list;
	  } 
	  
	public int getMId() {
		return mId;
	}
	public void setMId(int mId) {
		this.mId = mId;
	}
	
	public int getTUId() {
		return tUId;
	}
	public void setTUId( int tUId) {
		this.tUId = tUId;
	}
	
	
	public String getTNick() {
		return tNick;
	}
	public void setTNick(String tNick) {
		this.tNick = tNick;
	}
	
	
	public String getTFaceUrl() {
		return tFaceUrl;
	}
	public void setTFaceUrl(String tFaceUrl) {
		this.tFaceUrl = tFaceUrl;
	}
	
	public int getCId() {
		return cId;
	}
	public void setCId(int cId) {
		this.cId = cId;
	}
	
	public int getCType() {
		return cType;
	}
	public void setCType(int cType) {
		this.cType = cType;
	}
	
	
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	
	
	public String getPic() {
		return pic;
	}
	public void setPic(String pic) {
		this.pic = pic;
	}
	
	
	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	
	public int getTAccredited() {
		return taccredited;
	}
	public int getVertifyType() {
		return vertifyType;
	}

	public void setTAccredited(int accredited) {
		this.taccredited=accredited;
	}
}
