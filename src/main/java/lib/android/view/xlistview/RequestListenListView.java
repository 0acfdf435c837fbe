package lib.android.view.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import lib.common.model.communication.interfaces.RequestLiveListener;

/**
 * List that ends its refresh and load-more states when the request it listens to ends, and shows
 * the adapter's data once a request finishes. Callbacks may come from any thread.
 */
public abstract class RequestListenListView extends XListView implements RequestLiveListener
{
	public RequestListenListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected abstract int getHeaderLoadingResId();

	@Override
	protected abstract int getFooterLoadingResId();

	protected abstract void showMessage(String msg);

	@Override
	public void onNoConnection()
	{
		stop("无网络连接", false);
	}

	@Override
	public void onStartRequest()
	{
	}

	@Override
	public void onConnectionError(Object e)
	{
		stop("网络错误", false);
	}

	@Override
	public void onFinish(Object data)
	{
		stop(null, true);
	}

	@Override
	public void onCancel()
	{
		stop(null, false);
	}

	private void stop(final String msg, final boolean dataChanged)
	{
		post(new Runnable()
		{
			@Override
			public void run()
			{
				stopRefresh();
				stopLoadMore();
				if (msg != null)
					showMessage(msg);
				if (dataChanged)
				{
					// Header and footer always wrap the adapter.
					ListAdapter a = ((HeaderViewListAdapter) getAdapter()).getWrappedAdapter();
					if (a instanceof BaseAdapter)
						((BaseAdapter) a).notifyDataSetChanged();
				}
			}
		});
	}
}
