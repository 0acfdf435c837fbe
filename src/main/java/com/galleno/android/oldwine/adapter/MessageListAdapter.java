/*
 * Binds a list of notification records to ListView rows, each built from the item_message_two
 * layout. getView reuses the ViewHolder cached in a recycled row's tag, or inflates a new one, and
 * then rebinds it from the element at that position. Each bind shows either the app's own identity
 * or the sender's nickname and avatar, plus an optional picture, the time, the message text and a
 * badge. It also makes the avatar and title open the sender's user page.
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
import com.galleno.android.oldwine.common.Helper;
import com.galleno.android.oldwine.model.MNotify;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MessageListAdapter extends BaseAdapter {

    private Context mContext;
    private List<Object> mItems;
    /**
     * getItemViewType returns these values: MNotify elements give TYPE_NOTIFY and every other
     * element gives TYPE_COMMENT.
     */
    public static final int TYPE_NOTIFY = 0;
    public static final int TYPE_COMMENT = 1;

    public MessageListAdapter(Context context, List<Object> items) {
        mContext = context;
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the list element, so getItem(3) yields 3.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A row with no tag gets a fresh holder. Otherwise the cached holder and its child views
        // are reused, and initData then rebinds each of them.
        if (convertView == null || convertView.getTag() == null) {
            viewHolder = new ViewHolder();
            viewHolder.initView(position);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.initData(position);
        return viewHolder.view_parent;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Object mObj = mItems.get(position);
        if (mObj instanceof MNotify) {
            return TYPE_NOTIFY;
        } else {
            return TYPE_COMMENT;
        }
    }

    class ViewHolder {
        View view_parent;
        ImageView iv_avatar;
        ImageView iv_pic;
        ImageView iv_vip;
        TextView tv_title;
        TextView tv_content;
        TextView tv_time;

        void initView(int position) {
            // The layout is inflated with a null parent, so the layout parameters on its XML root
            // are not applied.
            view_parent = LayoutInflater.from(mContext).inflate(R.layout.item_message_two, null);
            iv_avatar = (ImageView) view_parent.findViewById(R.id.iv_avatar);
            iv_pic = (ImageView) view_parent.findViewById(R.id.iv_pic);
            iv_vip = (ImageView) view_parent.findViewById(R.id.msg_vip);
            tv_title = (TextView) view_parent.findViewById(R.id.tv_title);
            tv_content = (TextView) view_parent.findViewById(R.id.tv_content);
            tv_time = (TextView) view_parent.findViewById(R.id.tv_time);
            view_parent.setTag(this);
        }

        void initData(int position) {
            Object mObj = mItems.get(position);
            // Every element is cast to MNotify, so binding requires each list entry to be an
            // MNotify.
            final MNotify mNotify = (MNotify) mObj;
            // CType 5 or 6 shows the application logo and name in place of a sender.
            if (mNotify.getCType() == 5 || mNotify.getCType() == 6) {
                // Cancelling any pending Picasso load for this recycled ImageView stops an earlier
                // avatar request from finishing later and replacing the logo.
                Picasso.with(mContext).cancelRequest(iv_avatar);
                iv_avatar.setImageResource(R.drawable.app_logo_144);
                tv_title.setText(mContext.getString(R.string.app_name));
            } else {
                tv_title.setText(mNotify.getTNick());
                String faceUrl = mNotify.getTFaceUrl();
                // With a URL, Picasso shows the face drawable while loading and again on error.
                // Without one, any earlier load is cancelled and the face drawable is set
                // directly.
                if (!TextUtils.isEmpty(faceUrl)) {
                    Picasso.with(mContext).load(faceUrl).placeholder(R.drawable.face).error(R.drawable.face).into(iv_avatar);
                } else {
                    Picasso.with(mContext).cancelRequest(iv_avatar);
                    iv_avatar.setImageResource(R.drawable.face);
                }
            }
            String pic = mNotify.getPic();
            // A null or empty picture URL hides the picture view, so a recycled row that showed a
            // picture before is hidden again.
            if ((!TextUtils.isEmpty(pic))) {
                Picasso.with(mContext).load(mNotify.getPic()).placeholder(R.drawable.default_pic).error(R.drawable.default_pic).into(iv_pic);
                iv_pic.setVisibility(View.VISIBLE);
            } else {
                iv_pic.setVisibility(View.GONE);
            }
            tv_time.setText(mNotify.getCreateTime());
            Helper.setImageVip(mNotify.getTAccredited() == 1, mNotify.getVertifyType(), iv_vip);
            tv_content.setText(mNotify.getMessage());

            // The listeners are replaced on every bind and capture this bind's mNotify. A recycled
            // row therefore opens the page of the user it currently shows, passed as the "user_id"
            // extra.
            iv_avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mContext.startActivity(new Intent(mContext, UserPageActivity.class).putExtra("user_id", mNotify.getTUId()));
                }
            });
            tv_title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mContext.startActivity(new Intent(mContext, UserPageActivity.class).putExtra("user_id", mNotify.getTUId()));
                }
            });
        }
    }
}
