/*
 * Static shortcuts that build an OWBitmapLoader for a URL, list row, local file or Uri and start
 * loading it into an ImageView.
 */
package com.galleno.android.oldwine.common;

import android.app.Activity;
import android.net.Uri;
import android.widget.ImageView;

import com.galleno.android.oldwine.model.OWBitmapLoader;

import java.io.File;

import lib.android.entity.ViewHolder;
import lib.android.model.suite.AndroidSuite;

public class OWImages {
	/**
	 * 装载网络图片 
	 * @param activity
	 * @param iv
	 * @param url
	 * @param isHead
	 */
	public static void showUrl(Activity activity, ImageView iv, String url, boolean isHead){
		new OWBitmapLoader(activity, url, iv, isHead).load();
	}
	public static void listUrl(Activity activity, ImageView iv, String url, ViewHolder holder, int position, boolean isHead){
		// inList ties the load to the holder and row position.
		new OWBitmapLoader(activity, url, iv, isHead).inList(holder, position).load();
	}
	/**
	 * 设置本地文件图片
	 * @param activity
	 * @param iv
	 * @param file
	 * @param isHead
	 * @param isBig
	 */
	public static void showFile(Activity activity, ImageView iv, File file, boolean isHead, boolean isBig){
		AndroidSuite.BitmapLoader bl = new OWBitmapLoader(activity, file, iv, isHead);
		// Large images fill the screen and skip the cache; others are capped at 512 by 512.
		if(isBig){
			bl.fullScrean().bypassCache();
		}else{
			bl.limitWidth(512).limitHeight(512);
		}
		bl.load();
	}
	
	public static void showUri(Activity activity, ImageView iv, Uri uri){
		// Always loads as a head image.
		new OWBitmapLoader(activity, uri, iv, true).load();
	}
}
