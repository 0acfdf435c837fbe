/*
 * Shows one of three per-tab lists in a single ListView, taken from a SparseArray keyed by tab
 * index. currentTab selects the list, and getItemViewType reports that same tab for every
 * position. All rows in one pass therefore share a type, and that type is also the key used to
 * fetch data. notifyDataSetChanged(int) switches the tab and then refreshes. getView inflates an
 * auction, invitation or post layout for tab 1, tab 2 or any other tab, and rebuilds a recycled
 * row whose holder was made for a different tab. Binding looks up the child views on each call and
 * fills them only when the element has the class the tab expects.
 */
package com.galleno.android.oldwine.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.common.Helper;
import com.galleno.android.oldwine.common.OWImages;
import com.galleno.android.oldwine.model.MAuction;
import com.galleno.android.oldwine.model.MInvite;
import com.galleno.android.oldwine.model.MPost;

import java.util.List;

public class UserPagerAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Keyed by tab index. Tab 1 is bound as MAuction, tab 2 as MInvite and any other tab as MPost.
     */
    private SparseArray<List<Object>> mItems;
    /**
     * The selected tab, starting at 0 and changed only through notifyDataSetChanged(int).
     */
    private int currentTab = 0;

    public UserPagerAdapter(Context context, SparseArray<List<Object>> items) {
        mContext = context;
        mItems = items;
    }

    @Override
    public int getCount() {
        // A tab with no list yields zero rows. Any Throwable while reading, including one from a
        // null SparseArray, is printed and also counted as zero rows.
        try {
            List<Object> objects = mItems.get(currentTab);
            if (objects != null) {
                return objects.size();
            } else {
                return 0;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the element.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A holder is reused only when its view_type equals the current tab. For example, a row
        // built while tab 1 was current has view_type 1, so with currentTab at 2 a fresh
        // invitation row is inflated instead.
        if (convertView == null || convertView.getTag() == null || (convertView.getTag() != null && convertView.getTag() instanceof ViewHolder && ((ViewHolder) convertView.getTag()).view_type != getItemViewType(position))) {
            viewHolder = new ViewHolder();
            viewHolder.initView(position);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }
        viewHolder.initData(position);
        return viewHolder.view_parent;
    }

    @Override
    public int getItemViewType(int position) {
        //相应 Tab索引
        return currentTab;
    }

    /**
     * One type per tab index 0 to 2. Because getItemViewType must return a value below this count,
     * currentTab has to stay in that range.
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * The tab is stored before notifying, since getCount, getItemViewType and binding all read
     * currentTab during the refresh.
     */
    public void notifyDataSetChanged(int tabPos) {
        currentTab = tabPos;
        notifyDataSetChanged();
    }

    class ViewHolder {
        View view_parent;
        /**
         * The tab that was current when the row was inflated; getView compares it to decide
         * whether the row can be reused.
         */
        int view_type;

        void initView(int position) {
            // Tab 1 inflates the auction layout, tab 2 the invitation layout, and every other tab
            // the post layout.
            if (getItemViewType(position) == 1) {
                view_parent = LayoutInflater.from(mContext).inflate(R.layout.item_auction, null);
            } else if (getItemViewType(position) == 2) {
                view_parent = LayoutInflater.from(mContext).inflate(R.layout.item_invitation, null);
            } else {
                view_parent = LayoutInflater.from(mContext).inflate(R.layout.item_post, null);
            }
            view_type = getItemViewType(position);
            view_parent.setTag(this);
        }
        void initData(int position) {
            // Reads from the current tab's list. That list must exist, because getCount took its
            // size to produce this position.
            Object mObj = mItems.get(getItemViewType(position)).get(position);
            if (getItemViewType(position) == 1) {
                setAuction(mObj);
            }else if(getItemViewType(position)==2){
            	setInvitation(mObj);
            } else {
                setPost(mObj);
            }
        }

        /**
         * Child views are found by id on every bind, because the holder caches only the root view.
         */
        void setAuction(Object mObj) {
            ImageView iv_cover = (ImageView) view_parent.findViewById(R.id.item_auction_cover);
            TextView tv_title = (TextView) view_parent.findViewById(R.id.item_auction_title);
            TextView tv_money = (TextView) view_parent.findViewById(R.id.item_auction_money);
            TextView tv_state = (TextView) view_parent.findViewById(R.id.item_auction_state);
            TextView tv_time = (TextView) view_parent.findViewById(R.id.item_time);
            TextView tv_name = (TextView) view_parent.findViewById(R.id.item_auction_username);
            TextView tv_text = (TextView) view_parent.findViewById(R.id.item_auction_text);
            // An element of any other class, or a null one, leaves the row's views unchanged.
            if (mObj != null && mObj instanceof MAuction) {
                MAuction auction = (MAuction) mObj;
                // mContext is cast to Activity here and in the other two binders, so the adapter
                // must be built with an Activity context. This call passes true as the last
                // argument, where the invitation and post binders pass false.
                OWImages.showUrl((Activity) mContext, iv_cover, auction.getCover(), true);
                tv_title.setText(auction.getTitle());
                int mStatus = auction.getStatus();
                int maxPrice = auction.getMaxPrice();

                // Status 1 is in progress on a green background and status 2 is sold on orange,
                // always showing the price. Every other status is failed on gray. For example,
                // status 3 with max price 0 shows the "nobody bid" text and an empty amount.
                if (mStatus == 1) {
                    tv_state.setText("拍卖中");
                    tv_state.setBackgroundResource(R.drawable.bg_status_green);
                    if (maxPrice > 0) {
                        tv_text.setText("领先价：");
                        tv_money.setText("￥" + maxPrice);
                    } else {
                        tv_text.setText("暂无出价");
                        tv_money.setText("");
                    }
                } else if (mStatus == 2) {
                    tv_state.setText("拍卖成功");
                    tv_state.setBackgroundResource(R.drawable.bg_status_orange);
                    tv_text.setText("成交价:");
                    tv_money.setText("￥" + maxPrice);
                } else {
                    tv_state.setText("拍卖失败");
                    tv_state.setBackgroundResource(R.drawable.bg_status_gray);
                    if (maxPrice > 0) {
                        tv_text.setText("最后出价：");
                        tv_money.setText("￥" + maxPrice);
                    } else {
                        tv_text.setText("无人出价");
                        tv_money.setText("");
                    }
                }

                tv_time.setText(auction.getPublishTime());
                tv_name.setText(auction.getUNick());
            }
        }

        void setInvitation(Object mObj) {
            ImageView iv_cover = (ImageView) view_parent.findViewById(R.id.item_invitation_cover);
            TextView tv_title = (TextView) view_parent.findViewById(R.id.item_invitation_title);
            TextView tv_time = (TextView) view_parent.findViewById(R.id.item_invitation_time);
            TextView tv_address = (TextView) view_parent.findViewById(R.id.item_invitation_address);
            TextView tvCost = (TextView) view_parent.findViewById(R.id.item_invitation_cost);
            TextView tv_state = (TextView) view_parent.findViewById(R.id.item_invitation_state);
            TextView tv_publish = (TextView) view_parent.findViewById(R.id.item_invitation_publish_time);
            TextView tv_name = (TextView) view_parent.findViewById(R.id.item_invitation_username);
            
            if(mObj != null && mObj instanceof MInvite){
            	MInvite invite = (MInvite) mObj;
            	OWImages.showUrl((Activity)mContext, iv_cover, invite.getCover(), false);
            	tv_title.setText(invite.getTitle());
                // Time, place and cost are each prefixed with a label, and
                // Helper.displayInvitationStatus fills the status view from the invite's status.
                tv_time.setText("时间:"+invite.getDateTime());
                tv_address.setText("地点:"+invite.getAddress());
                tvCost.setText("费用："+invite.getCost());
                Helper.displayInvitationStatus(invite.getStatus(), tv_state);
                tv_publish.setText(invite.getPublishTime());
                tv_name.setText(invite.getUNick());
            }
        }
        
        void setPost(Object mObj) {
            ImageView iv_cover = (ImageView) view_parent.findViewById(R.id.item_cover);
            TextView tv_title = (TextView) view_parent.findViewById(R.id.item_title);
            TextView tv_content = (TextView) view_parent.findViewById(R.id.item_content);
            TextView tv_time = (TextView) view_parent.findViewById(R.id.item_time);
            TextView tv_name = (TextView) view_parent.findViewById(R.id.item_username);

            if (mObj != null && mObj instanceof MPost) {
                MPost post = (MPost) mObj;
                OWImages.showUrl((Activity) mContext, iv_cover, post.getCover(), false);
                tv_title.setText(post.getTitle());
                tv_content.setText(post.getContent());
                // Appending "" turns the publish time into a string whatever its type; a null
                // reference would display as "null".
                tv_time.setText(post.getPublishTime() + "");
                tv_name.setText(post.getUNick());
            }
        }
    }
}
