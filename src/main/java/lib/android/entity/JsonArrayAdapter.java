package lib.android.entity;

import android.content.Context;

import lib.common.model.json.JSONArray;

/**
 * Adapter over a JSON array; getData() is read afresh on every call, so the array may be replaced.
 */
public abstract class JsonArrayAdapter extends CommonAdapter
{
	private int layoutResID;

	public JsonArrayAdapter(Context ctx, int layoutResID)
	{
		super(ctx);
		this.layoutResID = layoutResID;
	}

	@Override
	public int getCount()
	{
		return getData() == null ? 0 : getData().length();
	}

	@Override
	public Object getItem(int position)
	{
		return getData().get(position);
	}

	@Override
	protected int getItemViewId(int viewType)
	{
		return layoutResID;
	}

	@Override
	protected void display(ViewHolder vh, int position)
	{
		display(vh, getData().get(position), position);
	}

	protected abstract JSONArray getData();

	protected abstract void display(ViewHolder holder, Object itemData, int position);
}
