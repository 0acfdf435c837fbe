/*
 * Callbacks that parse cached string data and report loaded or missing data.
 */
package lib.common.model.communication.interfaces;

public interface CacheDataHook {
    Object deserializeData(String data);
    void onDataLoaded(boolean shouldOverwriteCache, Object data);//data是否重置过
    void onNoData();
}
