/*
 * A ListView whose header stretches when the user drags down while the header is fully shown, then
 * springs back on release and can start a refresh; it can also start a load-more when scrolling
 * stops at the bottom. onTouchEvent turns drag distance into a header height and a content_wrap
 * top margin, and finishPull decides on refresh and runs the pull-back animation. An internal
 * scroll listener, installed in init, passes events on to the caller's listener, shifts the header
 * background for parallax, and checks for the bottom. setHeaderView must be called before touches
 * arrive with refresh enabled, and computeRefresh or computeLoadMore must be called to clear the
 * busy flags so the next callback can fire.
 */
package com.galleno.android.oldwine.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.galleno.android.oldwine.R;

/**
 * 可以展开放大的ListView
 *
 */
public class ScaleListView extends ListView {
	/**
	 * The caller's listener; the internal listener forwards every scroll event to it, because the
	 * real listener slot is taken by InternalScrollerListener.
	 */
	private AbsListView.OnScrollListener mScrollListener;
	private static final int INVALID_POINTER = -1;
	private static final int MIN_SETTLE_DURATION = 200;
	/**
	 * Set on touch down so that only the first stretching move of a gesture sends a cancel event
	 * to the ListView.
	 */
	private boolean isNeedCancelParent;
	protected int mActivePointerId = INVALID_POINTER;
	
	/**视差滚动的背景View**/
	private ImageView mHeaderBg;
	/**下拉刷新的容器View**/
	private View mHeaderContainer;
	/**自动加载更多容器View**/
	private View mFooterContainer;
	
	/**下拉ListView拉伸到最大时的放大倍数**/
	private final float mMaxScale = 1.3f;
	/**下拉ListView触发刷新时的是否的放大倍数**/
	private final float REFRESH_SCALE = 1.2f;
	
	/**
	 * Resting header height in pixels; every scale is a height or bottom divided by this.
	 * toggleAnimation changes it frame by frame.
	 */
	private int mHeaderHeight;
	private int mTouchSlop;
	private float mLastMotionY;
	/**
	 * Unclamped scale from the last move; mScale holds the same value clamped to [1, mMaxScale]
	 * and is what finishPull and the pull-back use.
	 */
	private float mLastScale;
	private float mScale;
	/**
	 * These busy flags stop repeat callbacks until computeRefresh or computeLoadMore clears them.
	 */
	private boolean isRefreshing = false;
	private boolean isLoadMoring = false;
	/**是否允许下拉刷新**/
	private boolean hasRefresh = false;
	/**是否允许自动加载更多**/
	private boolean hasLoadMore = false;
	
	public ScaleListView(Context context) {
		this(context, null);
	}
	
