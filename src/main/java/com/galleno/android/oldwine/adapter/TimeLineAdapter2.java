/*
 * Binds timeline entries to ListView rows that all use the single item_timeline layout.
 * getViewTypeCount is not overridden, so a recycled row can receive an entry of any type, and
 * initData toggles the shared views according to the entry's type. getView reuses the ViewHolder
 * cached in a row's tag or inflates a new one, then binds the entry at that position. Posts show
 * text, invitations show time, address and applicants, and auctions show text plus a status and
 * price read from the entry's JSON. Every bound row also gets the avatar, header, counters, image
 * grid and a click-through to the author's page.
 */
package com.galleno.android.oldwine.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.activity.UserPageActivity;
import com.galleno.android.oldwine.model.MTimeLine;
import com.galleno.android.oldwine.widget.ApplysLayout;
import com.galleno.android.oldwine.widget.FriendHead;
import com.galleno.android.oldwine.widget.ItemDetail;
import com.galleno.android.oldwine.widget.TimeLineImage;
import com.squareup.picasso.Picasso;

import java.util.List;

import lib.common.model.json.JSONArray;

public class TimeLineAdapter2 extends BaseAdapter {

    private Context mContext;
    private List<MTimeLine> mItems;
    /**
     * These are the values of MTimeLine.getType(). Any other value skips the type-specific branch,
     * and only the shared header, counters and images are bound.
     */
    private static final int TYPE_POST = 1;
    private static final int TYPE_INVITATION = 2;
    private static final int TYPE_AUCTION = 3;

