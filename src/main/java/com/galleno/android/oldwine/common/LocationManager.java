/*
 * Singleton wrapper around the Baidu LocationClient that takes one position fix per request. init
 * must run before getLocation, which starts the client. Each accepted, valid fix is stored and
 * optionally reported to nearby/position. It is then passed to the registered listener, after
 * which the client stops.
 */
package com.galleno.android.oldwine.common;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.galleno.android.oldwine.App;

import lib.common.model.json.JSONObject;

public class LocationManager implements BDLocationListener {
	private static LocationManager instance = null;
	private LocationClient mLocationClient = null;
	private OnReceiveLocationListener mListener;
	private double latitude = 0;
	private double longitude = 0;
	
	/**
	 * Set anew by every getLocation call.
	 */
	private boolean isAutoReport = true;
	
	private LocationManager(){
	}
	
	public static synchronized LocationManager get(){
		if(instance == null){
			instance = new LocationManager();
	    }
		return instance;
	}
	
	/**
	 * 初始化
	 * @param context
	 */
	public void init(Context context){
		mLocationClient = new LocationClient(context);     //声明LocationClient类
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);                //打开gps
		option.setScanSpan(1100);      	 //设置发起定位请求的间隔时间为1100ms
		option.SetIgnoreCacheException(false);
		
		mLocationClient.setLocOption(option);
		mLocationClient.registerLocationListener(this);    //注册监听函数
	}
	
	@Override
	public void onReceiveLocation(BDLocation location) {
		//61  ： GPS定位结果
		//66： 离线定位结果
		//65： 定位缓存的结果
		//161： 网络定位结果
		//162~167： 服务端定位失败
		//502：key参数错误
		//505： key不存在或者非法
		//601：key服务被开发者自己禁用
		//602： key mcode不匹配
		//501～700：key验证失败
		if(location.getLocType() == 65 || location.getLocType() == 61 || location.getLocType() == 161 || location.getLocType() == 66){
			// Reached only for fix types 61, 65, 66 and 161; other types leave the stored position
			// untouched while the client keeps polling every 1100 ms.
			this.latitude = location.getLatitude();
			this.longitude= location.getLongitude();
			// An invalid fix still overwrites the stored coordinates, but the client keeps running
			// until a valid one arrives.
			if(isLocationValid()){
				if(isAutoReport){
					App.getSuite().getIcc().new TextRequest().append("nearby/position", new JSONObject()
					.put("lng", this.longitude)
					.put("lat", this.latitude), null).send(false, null);
				}
				if(mListener != null){
					mListener.onReceiveLocation();
				}
				mLocationClient.stop();
			}
		}
	}

	/**
	 * 获取位置信息 <br/>
	 * 1.如果已经开启了定位，将会重新定位
	 * @param report 是否自动上报
	 */
	public void getLocation(boolean report){
		// A running client is stopped first so the next start triggers a fresh fix.
		if((mLocationClient != null) && mLocationClient.isStarted())
			mLocationClient.stop();
		isAutoReport = report;
		mLocationClient.start();
	}
	
	public double getLatitude() {
		return latitude;
	}
	
	public double getLongitude() {
		return longitude;
	}

	public boolean isLocationValid(){
		// Both coordinates must be nonzero and strictly inside their ranges, so the initial 0,0 is
		// invalid while 39.9, 116.4 passes.
		return Math.abs(this.latitude) > 0 && Math.abs(this.latitude) < 90 && Math.abs(this.longitude) > 0 && Math.abs(this.longitude) < 180;
	}

	public void setOnReceiveLocationListener(OnReceiveLocationListener l){
		mListener = l;
	}
	
	public interface OnReceiveLocationListener{
		/**
		 * 通过getLatitude、getLongitude、isLocationValid获取 本次位置信息
		 */
		void onReceiveLocation();
	}
}
