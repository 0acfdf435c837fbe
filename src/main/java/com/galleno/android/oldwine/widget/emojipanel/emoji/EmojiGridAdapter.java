/*
 * Feeds one emoji page's grid from a list of Emoji. getView inflates a cell once and sets its
 * image to a square of the shared item size. On every call it sets the image of the emoji at that
 * position.
 */
package com.galleno.android.oldwine.widget.emojipanel.emoji;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galleno.android.oldwine.R;

import java.util.List;

/**
 * Grid cells of one emoji page. Position p shows emojis.get(p), sized by
 * EmojiUtil.getEmojiItemSize().
 */
public class EmojiGridAdapter extends BaseAdapter {

    private Context mContext;
    private List<Emoji> mEmojis;

    public EmojiGridAdapter(Context ctx, List<Emoji> emojis) {
        mContext = ctx;
        mEmojis = emojis;
    }

    @Override
    public int getCount() {
        return mEmojis.size();
    }

    @Override
    public Object getItem(int position) {
        return mEmojis.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than the emoji.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The size is set only on a new cell. A recycled cell keeps the size it already had.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_emoji, parent, false);
            ViewGroup.LayoutParams lp = convertView.findViewById(R.id.iv_emoji).getLayoutParams();
            lp.width = lp.height = EmojiUtil.getEmojiItemSize();
        }
        ((ImageView) convertView.findViewById(R.id.iv_emoji)).setImageResource(mEmojis.get(position).getResId());
        return convertView;
    }
}
