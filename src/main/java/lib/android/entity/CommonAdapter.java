/*
 * Base list adapter that turns each getView call into three steps: pick a layout for the row's
 * view type, get a new or recycled ViewHolder for it, then let the subclass fill that holder in
 * display. A subclass gives the layout either as a ready View through getItemView or as a resource
 * id through getItemViewId.
 */
package lib.android.entity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class CommonAdapter extends BaseAdapter {
	
	private Context ctx;
	
	public CommonAdapter(Context ctx) {
		this.ctx = ctx;
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so an item's id changes when rows are inserted or removed
		// before it.
		return position; //返回View对应的position
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);
		ViewHolder vh;
		// A non-null View from getItemView takes precedence; getItemViewId is used only when it
		// returns null, which is the default.
		if(getItemView(viewType) != null){
			vh = ViewHolder.get(convertView, ctx, parent, getItemView(viewType), position, this);
		}else{
			vh = ViewHolder.get(convertView, ctx, parent, getItemViewId(viewType), position, this);
		}
		// display runs for recycled rows too, so it must set every field a previous row may have
		// left behind.
		display(vh, position);
		return vh.getConvertView();
	}
	
	/**
	 * ViewHolder使用该方法传入布局的资源id
	 * @param viewType 当前position的类型
	 * @return 当前position对应的布局的资源id
	 */
	protected abstract int getItemViewId(int viewType);
	
	/**
	 * ViewHolder使用该方法传入布局对象
	 * @param viewType 当前position的类型
	 * @return 当前position对应的布局对象
	 */
	protected View getItemView(int viewType){
		return null;
	};
	
	/**
	 * 创建ViewHolder之后, 使用该方法在其中填充数据或设置监听
	 * @param vh ViewHolder实例
	 * @param position 当前View对应的position
	 */
	protected abstract void display(ViewHolder vh, int position);
	
}
