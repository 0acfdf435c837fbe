/*
 * Lists MFriend entries with avatar, nickname, optional description and distance, and a
 * follow-state icon. Tapping the icon reports the friend's user id and current relation to the
 * OnRelationClickListener the caller set. Rows reuse views through a ViewHolder stored as the
 * view's tag.
 */
package com.galleno.android.oldwine.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.common.OWImages;
import com.galleno.android.oldwine.model.MFriend;

import java.util.List;

public class FriendAdapter extends BaseAdapter {

	private Context mContext;
	private List<MFriend> mItems;
	private OnRelationClickListener mListener;
	
	public FriendAdapter(Context context, List<MFriend> items){
		this.mContext = context;
		this.mItems = items;
	}
	
	public void setOnRelationClickListener(OnRelationClickListener l){
		this.mListener = l;
	}
	
	@Override
	public int getCount() {
		return mItems == null ? 0 : mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView != null && convertView.getTag() != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			holder.initView();
		}
		holder.initData(position);
		return holder.view_parent;
	}

	class ViewHolder {
		View view_parent;
		
		ImageView iv_avatar;
		ImageView iv_relation;
		TextView tv_name;
		TextView tv_desc;
		TextView tv_distance;
		
		void initView(){
			view_parent = LayoutInflater.from(mContext).inflate(R.layout.item_near_friend, null);
			iv_avatar = (ImageView) view_parent.findViewById(R.id.item_cover);
			iv_relation = (ImageView) view_parent.findViewById(R.id.iv_relation);
			tv_name = (TextView) view_parent.findViewById(R.id.item_title);
			tv_desc = (TextView) view_parent.findViewById(R.id.item_content);
			tv_distance = (TextView) view_parent.findViewById(R.id.tv_distance);
			view_parent.setTag(this);
		}
		
		void initData(int position){
			final MFriend mFriend = mItems.get(position);
			if(mFriend != null){
				
				String avatar = mFriend.getFace(); // 联系人
				// An empty face value falls back to the face URL.
				if(TextUtils.isEmpty(avatar)){
					avatar = mFriend.getFaceUrl();
				}
				// The context is cast to Activity, so the adapter must be built with an Activity
				// or this throws ClassCastException.
				OWImages.showUrl((Activity)mContext, iv_avatar, avatar, true);
				tv_name.setText(mFriend.getNick());
				
				String desc = mFriend.getDescription();
				if(TextUtils.isEmpty(desc)){
					tv_desc.setVisibility(View.GONE);
				}else{
					tv_desc.setText(desc);
					tv_desc.setVisibility(View.VISIBLE);
				}
				
				String distance = mFriend.getDistance();
				if(TextUtils.isEmpty(distance)){
					tv_distance.setVisibility(View.GONE);
				}else{
					tv_distance.setVisibility(View.VISIBLE);
					tv_distance.setText(distance);
				}
				
				final int userId = mFriend.getUId();
				iv_relation.setTag(userId);
				
				int relation = mFriend.getRelation();
				// Relations 1 to 3 pick the icon; any other value sets no image.
				switch(relation){
					case 1: // 未关注
						iv_relation.setImageResource(R.drawable.ico_add_follow);
						break;
						
					case 2: // 已关注
						iv_relation.setImageResource(R.drawable.ico_followed);
						break;
						
					case 3: // 互相关注
						iv_relation.setImageResource(R.drawable.ico_each_follow);
						break;

					default:
						break;
				}
				
				// The listener and getRelation are read at click time, so a listener set later, or
				// a relation changed on this MFriend after binding, is used; userId is fixed at
				// binding.
				iv_relation.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// With no listener set, the tap does nothing.
						if( mListener != null ) {
							mListener.onRelationClick(userId, mFriend.getRelation());
						}
					}
				});
			}
		}
		
	}
	
	public interface OnRelationClickListener {
		public void onRelationClick(int userId, int relation);
	}
}
