// Stand-in for the ToggleButton library: an on/off switch drawn as a rounded track with a round spot.
package com.zcw.togglebutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.galleno.android.oldwine.R;

public class ToggleButton extends View {
	public interface OnToggleChanged {
		void onToggle(boolean on);
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int onColor, offColor, offBorderColor, spotColor, borderWidth;
	private boolean on;
	private OnToggleChanged listener;

	public ToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ToggleButton);
		onColor = a.getColor(R.styleable.ToggleButton_onColor, 0xff4ebb7f);
		offColor = a.getColor(R.styleable.ToggleButton_offColor, 0xffffffff);
		offBorderColor = a.getColor(R.styleable.ToggleButton_offBorderColor, 0xffdadbda);
		spotColor = a.getColor(R.styleable.ToggleButton_spotColor, 0xffffffff);
		borderWidth = a.getDimensionPixelSize(R.styleable.ToggleButton_borderWidth, (int) (2 * getResources().getDisplayMetrics().density));
		a.recycle();
		setClickable(true);
	}

	public void setOnToggleChanged(OnToggleChanged listener) {
		this.listener = listener;
	}

	/** Shows on without telling the listener. */
	public void setToggleOn() {
		on = true;
		// The redraw is immediate, with the spot jumping to its end, whereas the ToggleButton
		// library slides the spot over with a spring animation.
		invalidate();
	}

	/** Shows off without telling the listener. */
	public void setToggleOff() {
		on = false;
		invalidate();
	}

	/** A tap on an enabled button flips it and tells the listener. */
	@Override
	public boolean performClick() {
		if (isEnabled()) {
			on = !on;
			invalidate();
			if (listener != null)
				listener.onToggle(on);
		}
		return super.performClick();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float dp = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (50 * dp), widthMeasureSpec), resolveSize((int) (30 * dp), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight(), r = h / 2, b = borderWidth;
		paint.setColor(on ? onColor : offBorderColor);
		canvas.drawRoundRect(new RectF(0, 0, w, h), r, r, paint);
		if (!on) {
			paint.setColor(offColor);
			canvas.drawRoundRect(new RectF(b, b, w - b, h - b), r - b, r - b, paint);
		}
		float x = on ? w - r : r;
		paint.setColor(on ? onColor : offBorderColor);
		canvas.drawCircle(x, r, r - b, paint);
		paint.setColor(spotColor);
		canvas.drawCircle(x, r, r - 2 * b, paint);
	}
}
