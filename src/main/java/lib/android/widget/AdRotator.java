package lib.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ViewFlipper;

/**
 * Flipper of ad frames with one indicator dot per frame; a horizontal swipe flips by hand.
 * Touches may also be forwarded from an enclosing view: only their movement counts.
 */
public class AdRotator extends ViewFlipper
{
	private ViewGroup indicator;
	private int normalRes, focusedRes;
	private int flipVelocity;
	private GestureDetector detector;

	public AdRotator(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				float dx = e2.getX() - e1.getX();
				if (Math.abs(velocityX) < flipVelocity || Math.abs(dx) <= Math.abs(e2.getY() - e1.getY()))
					return false;
				if (dx < 0)
					showNext();
				else
					showPrevious();
				return true;
			}
		});
	}

	/** Minimum fling velocity (pixels per second) of a swipe that flips; 0 lets any swipe flip. */
	public void setFlipVelocity(int v)
	{
		flipVelocity = v;
	}

	/** Stops flipping and removes all frames and their dots. */
	public void init(ViewGroup indicator, int normalRes, int focusedRes)
	{
		stopFlipping();
		removeAllViews();
		indicator.removeAllViews();
		this.indicator = indicator;
		this.normalRes = normalRes;
		this.focusedRes = focusedRes;
	}

	/** Adds a frame and its dot. */
	public void addFrame(View frame)
	{
		addView(frame);
		ImageView dot = new ImageView(getContext());
		int pad = (int) (3 * getResources().getDisplayMetrics().density);
		dot.setPadding(pad, 0, pad, 0);
		indicator.addView(dot);
		updateDots();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		detector.onTouchEvent(event);
		return false;
	}

	@Override
	public void setDisplayedChild(int whichChild)
	{
		super.setDisplayedChild(whichChild);
		updateDots();
	}

	private void updateDots()
	{
		if (indicator == null)
			return;
		for (int i = 0; i < indicator.getChildCount(); i++)
			((ImageView) indicator.getChildAt(i)).setImageResource(i == getDisplayedChild() ? focusedRes : normalRes);
	}
}
