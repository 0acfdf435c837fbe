/*
 * Fills an inflated detail header from one JSON post object and handles taps on it. init reads
 * every field once and keeps the author id plus the like and comment count views. updateLikeCount
 * and updateCommentCount later rewrite those kept counters and do nothing until init has run.
 * onClick sends avatar and name taps to the author's page. Chat-icon taps open a chat screen only
 * after a login check, and never for the current user's own id.
 */
package com.galleno.android.oldwine.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.activity.ChatActivity;
import com.galleno.android.oldwine.activity.UserPageActivity;
import com.galleno.android.oldwine.common.Helper;
import com.galleno.android.oldwine.common.JPushIMManager;
import com.galleno.android.oldwine.common.OWImages;

import lib.common.model.json.JSONArray;
import lib.common.model.json.JSONObject;

public class DetailHead extends FrameLayout implements View.OnClickListener
{
	private Context ctx;
	private int userId;
	private TextView tvLikeCount;
	private TextView tvCommentCount;
	private String verifyType;
	private String avatar;
	
	public DetailHead(final Context context, AttributeSet attrs)
	{
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.widget_detail_head, this, true);
		// The context is kept because init and onClick cast it to Activity, so this view must be
		// inflated with an Activity context.
		ctx = context;
	}
	
	public void init(JSONObject detail)
	{
		////// 标题
		TextView tvTitle = (TextView) findViewById(R.id.tv_detail_title);
		// Only "pics" is tested with has before it is read; every other key is read
		// unconditionally, so detail is expected to carry all of them.
		tvTitle.setText(detail.getString("title"));
		////// 头像
		ImageView ivHead = (ImageView) findViewById(R.id.iv_detail_head);
		avatar = detail.getString("u_face_url");
		OWImages.showUrl((Activity)ctx, ivHead, detail.getString("u_face_url"), true);
		ivHead.setOnClickListener(this);
		////// 用户名
		TextView tvUserName = (TextView) findViewById(R.id.tv_detail_username);
		tvUserName.setText(detail.getString("u_nick"));
		tvUserName.setOnClickListener(this);
		////// 实名认证图标
		View ivVip = findViewById(R.id.iv_detail_vip);
		// The verify type is stored as text by concatenation, so a value of 2 becomes "2"; the
		// same int also goes to Helper.setImageVip with the accredited flag tested against 1.
		verifyType = detail.getInt("verify_type")+"";
		Helper.setImageVip(detail.getInt("accredited") == 1, detail.getInt("verify_type"), (ImageView) ivVip);
		////// 等级
		TextView tvLevel = (TextView) findViewById(R.id.tv_detail_level);
		// The grade is shown after a fixed prefix, so a grade of 5 displays "LV5".
		tvLevel.setText("LV" + detail.getInt("grade"));
		////// 私信标志
		userId = detail.getInt("u_id");
		// The author id is stored as the chat icon's tag so onClick can read it back from the
		// clicked view; autoboxing makes it an Integer, which the cast in onClick relies on.
		findViewById(R.id.iv_detail_chat).setTag(userId);
		// On the user's own post the icon is INVISIBLE, which keeps its layout space, and no
		// listener is attached, so it cannot be tapped.
		if (App.getSuite().isSelf(userId))
		{
			findViewById(R.id.iv_detail_chat).setVisibility(View.INVISIBLE);
		}
		else
		{
			findViewById(R.id.iv_detail_chat).setVisibility(View.VISIBLE);
			findViewById(R.id.iv_detail_chat).setOnClickListener(this);
		}
		////// 发表时间
		TextView tvTime = (TextView) findViewById(R.id.tv_detail_time);
		tvTime.setText(detail.getString("publish_time"));
		////// 内容
		TextView tvContent = (TextView) findViewById(R.id.tv_detail_content);
		tvContent.setText(detail.getString("content"));
		////// 图片
		TimeLineImage mTimeLineImage = (TimeLineImage) findViewById(R.id.item_timeline_grid);
		// Without "pics" the image grid is left untouched and keeps whatever it showed before.
		if (detail.has("pics"))
		{
			JSONArray jaImage = detail.getJSONArray("pics");
			mTimeLineImage.setImagePics(jaImage);
		}
		////// 评论数等
		// 阅读量
		TextView tvViewCount = (TextView) findViewById(R.id.tv_review_count);
		// Each count becomes text through concatenation with an empty string, so 12 shows "12".
		tvViewCount.setText(detail.getInt("read_count") + "");
		// 赞
		tvLikeCount = (TextView) findViewById(R.id.tv_like_count);
		tvLikeCount.setText(detail.getInt("like_count") + "");
		// 评论
		tvCommentCount = (TextView) findViewById(R.id.tv_comment_count);
		tvCommentCount.setText(detail.getInt("comment_count") + "");
	}
	
	public void updateLikeCount(int num)
	{
		// tvLikeCount is assigned only in init, so a call made before init is a silent no-op;
		// updateCommentCount follows the same rule.
		if (tvLikeCount != null)
		{
			tvLikeCount.setText(num + "");
		}
	}
	
	public void updateCommentCount(int num)
	{
		if (tvCommentCount != null)
		{
			tvCommentCount.setText(num + "");
		}
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			// The avatar and the username share one target; userId comes from the last init and is
			// still the int default 0 if init never ran.
			case R.id.iv_detail_head:
			case R.id.tv_detail_username:
				ctx.startActivity(new Intent(ctx, UserPageActivity.class).putExtra("user_id", userId));
				break;
			// Request code 11 is handed to the login check, and the chat opens only when that
			// check returns true.
			case R.id.iv_detail_chat:
				//开启聊天,登录检查的requestCode为11
				if (Helper.loginCheckForResult((Activity) getContext(), 11))
				{
					// The tag is null until init has set it, in which case nothing opens.
					if(null==v.getTag() ){
						break;
					}
					int u_id = (Integer) v.getTag();
					// The self test is repeated against the tag at click time, so the current
					// user's own id never reaches ChatActivity.
					if (App.getSuite().isSelf(u_id))
					{
						break;
					}
					Intent intent = new Intent();
			        intent.setClass(getContext(), ChatActivity.class);
			        intent.putExtra("u_id", (Integer) v.getTag());
			        // The chat id is derived from the author id through JPushIMManager.getChatId,
			        // and the nickname is read from the username view's current text rather than
			        // from the JSON.
			        intent.putExtra("targetID", JPushIMManager.get().getChatId((Integer) v.getTag()));
			        intent.putExtra("t_nick", ((TextView)findViewById(R.id.tv_detail_username)).getText().toString());
			        getContext().startActivity(intent);
				}
				break;
		}
	}
}
