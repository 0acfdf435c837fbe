/*
 * Holds one pending verification application and posts it to "user/verify" after its pictures are
 * reported uploaded. apply() builds the form data and starts one OldWineFile upload per picture.
 * doSendText records each reported picture type in uploadStatus and sends the request once the
 * required set is complete. load() and save() read and write the data under the "oldwine.apply"
 * user preference, and load() replaces the singleton.
 */
package com.galleno.android.oldwine.model;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.common.LocationManager;

import java.io.File;

import lib.common.model.json.JSONObject;

public class ApplyHelper {
	
	private static ApplyHelper instance;
	
	private JSONObject data;
	
	/**
	 * One slot per picture, holding -1 until doSendText records that picture's type; slots go back
	 * to -1 after each send.
	 */
	private JSONObject uploadStatus = new JSONObject();
	
	private ApplyHelper(){
		uploadStatus.put("face", -1);
		uploadStatus.put("id", -1);
		uploadStatus.put("storeface",-1);
		uploadStatus.put("storeId",-1);
	
	}
	
	public static void load() {
		String applyStr = App.getSuite().getUserPreferences().getString("oldwine.apply", null);
		instance = new ApplyHelper();
		// A missing preference gives an empty object rather than null.
		instance.data = applyStr == null ? new JSONObject() : new JSONObject(applyStr);
	}
	
	public static void save() {
		if (instance.data != null) {
			App.getSuite().getUserPreferences().edit().putString("oldwine.apply", instance.data.toString()).commit();
		}
	}
	
	public static ApplyHelper getApplyHelper(){
		return instance;
	}
	
	public static void apply(String name,String tel,String address,File id,File face,File storeId,File storeFace,boolean isStore) {
		// Lets apply() work even when load() was never called.
		if (instance == null)
			instance = new ApplyHelper();
		if (isStore) {
			// A store form carries type 2, which makes doSendText also wait for the two store
			// pictures; lng and lat are read from LocationManager at this moment.
			instance.setDatas(new JSONObject().put("real_name", name).put("phone", tel).put("type",2)
					.put("address",address).put("lng",LocationManager.get().getLongitude()).put("lat",LocationManager.get().getLatitude()));
			instance.uploadFiles(id,face,storeId,storeFace,isStore);
		} else {
			instance.setDatas(new JSONObject().put("real_name", name).put("phone", tel));
			// A personal form uploads only face and id, the two slots doSendText checks when the
			// data has no "type".
			instance.uploadFiles(id, face,null,null,isStore);
		}
	}
	
	private void setDatas(JSONObject dataa){
		this.data =  dataa;
	}
	
	/**
	 * A refused upload: my info's "accredited" goes back to 2 (not applied), so the form opens again.
	 */
	public void fail() {
		App.getSuite().getMyInfo().put("accredited", 2);
		
	}
	
	private void uploadFiles(File id,File face,File storeId,File storeFace,boolean isStore) {
		new OldWineFile(App.getSuite().getIcc(), 6, face, "").upload(true);
		new OldWineFile(App.getSuite().getIcc(), 5, id, "").upload(true);
		if (isStore) {
			new OldWineFile(App.getSuite().getIcc(), 7, storeFace, "").upload(true);
			new OldWineFile(App.getSuite().getIcc(), 8, storeId, "").upload(true);
		}
	}
	public void doSendText(int type) {
		// type: 6 = face, 5 = id, 7 = storeface, 8 = storeId
		if (type == 6) {
			uploadStatus.put("face", type);
		} else if (type == 5) {
			uploadStatus.put("id", type);
		} else if (type == 7) {
			uploadStatus.put("storeface", type);
		} else if(type == 8) {
			uploadStatus.put("storeId", type);
		}
		
		// A personal application (no "type" in its data) is posted to "user/verify" once face (6)
		// and id (5) are both recorded, a store application once its two store pictures are too.
		if (uploadStatus.getInt("face") == 6 &&  uploadStatus.getInt("id") ==5 && !data.has("type")) {
			App.getSuite().getIcc().new TextRequest().append("user/verify", data, null).send(true,null);
			// Clearing the slots means both pictures must be reported again before another send.
			uploadStatus.put("face", -1);
			uploadStatus.put("id", -1);
			
		} else if(uploadStatus.getInt("face") == 6 &&  uploadStatus.getInt("id") ==5 
				&& uploadStatus.getInt("storeface") == 7 &&  uploadStatus.getInt("storeId") ==8 ) {
			App.getSuite().getIcc().new TextRequest().append("user/verify", data, null).send(true,null);
			// All four slots are cleared, so a later store send needs all four pictures reported
			// again.
			uploadStatus.put("face", -1);
			uploadStatus.put("id", -1);
			uploadStatus.put("storeface", -1);
			uploadStatus.put("storeId", -1);
			
		}
		
	}
	
}
