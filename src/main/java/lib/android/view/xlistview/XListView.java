/*
 * A ListView with a header and a footer. The header opens through a changing top padding as the
 * user drags down from the first row, and the footer tracks an upward pull past the last row.
 * onTouchEvent turns raw Y moves into header height or pull distance. On release it calls
 * startRefresh or startLoadMore, which set the refreshing or loading flag and call the listener.
 * These flags block new pulls until stopRefresh or stopLoadMore clears them and resets the bar.
 */
package lib.android.view.xlistview;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galleno.android.oldwine.R;

import lib.android.util.CommonUtils;

/**
 * List with a pull-to-refresh header and a load-more footer (tap it, or pull up at the bottom).
 * Header and footer are not selectable; the header counts in {@link #getHeaderViewsCount()}.
 * Without a listener nothing can be pulled.
 */
public class XListView extends ListView
{
	public interface IXListViewListener
	{
		/** @param fromUser true for a pull, false for {@link XListView#startPullRefresh()}. */
		void onRefresh(boolean fromUser);

		void onLoadMore(boolean fromUser);
	}

	private static final float OFFSET_RATIO = 1.8f; // drag resistance of the header
	private static final int PULL_LOAD_MORE_DELTA = 50; // pixels to pull up at the bottom

	/**
	 * Bar states: NORMAL shows the plain hint and READY the release hint, with the header arrow
	 * flipped. LOADING hides the arrow or footer hint and shows the animated loading image.
	 */
	private static final int NORMAL = 0, READY = 1, LOADING = 2;

	private IXListViewListener listener;

	private LinearLayout headerBox;
	/**
	 * headerHeight is the header's full measured height. headerVisible, never negative, is how
	 * much of it shows, and it can exceed headerHeight while dragging.
	 */
	private int headerHeight, headerVisible;
	private TextView headerHint, headerTime;
	private View headerArrow;
	private ImageView headerLoading;

	private View footerView;
	private TextView footerHint;
	private ImageView footerLoading;

	private boolean pullLoadEnable, refreshing, loading;
	/**
	 * lastY is the previous raw Y, or -1 between gestures. pulledUp is the upward pull at the
	 * bottom in pixels, summed over the gesture.
	 */
	private float lastY = -1, pulledUp;

