/*
 * Shows one page of emojis as an eight-column grid and reports taps to a listener. The grid is
 * built in the constructor but has no adapter until initData supplies the page's emoji list and
 * listener. onItemClick then maps the tapped grid position back to the emoji at that index in the
 * same list.
 */
package com.galleno.android.oldwine.widget.emojipanel.emoji;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import java.util.List;

public class EmojiFragment extends LinearLayout implements AdapterView.OnItemClickListener{

    private List<Emoji> mEmojis;
    private GridView mGridView;
    private EmojiGridAdapter mAdapter;
    private OnEmojiItemSelectListener mOnEmojiItemSelectListener;

    public EmojiFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public EmojiFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public EmojiFragment(Context context) {
        super(context);
        initView();
    }

    private void initView(){
        setOrientation(LinearLayout.VERTICAL);
        mGridView = new GridView(getContext());
        mGridView.setNumColumns(8);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The same 17dp value serves as the grid's top margin and as the gap between rows.
        lp.topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,17,getResources().getDisplayMetrics());
        mGridView.setLayoutParams(lp);
        mGridView.setVerticalSpacing((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,17,getResources().getDisplayMetrics()));
        addView(mGridView);
    }

    /**
     * The list is kept as given rather than copied, so grid positions index straight into it;
     * EmojiPanel passes a sublist holding one page.
     */
    public void initData(List<Emoji> emojis,OnEmojiItemSelectListener onEmojiItemSelectListener){
        mEmojis = emojis;
        mOnEmojiItemSelectListener = onEmojiItemSelectListener;
        mAdapter = new EmojiGridAdapter(getContext(),mEmojis);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With no listener set, taps are ignored.
        if(mOnEmojiItemSelectListener != null){
            mOnEmojiItemSelectListener.onEmojiSelect(mEmojis.get(position));
        }
    }

    public interface OnEmojiItemSelectListener{
        public void onEmojiSelect(Emoji emoji);
    }
}
