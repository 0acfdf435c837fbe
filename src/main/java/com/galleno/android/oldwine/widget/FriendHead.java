/*
 * Renders one friend-post header: the constructor inflates the layout and looks up the six child
 * views once, and setDatas writes the title, level, name, time, a type icon and the verification
 * badge into them. onClick has an empty body and no listener is registered in this class.
 */
package com.galleno.android.oldwine.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.common.Helper;

public class FriendHead extends FrameLayout implements View.OnClickListener
{
	private TextView tvTitle;
	private TextView tvName;
	private TextView tvLevel;
	private TextView tvPublishTime;
	private ImageView ivType;
	private ImageView ivVip;
	
	public FriendHead(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.widget_item_friend_post_head, this, true);
		tvTitle = (TextView) findViewById(R.id.item_friend_title);
		tvName = (TextView) findViewById(R.id.item_friend_name);
		tvLevel = (TextView) findViewById(R.id.item_friend_level);
		tvPublishTime = (TextView) findViewById(R.id.item_friend_publish_time);
		ivType = (ImageView) findViewById(R.id.item_friend_type);
		ivVip = (ImageView) findViewById(R.id.item_friend_vip);
	}
	
	/**
	 * 
	 * @param name 好友名字
	 * @param isVip 是否是VIP用户
	 * @param vertifyType 认证类型
	 * @param level 等级
	 * @param publishTime 发布时间
	 * @param type 类型
	 * @param title 标题
	 */
	public void setDatas(String name, boolean isVip, int vertifyType, int level, String publishTime, int type, String title)
	{
		tvTitle.setText(title);
		// The level is prefixed with fixed text, so 3 displays "LV3".
		tvLevel.setText("LV" + level);
		tvName.setText(name);
		tvPublishTime.setText(publishTime);
		// Types 1, 2 and 3 select the post, order and auction icons; any other value leaves ivType
		// showing its previous image, which carries over when the view is reused for another row.
		switch (type)
		{
			case 1:
				ivType.setImageResource(R.drawable.icon_timeline_post);
				break;
			case 2:
				ivType.setImageResource(R.drawable.icon_timeline_order);
				break;
			case 3:
				ivType.setImageResource(R.drawable.icon_timeline_auction);
				break;
		}
		// isVip and vertifyType are passed to Helper.setImageVip unchanged, together with the
		// badge view.
		Helper.setImageVip(isVip, vertifyType, ivVip);
	}
	
	@Override
	public void onClick(View v)
	{
		
	}
}