    public TimeLineAdapter2(Context context, List<MTimeLine> items) {
        mContext = context;
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the MTimeLine at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A recycled row that carries a holder in its tag is reused as is, because every row
        // shares the same layout.
        if (convertView == null || convertView.getTag() == null) {
            viewHolder = new ViewHolder();
            viewHolder.initView(position);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.initData(position);
        return viewHolder.view_parent;
    }

    /**
     * A private helper for initData only. Unlike getItemViewType, it has no effect on which rows
     * the ListView recycles.
     */
    private int getViewType(int position) {
        return mItems.get(position).getType();
    }

    /**
     * Wraps the entry's applicant data in a JSONArray and hands it to the ApplysLayout; only
     * invitation rows call this.
     */
    void setApplys(ApplysLayout view_apppys, MTimeLine mTimeLine) {
        JSONArray ja = new JSONArray(mTimeLine.getApplys());
        view_apppys.initApplys(ja);
    }

    class ViewHolder {
        View view_parent;
        ImageView iv_icon;
        FriendHead mFriendHead;
        TextView tv_content;
        TextView tv_time;
        TextView tv_address;
        ApplysLayout view_apppys;
        TimeLineImage mTimeLineImage;
        ItemDetail mItemDetail;
        TextView tv_money;
        TextView tv_state;
        TextView tv_text;
        View view_price;

        void initView(int position) {
            view_parent = LayoutInflater.from(mContext).inflate(R.layout.item_timeline, null);
            iv_icon = (ImageView) view_parent.findViewById(R.id.item_timeline_icon);
            mFriendHead = (FriendHead) view_parent.findViewById(R.id.item_timeline_head);
            tv_content = (TextView) view_parent.findViewById(R.id.item_timeline_content);
            tv_time = (TextView) view_parent.findViewById(R.id.item_timeline_time);
            tv_address = (TextView) view_parent.findViewById(R.id.item_timeline_address);
            tv_text = (TextView) view_parent.findViewById(R.id.item_auction_text);
            tv_money = (TextView) view_parent.findViewById(R.id.item_timeline_auction_money);
            tv_state = (TextView) view_parent.findViewById(R.id.item_timeline_auction_end_time);
            mTimeLineImage = (TimeLineImage) view_parent.findViewById(R.id.item_timeline_grid);
            mItemDetail = (ItemDetail) view_parent.findViewById(R.id.item_timeline_bottom);
            view_price = view_parent.findViewById(R.id.item_timeline_price);
            view_apppys = (ApplysLayout) view_parent.findViewById(R.id.flowlayout);
            view_parent.setTag(this);
        }

        void initData(int position) {
            // Runs on every bind, so the background view ends up non-clickable whatever state a
            // recycled row had.
            view_parent.findViewById(R.id.view_bg).setClickable(false);
            final MTimeLine mTimeLine = mItems.get(position);
            // A null entry returns before any view is rebound.
            if (mTimeLine == null) return;
            // A non-empty URL is loaded with the face drawable as placeholder and error image;
            // otherwise the face drawable is set directly.
            if (!TextUtils.isEmpty(mTimeLine.getUFaceUrl())) {
                Picasso.with(mContext).load(mTimeLine.getUFaceUrl()).placeholder(R.drawable.face).error(R.drawable.face).into(iv_icon);
            } else {
                iv_icon.setImageResource(R.drawable.face);
            }
            mFriendHead.setDatas(mTimeLine.getUNick(), mTimeLine.isVip(), mTimeLine.getVertifyType(), mTimeLine.getGrade(), mTimeLine.getCreateTime(), mTimeLine.getType(), mTimeLine.getTitle());
            mItemDetail.setDatas(mTimeLine.getReadCount(), mTimeLine.getLikeCount(), mTimeLine.getCommentCount());

            // Each branch sets the visibility of the content, time, address and price views,
            // because a recycled row may last have shown a different type.
            if (getViewType(position) == TYPE_INVITATION) {
                tv_content.setVisibility(View.GONE);
                tv_time.setVisibility(View.VISIBLE);
                tv_address.setVisibility(View.VISIBLE);
                view_price.setVisibility(View.GONE);
                // str_time and str_address are format resources that receive the date-time and the
                // address as their argument.
                tv_time.setText(mContext.getResources().getString(R.string.str_time, mTimeLine.getDateTime()));
                tv_address.setText(mContext.getResources().getString(R.string.str_address, mTimeLine.getAddress()));
                setApplys(view_apppys, mTimeLine);
            } else if (getViewType(position) == TYPE_AUCTION) {
                tv_content.setText(mTimeLine.getContent());
                tv_content.setVisibility(View.VISIBLE);
                tv_time.setVisibility(View.GONE);
                tv_address.setVisibility(View.GONE);
                view_price.setVisibility(View.VISIBLE);
                // Formats getMaxPrice() through str_money. Each status branch below then sets
                // tv_money again.
                tv_money.setText(mContext.getResources().getString(R.string.str_money, mTimeLine.getMaxPrice()));

                // The status and max_price are read as ints from the entry's raw JSON object. For
                // example, status 1 with max_price 0 gives the in-progress label, the "no bids
                // yet" text and an empty amount. Status 1 with 300 gives the "leading price" label
                // and "￥300".
                int mStatus = mTimeLine.getJo().getInt("status");
                int maxPrice = mTimeLine.getJo().getInt("max_price");

                if (mStatus == 1) {
                    tv_state.setText("拍卖中");
                    if (maxPrice > 0) {
                        tv_text.setText("领先价：");
                        tv_money.setText("￥" + maxPrice);
                    } else {
                        tv_text.setText("暂无出价");
                        tv_money.setText("");
                    }
                } else if (mStatus == 2) {
                    // Status 2 is labelled as a successful sale and always shows the amount as the
                    // final price, even when it is "￥0".
                    tv_state.setText("拍卖成功");
                    tv_text.setText("成交价：");
                    tv_money.setText("￥" + maxPrice);
                } else {
                    // Any status other than 1 or 2 is labelled failed. A positive price is shown
                    // as the last bid; otherwise the row shows the "nobody bid" text.
                    tv_state.setText("拍卖失败");
                    if (maxPrice > 0) {
                        tv_text.setText("最后出价：");
                        tv_money.setText("￥" + maxPrice);
                    } else {
                        tv_text.setText("无人出价");
                        tv_money.setText("");
                    }
                }

                // Auction and post rows hide the applicant layout.
                view_apppys.setVisibility(View.GONE);
            } else if (getViewType(position) == TYPE_POST) {
                tv_content.setText(mTimeLine.getContent());
                tv_content.setVisibility(View.VISIBLE);
                tv_time.setVisibility(View.GONE);
                tv_address.setVisibility(View.GONE);
                view_price.setVisibility(View.GONE);
                view_apppys.setVisibility(View.GONE);
            }
            // The image grid is filled for every type, after the type-specific branch.
            mTimeLineImage.setImagePics(mTimeLine.getPics());
            // Both listeners capture this bind's final mTimeLine, so a recycled row opens the
            // author it currently shows, passed as "user_id".
            iv_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mContext.startActivity(new Intent(mContext, UserPageActivity.class).putExtra("user_id", mTimeLine.getUId()));
                }
            });
            // The name view is looked up inside FriendHead on every bind instead of being cached
            // in the holder.
            mFriendHead.findViewById(R.id.item_friend_name).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mContext.startActivity(new Intent(mContext, UserPageActivity.class).putExtra("user_id", mTimeLine.getUId()));
                }
            });

        }
    }
}
