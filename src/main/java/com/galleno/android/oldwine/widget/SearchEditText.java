/*
 * A search box with a dropdown of past keywords, kept as a JSON array in shared preferences under
 * "oldwine.searchhistory". The constructor inflates the layout and copies the stored array, newest
 * first, into result, which backs SearchAdapter. Typing filters the history by substring. The IME
 * search key moves the keyword to the end of mHistory, hides the keyboard and calls
 * Listener.onSearch, and tapping a history entry searches for it directly. Changes reach
 * preferences only when saveHistory is called. The context must be an Activity.
 */
package com.galleno.android.oldwine.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.R;

import java.util.ArrayList;
import java.util.List;

import lib.android.entity.ViewHolder;
import lib.common.model.json.JSONArray;

public class SearchEditText extends FrameLayout implements View.OnFocusChangeListener, TextWatcher, View.OnTouchListener, TextView.OnEditorActionListener, View.OnClickListener, AdapterView.OnItemClickListener
{
	public interface Listener
	{
		public void onSearch(String keyword);
		public void onCancel();
		public void onContentChange();
	}
	
	/**activity**/
	private Activity activity;
	/**listview中显示的搜索历史数据**/
	private List<String> result;
	/**搜索***/
	private EditText etSearch;
	/**
	 * 已搜索过的关键词的列表对象
	 */
	private JSONArray mHistory;
	/**
	 * 已搜索过的关键词的清楚按钮
	 */
	private TextView btClear;
	/**
	 * 搜索历史的listview
	 */
	private ListView lv;
	/**
	 * listview的adapter
	 */
	private SearchAdapter adapter;
	/**
	 * 对当前搜索的关键词,进行全局保存
	 */
	private String currentSearchString;
	
	/**
	 * Writes the whole array synchronously with commit.
	 */
	public void saveHistory()
	{
		App.getSuite().getSharedPreferences().edit().putString("oldwine.searchhistory", mHistory.toString()).commit();
	}
	
	public SearchEditText(Context context, AttributeSet ats)
	{
		super(context, ats);
		
		LayoutInflater.from(context).inflate(R.layout.widget_search_edit_text, this, true);
		
		// Cast: the widget may only be inflated inside an Activity.
		activity = (Activity)context;
		
		TypedArray typedArray=context.obtainStyledAttributes(ats, R.styleable.SearchEditText);
		boolean showBackIcon=typedArray.getBoolean(R.styleable.SearchEditText_showBackIcon, false);
		typedArray.recycle();
		
		View btnBack=findViewById(R.id.iv_search_back);
		if(showBackIcon){
			btnBack.setOnClickListener(this);
		}else{
			btnBack.setVisibility(View.GONE);
		}
		
		currentSearchString = "";
		need = true;//若搜索完毕，则不需要再显示列表（恢复正常显示功能）
		etSearch = (EditText)findViewById(R.id.et_search);
		etSearch.setOnFocusChangeListener(this);
		etSearch.addTextChangedListener(this);
		etSearch.setOnEditorActionListener(this);
		etSearch.setOnTouchListener(this);
		findViewById(R.id.bt_cancel).setOnClickListener(this);
		
		// 存储搜索关键词历史
		result = new ArrayList<String>();
		String joason = App.getSuite().getSharedPreferences().getString("oldwine.searchhistory", null);
		if (joason == null)
		{
			mHistory = new JSONArray();
		}
		else
		{
			mHistory = new JSONArray(joason);
			// Inserting at index 0 reverses the stored order, so the newest keyword, stored last,
			// is shown first.
			for (int i = 0; i < mHistory.length(); i++)
			{
				result.add(0, mHistory.getString(i));
			}
		}
		
		
		btClear = (TextView)findViewById(R.id.bt_clear);
		btClear.setOnClickListener(this);
		lv = (ListView)findViewById(R.id.lv_history);
		adapter = new SearchAdapter();
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
	}
	
	
	
	private Listener mListener;
	public void setListener(Listener listener)
	{
		mListener = listener;
	}
	
