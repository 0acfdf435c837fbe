/*
 * Two-level cache keyed by string: an in-memory HashMap sits in front of a local store the
 * subclass supplies. getData tries memory, then local text deserialized by the hook, and reports
 * each hit or a miss through CacheDataHook. saveCache writes to both levels.
 */
package lib.common.model.communication;

import java.util.HashMap;
import java.util.Map;

import lib.common.model.communication.interfaces.CacheDataHook;

public abstract class CacheDataManager {


	private Map<String, Object> memCache;

	{
		memCache = new HashMap<String, Object>();
	}
	
	/**
	 * 读取缓存数据：先查内存缓存，再查本地缓存；<br>
	 * 都没有数据时回调 onNoData<br>
	 */
	public void getData(String key, CacheDataHook hook){
		// When bypassCache is true, neither level is read and onNoData is called at once.
		if(bypassCache()){
			hook.onNoData();
		} else {
			// check memory cache first
			Object cachedData = memCache.get(key);

			if (cachedData != null) {
				//先触发一次，允许有可节省用户时间的处理操作。
				hook.onDataLoaded(true, cachedData);
			}

			if(cachedData == null){
				//内存无缓存，尝试从本地加载
				String str = getLocalCache(key);
				if (str != null && str.length()>0) {
					// A null from deserializeData is still put in memory and sent to onDataLoaded,
					// and onNoData is then called as well.
					cachedData = hook.deserializeData(str);
					memCache.put(key, cachedData);
					hook.onDataLoaded(false, cachedData);
				}
			}

			if(cachedData == null){
				//没有缓存
				hook.onNoData();
			}
		}
	}


	/**
	 * 保存到内存缓存和本地缓存
     */
	public void saveCache(String key, Object data) {
		memCache.put( key, data);
		saveToLocalCache( key, data);
	}

	/**
	 * 删除内存缓存
	 */
	public void removeMemCache(String key) {
		memCache.remove(key);
	}


	protected abstract boolean bypassCache();

	/**
	 * 读取本地缓存
	 */
	protected abstract String getLocalCache(String key);

	protected abstract void saveToLocalCache(String key, Object data);

}
