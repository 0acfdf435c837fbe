/*
 * A RelativeLayout that passes its new height to one optional listener whenever a size change
 * alters it. Changes of width alone are not reported.
 */
package com.galleno.android.oldwine.widget.monitorlayout;

import android.content.Context;
import android.view.View;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Reports every change of its height, the first layout included. With adjustResize the soft
 * keyboard changes it.
 */
public class MonitorLayout extends RelativeLayout {

    private OnLayoutHeightChangeListener mOnLayoutHeightChangeListener;

    public MonitorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnLayoutHeightChangeListener(OnLayoutHeightChangeListener listener) {
        mOnLayoutHeightChangeListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // On the first layout oldh is 0, so any non-zero height gets reported. With no listener
        // set, the report is skipped.
        if (h != oldh && mOnLayoutHeightChangeListener != null) {
            mOnLayoutHeightChangeListener.onHeightChange(this, h);
        }
    }

    public interface OnLayoutHeightChangeListener {
        void onHeightChange(View view, int hNow);
    }
}