	public ScaleListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public ScaleListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
		// Calls super directly, because the override below only stores the listener and would not
		// install this one.
		super.setOnScrollListener(new InternalScrollerListener());
	}
	
	/**
	 * 给ListView头放置view
	 * @param view
	 */
	public void setHeaderView(View view, int height) {
		// The view must hold an ImageView with id header_bg and a view with id content_wrap whose
		// layout params are RelativeLayout params, since both are cast later; it is added as a
		// non-selectable header.
		mHeaderContainer = view;
		mHeaderHeight = height;
		mHeaderBg = (ImageView) view.findViewById(R.id.header_bg);
		contentWrap = view.findViewById(R.id.content_wrap);
		addHeaderView(mHeaderContainer, null, false);
	}
	
	
	/**
	 * Animates the header from its current layout height to the new one; each frame also sets
	 * mHeaderHeight, so the resting height ends at the new value.
	 */
	public void setHeaderViewHeight(int height) {
		LayoutParams lp = (LayoutParams) mHeaderContainer.getLayoutParams(); 
		this.toggleAnimation(lp.height, height);
	}
	
	public void setFooterView(View view) {
		mFooterContainer = view;
	}
	
	/**
	 * 是否允许进行下拉刷新
	 * @param hasRefresh
	 */
	public void setHasRefresh(boolean hasRefresh) {
		this.hasRefresh = hasRefresh;
	}
	
	/**
	 * 是否允许自动加载更多
	 * @param hasLoadMore
	 */
	public void setHasLoadMore(boolean hasLoadMore) {
		this.hasLoadMore = hasLoadMore;
		// setFooterView must be called first; the footer is added as non-selectable, once: one
		// already added is taken out first.
		if (hasLoadMore) {
			removeFooterView(mFooterContainer);
			addFooterView(mFooterContainer, null, false);
		} else {
			removeFooterView(mFooterContainer);
		}
	}
	

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!this.hasRefresh) {
			return super.onTouchEvent(ev);
		}
		final int action = ev.getAction() & MotionEvent.ACTION_MASK;
		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			final int index = MotionEventCompat.getActionIndex(ev);
			mActivePointerId = MotionEventCompat.getPointerId(ev, index);
			if (mActivePointerId == INVALID_POINTER) break;
			mLastMotionY = MotionEventCompat.getY(ev, index);
			// Scale at touch down: a bottom of 600 with a height of 400 gives 1.5; when the header
			// is partly scrolled off, the bottom is below the height and the scale is under 1.
			mLastScale = mHeaderContainer.getBottom() * 1.0f / mHeaderHeight;
			isNeedCancelParent = true;
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			finishPull();
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			final int indexMove = MotionEventCompat.getActionIndex(ev);
			mActivePointerId = MotionEventCompat.getPointerId(ev, indexMove);
			if (mActivePointerId == INVALID_POINTER) {
				finishPull();
				isNeedCancelParent = true;
				break;
			}
			// Stretching only applies while the header is fully visible; otherwise only the last Y
			// is updated, so the next move's delta starts from here.
			if (mHeaderContainer.getBottom() >= mHeaderHeight) {
				ViewGroup.LayoutParams params = mHeaderContainer.getLayoutParams();
				RelativeLayout.LayoutParams paramsWrap = (RelativeLayout.LayoutParams)contentWrap.getLayoutParams();
				float y = MotionEventCompat.getY(ev, indexMove);
				float dy = y - mLastMotionY;
				// Scale the finger would give: height 400, bottom 400, dy -20 gives 380/400 =
				// 0.95.
				float newScale = (dy + mHeaderContainer.getBottom()) / mHeaderHeight;
				
				// The test reduces to newScale <= mLastScale, meaning an upward or zero move while
				// not stretched. For example, 1 and 0.95 give -0.025 + 1 = 0.975 <= 1, so the
				// header is reset and the list scrolls normally.
				if (mLastScale <= 1 && (newScale - mLastScale) / 2 + mLastScale <= mLastScale) {
					//由于在手指下拉第一个头部高度变大后，后一次移动会把头部高度来那小，所以此时执行父类方法，防止跳屏幕的情况出现。
					params.height = mHeaderHeight;
					mHeaderContainer.setLayoutParams(params);
					paramsWrap.topMargin = 0;
					contentWrap.setLayoutParams(paramsWrap);
					return super.onTouchEvent(ev);
				}
				// Damping: half the finger movement, reduced further as the header grows. Height
				// 400, current 480 and dy 40 give 0.5*40*400/480 ≈ 16.7.
				dy = 1.0f*0.5f*dy*(mHeaderHeight*1.0f / params.height);
				// (480 + 16.7) / 400 ≈ 1.24, which the clamp keeps, so the header becomes 496 px;
				// the upper bound is 1.3, or 520 px.
				mLastScale = (params.height + dy) * 1.0f / mHeaderHeight;
				mScale = clamp(mLastScale, 1.0f, mMaxScale);
				params.height = (int) (mHeaderHeight * mScale);
				mHeaderContainer.setLayoutParams(params);
				
				// The content moves down by a ninth of the extra height: (496 - 400) / 9 = 10 with
				// integer division.
				paramsWrap.topMargin = ((int)(mHeaderHeight*mScale)-mHeaderHeight)/9;
				contentWrap.setLayoutParams(paramsWrap);
				
				mLastMotionY = y;
				// A copy of the event is sent as ACTION_CANCEL so the ListView drops its own press
				// and scroll tracking; returning true keeps the list from scrolling while the
				// header stretches.
				if (isNeedCancelParent) {
					isNeedCancelParent = false;
					MotionEvent motionEvent = MotionEvent.obtain(ev);
					motionEvent.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(motionEvent);
				}
				return true;
			} else {
				mLastMotionY = MotionEventCompat.getY(ev, indexMove);
			}
			break;
		}
		case MotionEvent.ACTION_POINTER_UP: {
			final int pointUpIndex = MotionEventCompat.getActionIndex(ev);
			final int pointId = MotionEventCompat.getPointerId(ev, pointUpIndex);
			if (pointId == mActivePointerId) {
				finishPull();
			}
			break;
		}
		}
		// Every other action, and a move that did not stretch, goes to normal ListView handling.
		return super.onTouchEvent(ev);
	}

	/**
	 * Stores the listener instead of replacing the internal one.
	 */
	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener l) {
		mScrollListener = l;
	}
	
	/**
	 * A refresh starts only when the header is taller than rest, the scale is above 1.2, no
	 * refresh is running and a listener is set; the pull-back runs whenever the header is
	 * stretched.
	 */
	private void finishPull() {
		mActivePointerId = INVALID_POINTER;
		if (mHeaderContainer.getBottom() > mHeaderHeight) {
			if (mScale > REFRESH_SCALE && !isRefreshing && mRefreshListener != null) {
				isRefreshing = true;
				startRefreshLoadingAnim();
				mRefreshListener.onRefresh();
			}
			pullBackAnimation();
		}
	}
	private View contentWrap;
	/**
	 * Animates from mScale back to 1. The duration grows with the stretch: 1.3 gives 260 ms. It
	 * uses the same one-ninth margin formula as the move handler.
	 */
	private void pullBackAnimation() {
		final ValueAnimator pullBack = ValueAnimator.ofFloat(mScale, 1.0f);
		pullBack.setInterpolator(sInterpolator);
		pullBack.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (Float) animation.getAnimatedValue();
				LayoutParams params = (LayoutParams) mHeaderContainer.getLayoutParams();
				params.height = (int) (mHeaderHeight * value);
				mHeaderContainer.setLayoutParams(params);
				
				RelativeLayout.LayoutParams paramsWrap = (RelativeLayout.LayoutParams)contentWrap.getLayoutParams();
				paramsWrap.topMargin = ((int)(mHeaderHeight*value)-mHeaderHeight)/9;
				contentWrap.setLayoutParams(paramsWrap);
			}
		});
		pullBack.setDuration((long) (mScale * MIN_SETTLE_DURATION));
		pullBack.start();
	}
	
	/**
	 * Linear, 100 ms, from start to end height.
	 */
	private void toggleAnimation(int start, int end) {
		ValueAnimator va = ValueAnimator.ofInt(start, end);  
		va.setInterpolator(new LinearInterpolator());
		va.setDuration(100);
		va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animator) {
				int height = (Integer)animator.getAnimatedValue();
				LayoutParams lp = (LayoutParams) mHeaderContainer.getLayoutParams(); 
				lp.height = height; 
				mHeaderHeight = height;
				mHeaderContainer.setLayoutParams(lp);
			}
		});
		va.start();
	}
	

	/**
	 * Quintic ease-out: t = 0.5 gives (-0.5)^5 + 1 = 0.96875, so most of the motion happens early.
	 */
	private static final Interpolator sInterpolator = new Interpolator() {
		public float getInterpolation(float t) {
			t -= 1.0f;
			return t * t * t * t * t + 1.0f;
		}
	};
	
	/**
	 * findPointerIndex returns -1 when the id is not in the event, and the active pointer is reset
	 * in that case.
	 */
	private int getPointerIndex(MotionEvent ev, int id) {
		int activePointerIndex = MotionEventCompat.findPointerIndex(ev, id);
		if (activePointerIndex == -1) {
			mActivePointerId = INVALID_POINTER;
		}
		return activePointerIndex;
	}
	
	
	private OnRefreshListener mRefreshListener;
	public void setOnRefreshListener(OnRefreshListener l) {
		mRefreshListener = l;
	}
	/**
	 * onRefresh comes from finishPull, and onLoadMore comes from the scroll-idle check at the
	 * bottom.
	 */
	public interface OnRefreshListener {
		public void onRefresh();
		public void onLoadMore();
	}
	
	private float clamp(float value, float min, float max) {
		return Math.min(Math.max(value, min), max);
	}
	
	private class InternalScrollerListener implements AbsListView.OnScrollListener {
		@Override
		public void onScrollStateChanged(AbsListView absListView, int scrollState) {
			if (mScrollListener != null) {
				mScrollListener.onScrollStateChanged(absListView, scrollState);
			}
			// A load-more needs scrolling to go idle at the bottom, load-more enabled, no load
			// already running, and both a listener and a footer set.
			if (scrollState == SCROLL_STATE_IDLE && hasLoadMore && !isLoadMoring && isBottomReached() && mRefreshListener != null && mFooterContainer != null) {
				isLoadMoring = true;
				startLoadMoreLoadingAnim();
				mRefreshListener.onLoadMore();
			}
		}
		@Override
		public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (mHeaderContainer != null && mHeaderBg != null) {
				// Amount of header hidden above the top. The background scrolls by 30% of it:
				// height 400 and bottom 300 give 100, then scrollTo(0, -30). Outside (0, height)
				// the background is reset to 0.
				float scrollFloat = mHeaderHeight - mHeaderContainer.getBottom();
				if (scrollFloat > 0 && scrollFloat < mHeaderHeight) {
					int scoll = (int) (scrollFloat * 0.3);
					mHeaderBg.scrollTo(0, -scoll);
				} else if (mHeaderBg.getScrollY() != 0) {
					mHeaderBg.scrollTo(0, 0);
				}
			}
			if (mScrollListener != null) {
				mScrollListener.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		}
	}
	
	/**
	 * 获取垂直滚动隐藏的距离
	 * @return
	 */
	public int getScrolledY() {
		int scrolledY = 0;
		View child = this.getChildAt(0);
		if (child != null) {
			int position = this.getFirstVisiblePosition();
			int top = child.getTop();
			// Assumes every row is as tall as the first visible child, and adds the header height
			// once past position 0. Position 3, top -20, row 100 and header 400 give 20 + 300 +
			// 400 = 720.
			scrolledY = -top + position * child.getHeight() + (position >= 1 ? mHeaderHeight : 0);
		}
		return scrolledY;
	}
	
	/**
	 * 刷新动作完成
	 */
	public void computeRefresh() {
		// The client calls this when its refresh finishes; until then isRefreshing blocks any
		// further onRefresh.
		stopRefreshLoadingAnim();
		isRefreshing = false;
	}
	
	/**
	 * 加载更多动作完成
	 */
	public void computeLoadMore() {
		isLoadMoring = false;
		if (mFooterContainer != null) {
			stopLoadMoreLoadingAnim();
		}
	}
	
	/**
	 * getCount includes header and footer rows. The bottom counts as reached when the last or
	 * next-to-last position is visible and that child's bottom fits inside the list; no adapter,
	 * or an empty one, also counts.
	 */
	private boolean isBottomReached() {
        Adapter adapter = getAdapter();
        if (adapter != null && !adapter.isEmpty()) {
            int lastItemPosition = getCount() - 1;
            int lastVisiblePosition = getLastVisiblePosition();
            if (lastVisiblePosition >= lastItemPosition -1) {
                int childIndex = lastVisiblePosition - getFirstVisiblePosition();
                View lastVisibleChild = getChildAt(childIndex);
                if (lastVisibleChild != null) {
                    return lastVisibleChild.getBottom() <= getHeight();
                }
            }
            return false;
        }
        // 没有数据时视为已到底部
        return true;
    }
	
	/**
	 * The header's iv_loading, if present, must hold an AnimationDrawable, because of the cast.
	 */
	private void startRefreshLoadingAnim() {
		ImageView iv_loading = (ImageView)mHeaderContainer.findViewById(R.id.iv_loading);
		if (iv_loading != null) {
			iv_loading.setVisibility(View.VISIBLE);
			AnimationDrawable anim = (AnimationDrawable)iv_loading.getDrawable();
			if (anim != null && !anim.isRunning()) {
				anim.start();
			}
		}
	}
	
	private void stopRefreshLoadingAnim() {
		ImageView iv_loading = (ImageView)mHeaderContainer.findViewById(R.id.iv_loading);
		if (iv_loading != null) {
			iv_loading.setVisibility(View.INVISIBLE);
			AnimationDrawable anim = (AnimationDrawable)iv_loading.getDrawable();
			if (anim != null && anim.isRunning()) {
				anim.stop();
			}
		}
	}
	
	/**
	 * 开始自动加载更多动画
	 */
	private void startLoadMoreLoadingAnim() {
        // The footer must contain btn_load and view_loading: the button hides and the loading view
        // shows while loading.
        mFooterContainer.findViewById(R.id.btn_load).setVisibility(View.INVISIBLE);
        mFooterContainer.findViewById(R.id.view_loading).setVisibility(View.VISIBLE);
        ImageView iv_loading = (ImageView)mFooterContainer.findViewById(R.id.iv_loading);
		if (iv_loading != null) {
			AnimationDrawable anim = (AnimationDrawable)iv_loading.getDrawable();
			if (anim != null && !anim.isRunning()) {
				anim.start();
			}
		}
	}
	
	
	/**
	 * Reverses startLoadMoreLoadingAnim: stops the frames and shows the button again.
	 */
	private void stopLoadMoreLoadingAnim() {
		ImageView iv_loading = (ImageView)mFooterContainer.findViewById(R.id.iv_loading);
		if (iv_loading != null) {
			AnimationDrawable anim = (AnimationDrawable)iv_loading.getDrawable();
			if (anim != null && anim.isRunning()) {
				anim.stop();
			}
		}
		mFooterContainer.findViewById(R.id.btn_load).setVisibility(View.VISIBLE);
		mFooterContainer.findViewById(R.id.view_loading).setVisibility(View.INVISIBLE);
	}
}
