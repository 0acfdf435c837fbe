/*
 * Ties one list row's root view to a holder, stored as the view's tag, so that a recycled
 * convertView leads straight back to its holder and its cached children. The get methods build a
 * holder only when convertView is null and otherwise read it back from the tag; in both cases they
 * refresh the position and view type. Child views are looked up with findViewById once per holder
 * and then served from a SparseArray keyed by id.
 */
package lib.android.entity;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * <p>该类为ListView的Adapter提供了View/数据绑定的优化
 * 
 * <p>此类的作用等同于系统ListView中convertView的优化
 * @see android.widget.Adapter#getView(int, View, ViewGroup)
 */
public class ViewHolder{
	
	private View convertView;
	private SparseArray<View> views;
	private int position;
	private int viewType;
	
	private ViewHolder(Context ctx, ViewGroup parent, int layoutId) {
		this.views = new SparseArray<View>();
		// Passing parent with attachToRoot false applies the parent's layout params while leaving
		// the adding of the row to the list itself.
		convertView = LayoutInflater.from(ctx).inflate(layoutId, parent, false);
		// This tag is what get reads back, so any convertView handed to get must have been built
		// by this class, or the cast there fails.
		convertView.setTag(this);
	}
	
	private ViewHolder(Context ctx, ViewGroup parent, View layoutView) {
		this.views = new SparseArray<View>();
		// The given View is used as it is, with no inflation.
		convertView = layoutView;
		convertView.setTag(this);
	}
	
	/**
	 * @param parent 父容器
	 * @param layoutView 单个item对应的View对象
	 * @param position 对应的位置
	 * @return 构造或重用的一个ViewHolder
	 */
	public static ViewHolder get(View convertView, Context ctx, ViewGroup parent, View layoutView, int position, BaseAdapter bAdapter){
		ViewHolder vh;
		if(convertView == null){
			vh = new ViewHolder(ctx, parent, layoutView);
		}else{
			vh = (ViewHolder) convertView.getTag();
		}
		// A recycled holder still carries its previous row's position and type, so both are
		// overwritten on every call.
		vh.position = position;
		vh.viewType = bAdapter.getItemViewType(position);
		return vh;
	}
	
	/**
	 * @param parent 父容器
	 * @param layoutId 单个item对应的布局id
	 * @param position 对应的位置
	 * @return 构造或重用的一个ViewHolder
	 */
	public static ViewHolder get(View convertView, Context ctx, ViewGroup parent, int layoutId, int position, BaseAdapter bAdapter){
		ViewHolder vh;
		if(convertView == null){
			vh = new ViewHolder(ctx, parent, layoutId);
		}else{
			vh = (ViewHolder) convertView.getTag();
		}
		vh.position = position;
		vh.viewType = bAdapter.getItemViewType(position);
		return vh;
	}
	
	/**
	 * @return 该ViewHolder对应的convertView对象
	 */
	public View getConvertView(){
		return convertView;
	}
	
	/**
	 * @param viewId 需要寻找的View控件的id
	 * @return 在获取后返回对应的View对象
	 */
	public View getView(int viewId){
		View view = views.get(viewId);
		if(view == null){
			// Only a cache miss searches the tree; a null result is stored too, but reads back as
			// a miss, so the search runs again next time.
			view = convertView.findViewById(viewId);
			views.put(viewId, view);
		}
		return view;
	}
	
	public TextView getTextView(int viewId){
		// The cast throws ClassCastException if the id names a view that is not a TextView.
		return (TextView) getView(viewId);
	}
	
	public ImageView getImageView(int vewId){
		return (ImageView) getView(vewId);
	}

	public int getPosition() {
		return position;
	}
	
	public int getViewType() {
		return viewType;
	}
	
}