	public XListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);

		// The header shows its bottom part, headerVisible pixels high, through a negative top padding.
		headerBox = new LinearLayout(context);
		View header = inflater.inflate(R.layout.xlistview_header, headerBox, false);
		// Measuring with unspecified specs gives the header's natural height before it is
		// attached.
		header.measure(0, 0);
		headerHeight = header.getMeasuredHeight();
		headerBox.addView(header, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, headerHeight));
		headerHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		headerTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		headerArrow = header.findViewById(R.id.xlistview_header_arrow);
		headerLoading = (ImageView) header.findViewById(R.id.loadiong);
		// A subclass's non-zero resource replaces the layout's loading image. The call runs inside
		// this constructor, before the subclass's own fields are set.
		if (getHeaderLoadingResId() != 0)
			headerLoading.setImageResource(getHeaderLoadingResId());
		setHeaderState(NORMAL);
		setHeaderVisible(0);
		// Added with no data and not selectable, so it takes list position 0.
		addHeaderView(headerBox, null, false);

		// The footer is hidden by making its content GONE inside this box.
		LinearLayout footerBox = new LinearLayout(context);
		footerView = inflater.inflate(R.layout.xlistview_footer, footerBox, false);
		footerBox.addView(footerView);
		footerHint = (TextView) footerView.findViewById(R.id.xlistview_footer_hint_textview);
		footerLoading = (ImageView) footerView.findViewById(R.id.iv_loadiong);
		if (getFooterLoadingResId() != 0)
			footerLoading.setImageResource(getFooterLoadingResId());
		footerView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startLoadMore();
			}
		});
		setFooterState(NORMAL);
		setPullLoadEnable(false);
		addFooterView(footerBox, null, false);
	}

	public void setXListViewListener(IXListViewListener l)
	{
		listener = l;
	}

	/** Shows or hides the load-more footer. */
	public void setPullLoadEnable(boolean enable)
	{
		pullLoadEnable = enable;
		footerView.setVisibility(enable ? VISIBLE : GONE);
	}

	/** Shows the header refreshing and calls onRefresh(false); nothing while refreshing. */
	public void startPullRefresh()
	{
		startRefresh(false);
	}

	public void stopRefresh()
	{
		if (refreshing)
		{
			refreshing = false;
			// Stamps the moment of this stop as the last refresh time, in 24-hour HH:mm.
			headerTime.setText(getContext().getString(R.string.xlistview_header_last_time) + DateFormat.format("HH:mm", System.currentTimeMillis()));
			setHeaderState(NORMAL);
			setHeaderVisible(0);
		}
	}

	public void stopLoadMore()
	{
		if (loading)
		{
			loading = false;
			setFooterState(NORMAL);
		}
	}

	protected int getHeaderLoadingResId()
	{
		return 0;
	}

	protected int getFooterLoadingResId()
	{
		return 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Raw coordinates: the down event may have gone to a child.
		float y = ev.getRawY();
		// The first event of a gesture gives dy 0.
		if (lastY == -1)
			lastY = y;
		float dy = y - lastY;
		lastY = y;
		// idle means a listener is set and neither bar is busy. Only then can a move open the
		// header or grow the footer pull.
		boolean idle = listener != null && !refreshing && !loading;
		switch (ev.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				pulledUp = 0;
				break;
			case MotionEvent.ACTION_MOVE:
				// The header opens only while the top row shows, and only when it is already open
				// or the finger moves down. Moving up while it is open closes it again.
				if (idle && getFirstVisiblePosition() == 0 && (headerVisible > 0 || dy > 0))
				{
					// For example, a 90 px move adds 90 / 1.8 = 50 px. With headerHeight 60, the
					// header turns READY once headerVisible passes 60.
					setHeaderVisible((int) (headerVisible + dy / OFFSET_RATIO));
					setHeaderState(headerVisible > headerHeight ? READY : NORMAL);
					setSelection(0);
				}
				else if (idle && pullLoadEnable && getLastVisiblePosition() == getCount() - 1 && (pulledUp > 0 || dy < 0))
				{
					// dy is negative when moving up, so subtracting it grows the pull, and moving
					// down shrinks it to no less than 0. Moves of -30 then -25 give 55, past the
					// 50 threshold, so the footer turns READY.
					pulledUp = Math.max(0, pulledUp - dy);
					setFooterState(pulledUp > PULL_LOAD_MORE_DELTA ? READY : NORMAL);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				lastY = -1;
				// CANCEL resets like UP but never starts a refresh or load.
				boolean released = ev.getActionMasked() == MotionEvent.ACTION_UP;
				// Releasing a header pulled beyond its full height starts a refresh. Otherwise,
				// unless a refresh is running, a partly open header closes.
				if (idle && released && headerVisible > headerHeight)
					startRefresh(true);
				else if (!refreshing && headerVisible > 0)
				{
					setHeaderState(NORMAL);
					setHeaderVisible(0);
				}
				// Not gated by idle, because startLoadMore repeats those checks itself.
				if (released && pulledUp > PULL_LOAD_MORE_DELTA)
					startLoadMore();
				else if (!loading && pulledUp > 0)
					setFooterState(NORMAL);
				pulledUp = 0;
		}
		// Every event also reaches ListView, so scrolling and clicks keep working.
		return super.onTouchEvent(ev);
	}

	private void startRefresh(boolean fromUser)
	{
		if (refreshing)
			return;
		refreshing = true;
		setHeaderState(LOADING);
		// Shows exactly the full header while refreshing, shrinking back from an over-pull.
		setHeaderVisible(headerHeight);
		if (listener != null)
			listener.onRefresh(fromUser);
	}

	private void startLoadMore()
	{
		// Footer taps also land here, so the enable and busy checks are repeated. Loads started
		// here always report fromUser true.
		if (!pullLoadEnable || refreshing || loading || listener == null)
			return;
		loading = true;
		setFooterState(LOADING);
		listener.onLoadMore(true);
	}

	private void setHeaderVisible(int height)
	{
		headerVisible = Math.max(0, height);
		// With headerHeight 60 and headerVisible 20, the top padding is -40, showing the header's
		// bottom 20 px. Above 60 the padding turns positive and adds space above the header.
		headerBox.setPadding(0, headerVisible - headerHeight, 0, 0);
	}

	private void setHeaderState(int state)
	{
		headerHint.setText(state == NORMAL ? R.string.xlistview_header_hint_normal
				: state == READY ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_loading);
		headerArrow.setVisibility(state == LOADING ? GONE : VISIBLE);
		headerArrow.setRotation(state == READY ? 180 : 0);
		showLoading(headerLoading, state == LOADING);
	}

	private void setFooterState(int state)
	{
		footerHint.setText(state == READY ? R.string.xlistview_footer_hint_ready : R.string.xlistview_footer_hint_normal);
		footerHint.setVisibility(state == LOADING ? GONE : VISIBLE);
		showLoading(footerLoading, state == LOADING);
	}

	private static void showLoading(ImageView iv, boolean show)
	{
		iv.setVisibility(show ? VISIBLE : GONE);
		// Visibility and animation switch together, so a hidden image is not left spinning.
		CommonUtils.switchAnimation(iv, show);
	}
}
