package com.galleno.android.oldwine.widget.emojipanel.emoji;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

/**
 * Draws an emoji drawable as a square of emojiSize pixels, centred on the middle of text of
 * textSize pixels (half the text size above the baseline).
 */
public class EmojiconSpan extends DynamicDrawableSpan {

    private Context mContext;
    private int mResourceId;
    private int mSize;
    private int mTextSize;
    private Drawable mDrawable;

    public EmojiconSpan(Context context, int resourceId, int size, int textSize) {
        super(DynamicDrawableSpan.ALIGN_BASELINE);
        mContext = context;
        mResourceId = resourceId;
        mSize = size;
        mTextSize = textSize;
    }

    @Override
    public Drawable getDrawable() {
        if (mDrawable == null) {
            mDrawable = mContext.getResources().getDrawable(mResourceId);
            mDrawable.setBounds(0, 0, mSize, mSize);
        }
        return mDrawable;
    }

    /**
     * Line metrics grow, where needed, to hold the centred square.
     */
    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) {
            Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
            int top = -mTextSize / 2 - mSize / 2;
            fm.ascent = fm.top = Math.min(pfm.ascent, top);
            fm.descent = fm.bottom = Math.max(pfm.descent, top + mSize);
        }
        return mSize;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        canvas.save();
        canvas.translate(x, y - mTextSize / 2 - mSize / 2);
        getDrawable().draw(canvas);
        canvas.restore();
    }
}
