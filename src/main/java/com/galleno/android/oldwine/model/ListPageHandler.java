/*
 * Drives a paged list of 20-item pages. loadPage shows cached data for the tag-and-param key if
 * there is any, otherwise it requests the first page. A refresh replaces mData, while load more
 * appends items after the last item's maxIdField value, which is sent as max_id. Each response
 * updates the page state and turns load more on or off. Subclasses supply the adapter, pull the
 * list out of a response and handle item clicks. ListPageAdapter reads mData, so the adapter sees
 * the current list.
 */
package com.galleno.android.oldwine.model;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.common.Helper;
import com.galleno.android.oldwine.widget.OWListView;
import com.galleno.android.oldwine.widget.RequestListenPage;

import lib.android.entity.JsonArrayAdapter;
import lib.android.view.xlistview.XListView;
import lib.common.model.communication.entity.SuperposedRequestListener;
import lib.common.model.communication.interfaces.CacheDataHook;
import lib.common.model.communication.interfaces.RequestLiveListener;
import lib.common.model.json.JSONArray;
import lib.common.model.json.JSONObject;

public abstract class ListPageHandler implements XListView.IXListViewListener,AdapterView.OnItemClickListener,View.OnClickListener {
  
  /**
   * Page states chosen by updateUI(JSONArray): empty list, full page with more possible, short
   * page at the end.
   */
  private static final int DATA_STATE_NO_DATA = 0;
  private static final int DATA_STATE_HAS_MORE = 1;
  private static final int DATA_STATE_NO_MORE = 2;
  
  private OWListView lv;
  private RequestListenPage page;
  private BaseAdapter adapter;
  
  private String tag;
  private JSONObject param;
  private String maxIdField;
  
  private SuperposedRequestListener getNewDataListener;
  private SuperposedRequestListener loadMoreDataListener;
  
  private boolean isLoadMore;
  private JSONArray mData;
  private ListDataChangeListener dataChangeListener;
  public ListPageHandler(OWListView lvArg,RequestListenPage pageArg,String tagArg,JSONObject paramArg,String maxIdFieldArg) {
    lv = lvArg;
    page = pageArg;
    tag = tagArg;
    // page_limit 20 matches the short-page test in updateUI.
    param = paramArg.put("page_limit", 20);
    maxIdField = maxIdFieldArg;
    
    lv.setXListViewListener(this);
    lv.setOnItemClickListener(this);
    // Load more stays off until a full page arrives.
    lv.setPullLoadEnable(false);
    
    mData = new JSONArray();
    adapter = getAdapter();
    lv.setAdapter(adapter);
    
    page.setOnClickRetryListener(this);
    
    // Listener for first-page loads: it clears isLoadMore on start and, when backed by the list
    // view, notifies the adapter on the main thread after finishing.
    getNewDataListener = new SuperposedRequestListener() {
     
      @Override
      public void onStartRequest() {
        isLoadMore = false;
        super.onStartRequest();
      }
      
      @Override
      public void onFinish(Object data) {
        super.onFinish(data);
        if(getBackedListener().equals(lv)) {
          App.getSuite().getMainHandler().post(new Runnable() {
            
            @Override
            public void run() {
              adapter.notifyDataSetChanged();
            }
          });
        }
      }
    };
    // Plain listener for load-more requests; the adapter is not notified here.
    loadMoreDataListener = new SuperposedRequestListener();
  }
  
  /**
	 * 
	 * 加载首页数据
	 *
	 */
  public void loadPage(final boolean forceRefresh){
    App.getDao().getCacheDataManager().getData(Helper.getCacheDataKey(tag, param), new CacheDataHook() {
      
      @Override
      public void onNoData() {
        sendRequest(getNewDataListener.setBackedListener(page));
      }
      
      @Override
      public void onDataLoaded(boolean loadFromMemory,Object data) {
        mData = (JSONArray)data;
        page.showNext();
        updateUI(mData);
        adapter.notifyDataSetChanged();
        // Cached data is shown at once; a pull refresh follows 300 ms later when forced, or when
        // the cache was not read from memory.
        if(forceRefresh || !loadFromMemory) {
          lv.postDelayed(new Runnable() {
          
            @Override
            public void run() {
              lv.startPullRefresh();
            }
            
          }, 300);
        }
      }
      
      @Override
      public Object deserializeData(String cachedData) {
        return new JSONArray(cachedData);
      }
    });
  }
  
