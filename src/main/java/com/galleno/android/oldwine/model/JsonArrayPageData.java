/*
 * Gathers pages of JSON items into one array and tracks whether paging has ended: an empty page
 * marks the end, and reset() starts over.
 */
package com.galleno.android.oldwine.model;

import lib.common.model.json.JSONArray;
import lib.common.model.json.JSONObject;

public class JsonArrayPageData {
  
  private JSONArray data;
  private boolean noMoreData;
  
  public void appendData(JSONArray newData) {
    if(null == data) {
      // The first page is kept as the given array itself; later pages are copied into it item by
      // item.
      data = newData;
    }else { 
      for(int i = 0; i < newData.length(); ++i) {
        data.put(newData.get(i));
      }
    }
    // Only the latest page decides the end, so a later non-empty append clears the flag.
    noMoreData = newData.length() == 0;
  }
  
  public boolean hasMoreData() {
    return !noMoreData;
  }
  
  public void reset() {
    data = null;
    noMoreData = false;
  }
  
  /**
   * Returns null until the first append, and while no item has been appended.
   */
  public JSONObject getLastItem() {
    return null == data || data.length() == 0 ? null : data.getJSONObject(data.length() - 1);
  }
  
  public JSONArray getData() {
    return data;
  }
}
