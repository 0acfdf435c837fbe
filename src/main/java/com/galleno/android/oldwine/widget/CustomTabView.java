package com.galleno.android.oldwine.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galleno.android.oldwine.R;

/**
 * Row of equal-width tabs, each with a title, an unread badge and an underline for the current
 * tab. Only a tap reports a change; setCurrentItem changes the look alone.
 */
public class CustomTabView extends LinearLayout {

    private int mLayoutRes = R.layout.item_tab;
    private OnItemChangeListener mOnItemChangeListener;

    public CustomTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Item layout with tv_title, tv_count, view_sign and view_line. Call before setTabs.
     */
    public void setLayoutResId(int layoutRes) {
        mLayoutRes = layoutRes;
    }

    public void setOnItemChangeListener(OnItemChangeListener listener) {
        mOnItemChangeListener = listener;
    }

    /**
     * Replaces all tabs. The first one starts selected.
     */
    public void setTabs(String[] items) {
        removeAllViews();
        for (int i = 0; i < items.length; i++) {
            View item = LayoutInflater.from(getContext()).inflate(mLayoutRes, this, false);
            ((TextView) item.findViewById(R.id.tv_title)).setText(items[i]);
            final int position = i;
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentItem(position);
                    if (mOnItemChangeListener != null) {
                        mOnItemChangeListener.onItemChange(position);
                    }
                }
            });
            addView(item);
        }
        setCurrentItem(0);
    }

    public void setCurrentItem(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            View item = getChildAt(i);
            ((TextView) item.findViewById(R.id.tv_title)).setTextColor(i == position ? 0xffc51313 : 0xff666666);
            item.findViewById(R.id.view_line).setVisibility(i == position ? VISIBLE : INVISIBLE);
        }
    }

    /**
     * A count of 1–99 shows the number, more shows only a dot, and 0 or less hides both.
     */
    public void setItemSign(int index, int count) {
        View item = getChildAt(index);
        TextView tvCount = (TextView) item.findViewById(R.id.tv_count);
        tvCount.setText(String.valueOf(count));
        tvCount.setVisibility(count > 0 && count <= 99 ? VISIBLE : GONE);
        item.findViewById(R.id.view_sign).setVisibility(count > 99 ? VISIBLE : GONE);
    }

    public interface OnItemChangeListener {
        void onItemChange(int position);
    }
}