  public void refresh() {
    lv.startPullRefresh();
  }
  
  public JSONArray getData(){
    return mData;
  }
  
  public void setDataChangeListener(ListDataChangeListener dcl) {
    this.dataChangeListener = dcl;
  }
  
  private void sendRequest(RequestLiveListener rll) {
    if(isLoadMore) {
      // Load more is enabled only when mData has items, so the last item exists; e.g. a last item
      // whose maxIdField value is 57 sends max_id 57.
      JSONObject lastEntity = mData.getJSONObject(mData.length() - 1);
      param.put("max_id", lastEntity.get(maxIdField));
    }else {
      // A refresh must not carry a max_id left over from an earlier load more.
      param.remove("max_id");
    }
    App.getSuite().getIcc().new TextRequest().append(tag, param, new OldWineRequestDataHook() {

      @Override
      protected void onBusinessSuccess(Object data) {
        JSONArray ja = getListFromSuccessData(data);
       
        if(isLoadMore) {
          if(null != ja) {
            for(int i = 0; i < ja.length(); i++) {
              mData.put(ja.get(i));
            }
          }
        }else {
          // A null page on refresh becomes an empty array, so mData stays non-null.
          mData = ja != null ? ja : new JSONArray();
        }
        // Only the new page is passed, so the 20-item test applies to that page, not the whole
        // list.
        updateUI(ja);
      
      // An empty list is not written to the cache.
      if(mData.length() > 0) {
        App.getDao().getCacheDataManager().saveCache(Helper.getCacheDataKey(tag, param), mData);
      }
      
      }
      
    }).send(false, rll);
  }
  
  private void updateUI(JSONArray appendedData) {
  	  if(mData.length() == 0){
        updateUI(DATA_STATE_NO_DATA);
      }else{
       // Null or 20-plus items count as more: a 20-item page enables load more, a 7-item page
       // disables it.
       if(!(null != appendedData && appendedData.length() < 20)) {
          updateUI(DATA_STATE_HAS_MORE);
       }else {
          updateUI(DATA_STATE_NO_MORE);
       } 
      }
      
  if(dataChangeListener != null) {
    dataChangeListener.onDataChange(mData);
  }
  
  }
  
  private void updateUI(int dataState) {
    switch(dataState) {
      case DATA_STATE_NO_DATA:
        page.showNoData(null);
        break;
      case DATA_STATE_HAS_MORE:
        page.showNext();
        lv.setPullLoadEnable(true);
        break;
      case DATA_STATE_NO_MORE:
        page.showNext();
        lv.setPullLoadEnable(false);
        break;
    }
  }
  
  protected abstract BaseAdapter getAdapter();
  
  protected abstract JSONArray getListFromSuccessData(Object data);
  
  protected abstract void onClickItem(JSONObject itemData);

  @Override
  public void onClick(View v) {
    // The retry button reloads and forces a refresh after any cached data is shown.
    loadPage(true);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Positions include header rows, so they are shifted before indexing; header and out-of-range
    // positions are ignored.
    position -= lv.getHeaderViewsCount();
    if(position >= 0 && position < mData.length()) {
      JSONObject itemData = mData.getJSONObject(position);
      onClickItem(itemData);
    }
  }

  @Override
  public void onRefresh(boolean isAuto) {
    // Set before sendRequest, which reads it to choose between replacing and appending.
    isLoadMore = false;
    sendRequest(getNewDataListener.setBackedListener(lv));
  }

  @Override
  public void onLoadMore(boolean isAuto) {
    isLoadMore = true;
    sendRequest(loadMoreDataListener.setBackedListener(lv));
  }
  
  public interface ListDataChangeListener {
    public void onDataChange(JSONArray newlist);
  }
  
  /**
   * Inner class so adapters read this handler's current mData, even after it has been replaced.
   */
  public abstract class ListPageAdapter extends JsonArrayAdapter {
    
    public ListPageAdapter(Context context, int layoutResID) {
      super(context, layoutResID);
    }

    @Override
    protected JSONArray getData() {
      return mData;
    }
  }
}
