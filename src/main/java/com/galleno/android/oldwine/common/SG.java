/*
 * Holds one lazily built global AreaTree for the app.
 */
package com.galleno.android.oldwine.common;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.model.area.AreaTree;

public class SG {
	/**
	 * 应用全局地点信息树形
	 */
	private static AreaTree areaTree;
	/**
	 * 得到全局地点信息树形
	 * @return
	 */
	public static AreaTree getAreaTree(){
		if(areaTree == null){
			// If construction throws, the error is reported, null is returned and the next call
			// retries.
			synchronized ("areaTree") {
				if(areaTree == null){
					try {
						areaTree = new AreaTree();
					} catch (Exception e) {
						App.getInfoHandler().handleException(e);
					}
				}
			}
		}
		return areaTree;
	}
}