	private class SearchAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return result.size();
		}
		@Override
		public Object getItem(int position)
		{
			return result.get(position);
		}
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			ViewHolder holder = ViewHolder.get(view, getContext(), parent, R.layout.item_search, position, this);
			TextView etResult = (TextView) holder.getView(R.id.et_result);
			etResult.setText(result.get(position));
			return holder.getConvertView();
		}
	}
	
	private void showList(boolean show, boolean need)
	{
		// This checks the whole history rather than the filtered result, so the list can show with
		// no matches.
		if ((show) && (mHistory.length() > 0) && need)
		{
			findViewById(R.id.view_lvwrap).setVisibility(View.VISIBLE);	
		}
		else
		{
			findViewById(R.id.view_lvwrap).setVisibility(View.GONE);
		}
	}
	
	public void setSearchKey(String key) {
		etSearch.setText(key);
	}
	//USING EDITTEXT EMBEDDED
	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		// Focus changes respect the need flag, while typing and touching pass true and bypass it.
		showList(hasFocus, need);
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) 
	{
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}
	@Override
	public void afterTextChanged(Editable s)
	{
		// Rebuilds result newest first from entries containing the trimmed text; an empty string
		// matches every entry, since indexOf("") is 0.
		showList(true, true);
		//搜索词匹配+listview显示
		currentSearchString = s.toString().trim();
		result.clear();
		for (int i = mHistory.length() - 1; i >= 0; i--)
		{
			String str = mHistory.getString(i);
			if (str.indexOf(currentSearchString) != -1)
			{
				result.add(str);
			}
		}
		adapter.notifyDataSetChanged();
		
		if (mListener != null)
		{
			mListener.onContentChange();
		}
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			showList(true, true);
		}
		return false;
	}
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		if (actionId == EditorInfo.IME_ACTION_SEARCH)
		{
			if (currentSearchString.length() > 0)
			{
				// Drops an earlier copy before appending, so a repeated keyword moves to the end,
				// which is the newest position.
				for (int j = 0; j < mHistory.length(); j++)
				{
					if (mHistory.getString(j).equals(currentSearchString))
					{
						mHistory.remove(j);
					}
				}
				mHistory.put(currentSearchString);
				
				InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
				imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
				// setListener must have been called before a search is submitted, because
				// mListener is used here without a check.
				mListener.onSearch(currentSearchString);
				showList(false, false);
			}
		}
		// Returning false lets the default editor-action handling continue.
		return false;
	}
	//END USING EDITTEXT EMBEDDED
	
	private boolean need;
	/**
	 * Reports whether the history list is on screen, not whether any text was entered.
	 */
	public boolean isNotEmpty() {
		return lv.isShown();
	}
	public void setNeed(boolean need){
		this.need = need;
	}
	public void setCursor(int index){
		etSearch.requestFocus();
		etSearch.setSelection(index);
	}
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.bt_cancel:
				mListener.onCancel();
				break;
			case R.id.bt_clear:
				if (mHistory.length() > 0)
				{
					// Removes entries from the last index down to the first.
					for (int j = mHistory.length() - 1; j >= 0; j--)
					{
						mHistory.remove(j);
					}
				}
				result.clear();
				adapter.notifyDataSetChanged();
				showList(false, false);
				break;
			case R.id.iv_search_back:
				// The back icon finishes the host Activity with RESULT_CANCELED after hiding the
				// keyboard.
				activity.setResult(Activity.RESULT_CANCELED);
				InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
				if (imm.isActive())
				{
					imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
				}
				activity.finish();
				break;
			default:
				break;
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Moves the tapped entry to the top of the displayed list only; mHistory is not changed.
		// setText runs afterTextChanged, which refilters and shows the list, so the hide at the
		// end must come after it.
		currentSearchString = result.get(position);
		result.remove(position);
		result.add(0, currentSearchString);
		etSearch.setText(currentSearchString);
		
		etSearch.setSelection(currentSearchString.length());
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
		if (imm.isActive())
		{
			imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
		}
		mListener.onSearch(currentSearchString);
		showList(false, false);
	}
}
