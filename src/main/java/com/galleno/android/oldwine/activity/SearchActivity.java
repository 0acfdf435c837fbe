/*
 * Runs a combined search screen. A SearchEditText reports keywords through the Listener callbacks.
 * onSearch clears old rows, stores the keyword in key and sends one common/search request, whose
 * success hook passes the response to display. display fills four sections (users, posts, auctions
 * and wine invitations) with at most three rows each, highlights the keyword in each title and
 * wires taps to detail or profile screens. When a section has more than three hits, its more link
 * opens a per-type search screen with request code 21, and onActivityResult closes this screen if
 * that one returns RESULT_OK.
 */
package com.galleno.android.oldwine.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.common.Helper;
import com.galleno.android.oldwine.common.OWImages;
import com.galleno.android.oldwine.model.OldWineRequestDataHook;
import com.galleno.android.oldwine.widget.RequestListenPage;
import com.galleno.android.oldwine.widget.SearchEditText;

import lib.common.model.json.JSONArray;
import lib.common.model.json.JSONObject;

public class SearchActivity extends BaseActivity implements View.OnClickListener,SearchEditText.Listener{

	/**
	 * Page view that the search request is sent with and that shows the no-data message; onSearch
	 * makes it visible and onContentChange advances it with showNext.
	 */
	private RequestListenPage page;
	/**
	 * Search box that drives this screen through the Listener callbacks and holds the history that
	 * onDestroy saves.
	 */
	private SearchEditText mSearch;
	/**
	 * Container of all four result sections; display shows it when any result array is non-empty,
	 * and onContentChange hides it again.
	 */
	private ViewGroup resultLayout;
	/**
	 * Last keyword passed to onSearch, read by sendRequest, by the title highlighting in display
	 * and as the keyword extra for the more screens; it is null until the first onSearch.
	 */
	private String key;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		initView();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		 // Persists the search history kept by the edit text when the screen is destroyed.
		 mSearch.saveHistory();
	}
	
	/**
	 * Looks up the views once; every later method relies on these fields, so this must run from
	 * onCreate after setContentView.
	 */
	private void initView(){
		resultLayout=(ViewGroup)findViewById(R.id.layout_search_result);
		page=(RequestListenPage)findViewById(R.id.lp_search_all);
		
		mSearch=(SearchEditText)findViewById(R.id.search);
		mSearch.setNeed(true);
		mSearch.setListener(this);
		mSearch.setSearchKey(key);
	}
	
	/**
	 * Renders one search response, where itemData must be a JSONObject holding the arrays user,
	 * posts, invite_wine and auction. Rows are appended to the list containers, so they are
	 * cleared first; onSearch does this through clearSearchResult.
	 */
	private void display(final Object itemData){
		JSONObject jData=(JSONObject)itemData;
		final JSONArray users=jData.getJSONArray("user");
		final JSONArray posts=jData.getJSONArray("posts");
		final JSONArray invites=jData.getJSONArray("invite_wine");
		final JSONArray auctions=jData.getJSONArray("auction");
		// The no-data message appears only when all four arrays are empty; a single non-empty
		// array is enough to show the results layout, and sections without hits are hidden one by
		// one below.
		if(users.length()==0&&posts.length()==0&&invites.length()==0&&auctions.length()==0){
			// The message is posted on the page view to run 300 ms later instead of being set
			// immediately.
			page.postDelayed(new Runnable(){
				public void run() {
					page.showNoData("没有搜索到记录");		
				}
			}, 300);
			
		}else{
			resultLayout.setVisibility(View.VISIBLE);
			final View vMore = findViewById(R.id.tv_more_user);
			final View view = findViewById(R.id.v_more_user);
			final ImageView im_more_user=(ImageView)findViewById(R.id.im_more_user);
			final LinearLayout layout_user=(LinearLayout)findViewById(R.id.layout_search_user);
			// Every section follows the same rule: more than three hits shows the more link and
			// its arrow and makes this activity the click listener, one to three hits hides both,
			// and zero hides the whole section. For example, 5 users shows the link and builds
			// rows for indexes 0, 1 and 2 only.
			if(users.length()>0){
				if(users.length()>3){
					vMore.setVisibility(View.VISIBLE);
					im_more_user.setVisibility(View.VISIBLE);
					vMore.setOnClickListener(this);
				}else{
					vMore.setVisibility(View.GONE);
					im_more_user.setVisibility(View.GONE);
				}
				layout_user.setVisibility(View.VISIBLE);
				// Only the user section also toggles this v_more_user view, shown whenever there
				// is at least one user.
				view.setVisibility(View.VISIBLE);
				final ViewGroup layout=(ViewGroup)findViewById(R.id.layout_list_user);
				for(int i=0;i<users.length();i++){
					final JSONObject user=users.getJSONObject(i);
					// The loop walks the whole array but builds views only for the first three
					// entries.
					if(i<3){
						SpannableString string = new SpannableString(user.getString("u_nick"));
						CharSequence sequence = string;
						
						String stitle = user.getString("u_nick");
						
						// Case-sensitive first match of the keyword in the nickname. With key
						// "wine" and nick "old wine", start is 4 and end is 8, so characters 4 to
						// 7 get the highlight color. Without a match start is -1, and the plain
						// string is shown instead of the spanned one.
						int start = stitle.indexOf(key);
						int end = start + key.length();
						if (start >= 0) {
							// 添加高亮
							string.setSpan(new ForegroundColorSpan(0xfffe971d),
									start, end,
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}		
						String description=user.getString("description");
						final int uId=user.getInt("u_id");
						View itemView;
						// A non-empty description picks the layout that has a description line;
						// otherwise the plain user row is inflated.
						if (description.length()>0) {
							itemView= getLayoutInflater().inflate(R.layout.item_list_user_with_description, layout, false);
							TextView tvDesc=(TextView)itemView.findViewById(R.id.tv_list_user_description);
							tvDesc.setText(description);
						}else{
							itemView = getLayoutInflater().inflate(R.layout.item_list_user, layout, false);
						}
						// The user id travels on the view tag and is read back by the click
						// listener with an Integer cast.
						itemView.setTag(uId);
						TextView tvName=(TextView)itemView.findViewById(R.id.tv_list_user_name);
						tvName.setText(start>=0 ? sequence:stitle);
						ImageView ivVip = (ImageView)itemView.findViewById(R.id.iv_vip);
						// The VIP badge gets accredited compared against exactly 1, together with
						// verify_type.
						Helper.setImageVip(user.getInt("accredited") == 1, user.getInt("verify_type"), ivVip);
						ImageView ivHead = (ImageView)itemView.findViewById(R.id.iv_list_user_head);
						OWImages.showUrl(this, ivHead, user.getString("u_face_url"),true);
						itemView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setClass(SearchActivity.this, UserPageActivity.class);
								intent.putExtra("user_id", (Integer)v.getTag());
								startActivity(intent);
								// Unlike the post, auction and invitation rows, tapping a user row
								// also closes the search screen after opening the profile.
								finish();
							}
						});
						layout.addView(itemView);
					}
				}
			}else{
				vMore.setVisibility(View.GONE);
				view.setVisibility(View.GONE);
				im_more_user.setVisibility(View.GONE);
				layout_user.setVisibility(View.GONE);
			}

			// Post section: same more-than-three rule as users, but without the extra v_more_user
			// view.
			final View vMore2=findViewById(R.id.tv_more_post);
			final ImageView im_more_post=(ImageView)findViewById(R.id.im_more_post);
			final LinearLayout layout_post=(LinearLayout)findViewById(R.id.layout_search_post);
			if(posts.length()>0){
				if(posts.length()>3){
					vMore2.setVisibility(View.VISIBLE);
					vMore2.setOnClickListener(this);
					im_more_post.setVisibility(View.VISIBLE);
				}else{
					im_more_post.setVisibility(View.GONE);
					vMore2.setVisibility(View.GONE);
				}
				layout_post.setVisibility(View.VISIBLE);
				final ViewGroup layout=(ViewGroup)findViewById(R.id.layout_list_post);
				for(int i=0;i<posts.length();i++){
					final JSONObject post=posts.getJSONObject(i);
					if(i<3){
						SpannableString string = new SpannableString(post.getString("title"));
						CharSequence sequence = string;
						
						String stitle = post.getString("title");
						
						int start = stitle.indexOf(key);
						int end = start + key.length();
						if (start >= 0) {
							// 添加高亮
							string.setSpan(new ForegroundColorSpan(0xfffe971d),
									start, end,
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}		
						final View itemView = getLayoutInflater().inflate(R.layout.item_post, 
								layout, false);
						TextView tvTitle=(TextView)itemView.findViewById(R.id.item_title);
						tvTitle.setText(start>=0 ? sequence:stitle);
						TextView tvContent=(TextView)itemView.findViewById(R.id.item_content);
						// Newlines in the content are removed before it is shown as the preview
						// text.
						tvContent.setText(post.getString("content").replace("\n",""));
						TextView tvTime=(TextView)itemView.findViewById(R.id.item_time);
						tvTime.setText(post.getString("publish_time"));
						TextView tvUserName=(TextView)itemView.findViewById(R.id.item_username);
						tvUserName.setText(post.getString("u_nick"));
						tvUserName.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(SearchActivity.this, UserPageActivity.class);
								// The author id is read from the captured JSON object at click
								// time, not from a view tag.
								intent.putExtra("user_id", post.getInt("u_id"));
								startActivity(intent);
							}
						});
						ImageView ivCover=(ImageView)itemView.findViewById(R.id.item_cover);
						OWImages.showUrl(this, ivCover, post.getString("cover"),false);
						// The post id goes on the tag; the click opens PostDetail with it as
						// detail_id and the author id as user_id.
						itemView.setTag(post.getInt("p_id"));
						itemView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setClass(SearchActivity.this, PostDetail.class);
								intent.putExtra("detail_id", (Integer)v.getTag());
								intent.putExtra("user_id", post.getInt("u_id"));
								startActivity(intent);
							}
						});
						layout.addView(itemView);
					}
				}
			}else{
				im_more_post.setVisibility(View.GONE);
				vMore2.setVisibility(View.GONE);
				layout_post.setVisibility(View.GONE);
			}
			
			final View vMore3=findViewById(R.id.tv_more_auction);
			final ImageView im_more_auction=(ImageView)findViewById(R.id.im_more_auction);
			final LinearLayout layout_auction=(LinearLayout)findViewById(R.id.layout_search_auction);
			if(auctions.length()>0){
				if(auctions.length()>3){
					vMore3.setVisibility(View.VISIBLE);
					im_more_auction.setVisibility(View.VISIBLE);
					vMore3.setOnClickListener(this);
				}else{
					im_more_auction.setVisibility(View.GONE);
					vMore3.setVisibility(View.GONE);
				}
				layout_auction.setVisibility(View.VISIBLE);
				final ViewGroup layout=(ViewGroup)findViewById(R.id.layout_list_auction);
				// Auction section: same visibility rule and three-row limit, with the JSON object
				// fetched inside the i<3 guard.
				for(int i=0;i<auctions.length();i++){
					if(i<3){
						final JSONObject auction=auctions.getJSONObject(i);
						SpannableString string = new SpannableString(auction.getString("title"));
						CharSequence sequence = string;
						
						String stitle = auction.getString("title");
						
						int start = stitle.indexOf(key);
						int end = start + key.length();
						if (start >= 0) {
							// 添加高亮
							string.setSpan(new ForegroundColorSpan(0xfffe971d),
									start, end,
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						View itemView = getLayoutInflater().inflate(R.layout.item_auction, layout,false);
						TextView tvTitle=(TextView)itemView.findViewById(R.id.item_auction_title);
						tvTitle.setText(start>=0 ? sequence:stitle);
						TextView tvLabel=(TextView)itemView.findViewById(R.id.item_auction_text);
						TextView tvStatus=(TextView)itemView.findViewById(R.id.item_auction_state);
						
						// Statuses 1, 2 and 3 each set the price label, the status text and the
						// badge background. Any other value only shows the raw number after the
						// status prefix and leaves the label and background as inflated.
						switch (auction.getInt("status")) {
						case 1:
							tvLabel.setText("目前出价：");
							tvStatus.setText("拍卖中");
							tvStatus.setBackgroundResource(R.drawable.bg_status_green);
							break;
						case 2:
							tvLabel.setText("成交价：");
							tvStatus.setText("拍卖成功");
							tvStatus.setBackgroundResource(R.drawable.bg_status_gray);
							break;
						case 3:
							tvStatus.setText("拍卖失败");
							tvLabel.setText("");
							tvStatus.setBackgroundResource(R.drawable.bg_status_gray);
							break;
						default:
							tvStatus.setText("状态"+auction.getInt("status"));
							break;
						}
						
						TextView tvPrice=(TextView)itemView.findViewById(R.id.item_auction_money);
						// max_price is read as an int and shown with the currency suffix appended.
						tvPrice.setText(auction.getInt("max_price")+"元");
						TextView tvTime=(TextView)itemView.findViewById(R.id.item_time);
						tvTime.setText(auction.getString("publish_time"));
						TextView tvUserName=(TextView)itemView.findViewById(R.id.item_auction_username);
						tvUserName.setText(auction.getString("u_nick"));
						tvUserName.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(SearchActivity.this, UserPageActivity.class);
								intent.putExtra("user_id", auction.getInt("u_id"));
								startActivity(intent);
							}
						});
						ImageView ivCover=(ImageView)itemView.findViewById(R.id.item_auction_cover);
						OWImages.showUrl(this, ivCover, auction.getString("cover"),false);
						// The a_id on the tag becomes detail_id for AuctionDetail, alongside the
						// seller's u_id.
						itemView.setTag(auction.getInt("a_id"));
						itemView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setClass(SearchActivity.this, AuctionDetail.class);
								intent.putExtra("detail_id", (Integer)v.getTag());
								intent.putExtra("user_id", auction.getInt("u_id"));
								startActivity(intent);
							}
						});
						layout.addView(itemView);
					}
				}
			}else{
				im_more_auction.setVisibility(View.GONE);
				vMore3.setVisibility(View.GONE);
				layout_auction.setVisibility(View.GONE);
			}
			
			// Invitation section: same pattern again, with the status text and look delegated to
			// Helper.displayInvitationStatus.
			final View vMore4=findViewById(R.id.tv_more_invite);
			final ImageView im_more_invite=(ImageView)findViewById(R.id.im_more_invite);
			final LinearLayout layout_invite=(LinearLayout)findViewById(R.id.layout_search_invite);
			if(invites.length()>0){
				if(invites.length()>3){
					vMore4.setVisibility(View.VISIBLE);
					vMore4.setOnClickListener(this);
					im_more_invite.setVisibility(View.VISIBLE);
				}else{
					im_more_invite.setVisibility(View.GONE);
					vMore4.setVisibility(View.GONE);
				}
				layout_invite.setVisibility(View.VISIBLE);
				final ViewGroup layout=(ViewGroup)findViewById(R.id.layout_list_invite);
				for(int i=0;i<invites.length();i++){
					if(i<3){
						final JSONObject invite=invites.getJSONObject(i);
						SpannableString string = new SpannableString(invite.getString("title"));
						CharSequence sequence = string;
						
						String stitle = invite.getString("title");
						
						int start = stitle.indexOf(key);
						int end = start + key.length();
						if (start >= 0) {
							// 添加高亮
							string.setSpan(new ForegroundColorSpan(0xfffe971d),
									start, end,
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						View itemView = getLayoutInflater().inflate(R.layout.item_invitation, layout, false);
						TextView tvTitle=(TextView)itemView.findViewById(R.id.item_invitation_title);
						tvTitle.setText(start>=0 ? sequence:stitle);
						TextView tvTime=(TextView)itemView.findViewById(R.id.item_invitation_time);
						// Date, address and cost are shown as raw strings after fixed prefixes,
						// without any formatting.
						tvTime.setText("时间："+invite.getString("date_time"));
						TextView tvAddress=(TextView)itemView.findViewById(R.id.item_invitation_address);
						tvAddress.setText("地点："+invite.getString("address"));
						TextView tvCost=(TextView)itemView.findViewById(R.id.item_invitation_cost);
						tvCost.setText("费用："+invite.getString("cost"));
						TextView tvStatus=(TextView)itemView.findViewById(R.id.item_invitation_state);
						Helper.displayInvitationStatus(invite.getInt("status"),tvStatus);
						TextView tvPublishTime=(TextView)itemView.findViewById(R.id.item_invitation_publish_time);
						tvPublishTime.setText(invite.getString("publish_time"));
						TextView tvUserName=(TextView)itemView.findViewById(R.id.item_invitation_username);
						tvUserName.setText(invite.getString("u_nick"));
						tvUserName.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(SearchActivity.this, UserPageActivity.class);
								intent.putExtra("user_id", invite.getInt("u_id"));
								startActivity(intent);
							}
						});
						ImageView ivCover=(ImageView)itemView.findViewById(R.id.item_invitation_cover);
						OWImages.showUrl(this, ivCover, invite.getString("cover"),false);
						// The i_id on the tag becomes detail_id for InviteDetail.
						itemView.setTag(invite.getInt("i_id"));
						itemView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setClass(SearchActivity.this, InviteDetail.class);
								intent.putExtra("detail_id", (Integer)v.getTag());
								intent.putExtra("user_id", invite.getInt("u_id"));
								startActivity(intent);
							}
						});
						layout.addView(itemView);
					}
				}
			}else{
				im_more_invite.setVisibility(View.GONE);
				vMore4.setVisibility(View.GONE);
				layout_invite.setVisibility(View.GONE);
			}
		}
		
	}
	
	/**
	 * Builds and sends one common/search request whose body carries type 5 and the key field. The
	 * OldWineRequestDataHook forwards the business payload to display. The page view handed to
	 * send is the same one display uses for the no-data message.
	 */
	private void sendRequest(String keyword){
		App.getSuite().getIcc().new TextRequest().append("common/search", new JSONObject().put("type",5).put("key", key), 
				new OldWineRequestDataHook(){
					protected void onBusinessSuccess(Object data) {
						display(data);
					}
		}).send(false,page);
	}
	
	/**
	 * Empties the four row containers. display only appends with addView, so without this each new
	 * search would stack its rows under the previous ones.
	 */
	private void clearSearchResult(){
		((ViewGroup)findViewById(R.id.layout_list_user)).removeAllViews();
		((ViewGroup)findViewById(R.id.layout_list_post)).removeAllViews();
		((ViewGroup)findViewById(R.id.layout_list_auction)).removeAllViews();
		((ViewGroup)findViewById(R.id.layout_list_invite)).removeAllViews();
	}
	

	/**
	 * Request code 21 is used by all four more links in onClick. When the opened per-type search
	 * returns RESULT_OK, this screen finishes too; other request codes and results are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
			case 21 :
					if(resultCode==Activity.RESULT_OK){
						finish();
					}
					break;
		}
	}
	
	@Override
	public void onClick(View v){
		switch(v.getId()){
		case R.id.tv_more_user:
			Intent intent=new Intent(this,SearchUserActivity.class);
			intent.putExtra("keyword", key);
			startActivityForResult(intent, 21);
			break;
		case R.id.tv_more_post:
			intent=new Intent(this,SearchPostActicity.class);
			intent.putExtra("keyword", key);
			startActivityForResult(intent, 21);
			break;
		case R.id.tv_more_auction:
			intent=new Intent(this,SearchAuctionActivity.class);
			intent.putExtra("keyword", key);
			startActivityForResult(intent, 21);
			break;
		case R.id.tv_more_invite:
			intent=new Intent(this,SearchInvitationActivity.class);
			intent.putExtra("keyword", key);
			startActivityForResult(intent, 21);
			break;
		}	
	}
	
	@Override
	public void onSearch(String keyword) {
		clearSearchResult();
		key=keyword;
		page.setVisibility(View.VISIBLE);
		sendRequest(key);
	}


	@Override
	public void onCancel() {
		// Cancelling in the search box closes the whole screen.
		finish();
	}

	@Override
	public void onContentChange() {
		page.showNext();
		resultLayout.setVisibility(View.GONE);
	}
}
