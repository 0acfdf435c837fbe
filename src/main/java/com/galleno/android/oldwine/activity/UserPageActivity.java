/*
 * Shows one user's profile page: a header with the user's details, then a list that switches
 * between that user's posts, auctions and invitations, each held in its own list inside a
 * SparseArray shared with the adapter. onCreate wires the views, builds the header and both tab
 * bars, and, for a positive id, sends one batched request whose four replies fill the header and
 * the three tab lists. Pull-to-refresh and load-more go through refreshList for the shown tab
 * only; the isRefreshing and isLoading flags stop a second request while one is open. A follow
 * button keeps the current relation code in its view tag, and the follow and unfollow calls update
 * that tag. On the user's own page the bottom bar is hidden and a long press offers delete.
 */
package com.galleno.android.oldwine.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.adapter.UserPagerAdapter;
import com.galleno.android.oldwine.common.Helper;
import com.galleno.android.oldwine.common.OWImages;
import com.galleno.android.oldwine.interfaces.BusinessErrorListener;
import com.galleno.android.oldwine.model.MAuction;
import com.galleno.android.oldwine.model.MInvite;
import com.galleno.android.oldwine.model.MPost;
import com.galleno.android.oldwine.model.OldWineRequestDataHook;
import com.galleno.android.oldwine.model.RequestListenDialog;
import com.galleno.android.oldwine.widget.CustomTabView;
import com.galleno.android.oldwine.widget.ScaleListView;

import java.util.ArrayList;
import java.util.List;

import lib.android.widget.CircleImageView;
import lib.common.model.json.JSONArray;
import lib.common.model.json.JSONObject;

/**
 * A single activity acts as the listener for clicks, tab changes, list scrolling and item clicks,
 * so each callback must tell its sources apart by view id or by currentTab.
 */
public class UserPageActivity extends BaseActivity implements
		View.OnClickListener, CustomTabView.OnItemChangeListener,
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	private ImageButton ibtn_back;
	private ScaleListView mListView;
	private UserPagerAdapter mAdapter;
	private CustomTabView mTabViewMask;
	private CustomTabView mTabView;
	private View view_header;
	private CircleImageView riv_avatar;
	private TextView tv_name;
	private ImageView iv_sex;
	private ImageView iv_vip;
	private TextView tv_level;
	private TextView tv_oldwinenum;
	private TextView tv_focus;
	private TextView tv_fans;
	private TextView tv_desc;
	private TextView tv_address;
	private TextView tv_date;
	private View view_loading;
	private View view_error;
	private View view_nodata;
	private View view_bottom;
	private View view_talk;
	private View view_relation;
	private TextView tv_relation;
	private ImageView iv_relation;
	private TextView tv_title;
	private View view_barbg;
	private BusinessErrorListener mBusinessErrorListener;
	private RequestListenDialog mDialog;

	/**
	 * Read from the "user_id" extra, which defaults to 0. Any value of 0 or less shows the no-data
	 * view and sends no request.
	 */
	private int userId;
	/**
	 * A tab bar position is used directly as a tab index, so position 0, 1 or 2 must match
	 * TAB_POST, TAB_AUCTION or TAB_INVITATION.
	 */
	private int currentTab = 0;
	/**
	 * Maps each TAB_* index to its rows. The adapter gets this same object, so rows added or
	 * removed here show up after a notify call.
	 */
	private SparseArray<List<Object>> mItems;

	private static final int TAB_POST = 0;
	private static final int TAB_AUCTION = 1;
	private static final int TAB_INVITATION = 2;
	/**
	 * Relation codes as the server returns them in "relation"; the code is kept as the tag of
	 * view_relation and read back in onClick.
	 */
	private static final int RELATION_UNFOCUS = 1;
	private static final int RELATION_FOCUS = 2;
	private static final int RELATION_FOCUS_BOTH = 3;
	/**
	 * isRefreshing is set by a pull-to-refresh and isLoading by a load-more or the first load.
	 * They are cleared once a reply for the shown tab arrives, or on an error from refreshList.
	 */
	private boolean isRefreshing = false;
	private boolean isLoading = false;
	private ScaleListView.OnRefreshListener mOnRefreshListener = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_pager);

		ibtn_back = (ImageButton) findViewById(R.id.ibtn_bar_back);
		mListView = (ScaleListView) findViewById(R.id.lv_user_pager);
		mTabViewMask = (CustomTabView) findViewById(R.id.view_tabbar_mask);
		tv_title = (TextView) findViewById(R.id.tv_title);
		view_barbg = findViewById(R.id.view_barbg);
		view_talk = findViewById(R.id.user_talk);
		view_relation = findViewById(R.id.user_attention);
		tv_relation = (TextView) findViewById(R.id.tv_relation);
		iv_relation = (ImageView) findViewById(R.id.iv_relation);
		view_loading = findViewById(R.id.layout_request_loading);
		view_error = findViewById(R.id.layout_request_error);
		view_nodata = findViewById(R.id.tv_request_no_data);
		view_bottom = findViewById(R.id.view_bottom);

		// This must run before initListHeader, which passes mOnRefreshListener to the list; called
		// later, the list would get null.
		initRefreshListener();

		ibtn_back.setOnClickListener(this);
		view_talk.setOnClickListener(this);
		view_relation.setOnClickListener(this);
		view_error.setOnClickListener(this);

		mItems = new SparseArray<List<Object>>();
		mItems.put(TAB_POST, new ArrayList<Object>());
		mItems.put(TAB_AUCTION, new ArrayList<Object>());
		mItems.put(TAB_INVITATION, new ArrayList<Object>());

		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		initBusinessErrorListener();
		mAdapter = new UserPagerAdapter(this, mItems);
		userId = getIntent().getIntExtra("user_id", 0);

		// On the user's own page the chat and follow bar is removed, since neither applies to
		// oneself.
		if (!App.getSuite().isSelf(userId)) {
			view_talk.setOnClickListener(this);
			view_relation.setOnClickListener(this);
		} else {
			view_bottom.setVisibility(View.GONE);
		}
		mDialog = new RequestListenDialog(this, "请稍等...");
		// initListHeader assigns mTabView, which initTabs uses next, so this order cannot be
		// swapped.
		initListHeader();
		initTabs();

		mListView.setAdapter(mAdapter);
		// With a positive id the loading view stays up until checkListSize picks no-data or hides
		// the status views once the posts reply arrives.
		if (userId > 0) {
			initData();
		} else {
			showNoData();
		}
	}

	/**
	 * Both bars show the same labels: mTabView scrolls inside the header, and mTabViewMask is
	 * pinned at the top once the header scrolls away. Both report to onItemChange, which keeps
	 * them in step.
	 */
	private void initTabs() {
		String[] tabItems = getResources()
				.getStringArray(R.array.MyLikeTabItems);

		mTabViewMask.setTabs(tabItems);
		mTabViewMask.setOnItemChangeListener(this);

		mTabView.setTabs(tabItems);
		mTabView.setOnItemChangeListener(this);
	}

	private void initListHeader() {
		view_header = LayoutInflater.from(this).inflate(
				R.layout.view_user_pager_header, null);
		mTabView = (CustomTabView) view_header.findViewById(R.id.view_tabbar);
		riv_avatar = (CircleImageView) view_header.findViewById(R.id.riv_avatar);
		tv_name = (TextView) view_header.findViewById(R.id.tv_name);
		iv_sex = (ImageView) view_header.findViewById(R.id.iv_sex);
		iv_vip = (ImageView) view_header.findViewById(R.id.iv_vip);
		tv_level = (TextView) view_header.findViewById(R.id.tv_level);
		tv_oldwinenum = (TextView) view_header.findViewById(R.id.tv_oldwinenum);
		tv_focus = (TextView) view_header.findViewById(R.id.tv_focus);
		tv_fans = (TextView) view_header.findViewById(R.id.tv_fans);
		tv_desc = (TextView) view_header.findViewById(R.id.tv_desc);
		tv_address = (TextView) view_header.findViewById(R.id.tv_address);
		tv_date = (TextView) view_header.findViewById(R.id.tv_date);
		tv_fans.setOnClickListener(this);
		tv_focus.setOnClickListener(this);
		// The header starts at 245dp, changed to pixels for this screen; for example, at density
		// 2.0 it is 490px. toggleMoreView switches it between this height and 306dp.
		int headerHeight = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 245, getResources()
						.getDisplayMetrics());
		view_header.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, headerHeight));
		mListView.setHeaderView(view_header, headerHeight);
		view_header.findViewById(R.id.content_wrap).setOnClickListener(this);

		View view_footer = LayoutInflater.from(this).inflate(
				R.layout.view_user_pager_footer, null);
		mListView.setFooterView(view_footer);

		mListView.setOnRefreshListener(mOnRefreshListener);

	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.ibtn_bar_back) {
			finish();
		} else if (view.getId() == R.id.content_wrap) {
			toggleMoreView();
		} else if (view.getId() == R.id.user_talk) {
			if (Helper.loginCheck(this)) {
				startChat();
			}
		} else if (view.getId() == R.id.user_attention) {
			// The tag is only set by setUserInfo, so a tap before the profile has loaded does
			// nothing. A second login check failure also returns without a request.
			if (!Helper.loginCheck(this) || view.getTag() == null) {
				return;
			}
			int relation = (Integer) view.getTag();
			// Not following sends a follow at once. Following, one way or both ways, asks for
			// confirmation before the unfollow.
			switch (relation) {
			case RELATION_UNFOCUS:
				focusUser();
				break;
			case RELATION_FOCUS:
			case RELATION_FOCUS_BOTH:
				showConfirmDialog();
				break;
			default:
				break;
			}
		} else if (view.getId() == R.id.tv_fans) {
			Intent intent = new Intent(this, MyFriendActivity.class);
			intent.putExtra("user_id", userId);
			intent.putExtra("friendType", MyFriendActivity.FRIEND_FANS);
			startActivity(intent);
		} else if (view.getId() == R.id.tv_focus) {
			Intent intent = new Intent(this, MyFriendActivity.class);
			intent.putExtra("user_id", userId);
			intent.putExtra("friendType", MyFriendActivity.FRIEND_FOLLOW);
			startActivity(intent);
		} else if (view.getId() == R.id.layout_request_error) {
			// The error view doubles as a retry button that reloads everything, so the rows of
			// the tabs that did load are dropped first.
			for (int i = 0; i < mItems.size(); i++) {
				mItems.valueAt(i).clear();
			}
			mAdapter.notifyDataSetChanged();
			initData();
		}
	}

	/**
	 * notifyDataSetChanged(position) redraws the adapter for the new tab. checkListSize then
	 * switches to the no-data view if that tab has no rows.
	 */
	@Override
	public void onItemChange(int position) {
		currentTab = position;
		mTabView.setCurrentItem(position);
		mTabViewMask.setCurrentItem(position);
		mAdapter.notifyDataSetChanged(position);
		checkListSize();
	}

	/**
	 * true while the header is short (245dp) with address, birthday and number hidden; a tap on
	 * content_wrap then expands it to 306dp.
	 */
	private boolean isHeaderMore = true;
	/**
	 * Top margins in dp for view_tips_wrap in the short and tall header states, so the tip view
	 * moves with the header's height.
	 */
	private int noDataMarginTop = 30;
	private int noDataMarginTopMax = 91;

	private void toggleMoreView() {
		if (isHeaderMore) {
			isHeaderMore = false;
			mListView
					.setHeaderViewHeight((int) TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, 306, getResources()
									.getDisplayMetrics()));
			tv_address.setVisibility(View.VISIBLE);
			tv_date.setVisibility(View.VISIBLE);
			tv_oldwinenum.setVisibility(View.VISIBLE);

			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) findViewById(
					R.id.view_tips_wrap).getLayoutParams();
			lp.topMargin = (int) TypedValue
					.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
							noDataMarginTopMax, getResources()
									.getDisplayMetrics());
			findViewById(R.id.view_tips_wrap).setLayoutParams(lp);

		} else {
			isHeaderMore = true;
			mListView
					.setHeaderViewHeight((int) TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, 245, getResources()
									.getDisplayMetrics()));
			tv_address.setVisibility(View.INVISIBLE);
			tv_date.setVisibility(View.INVISIBLE);
			tv_oldwinenum.setVisibility(View.INVISIBLE);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) findViewById(
					R.id.view_tips_wrap).getLayoutParams();
			lp.topMargin = (int) TypedValue
					.applyDimension(TypedValue.COMPLEX_UNIT_DIP, noDataMarginTop, getResources()
							.getDisplayMetrics());
			findViewById(R.id.view_tips_wrap).setLayoutParams(lp);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		setTabBarState();
	}

	// Fades in the title bar background while the header scrolls away
	private void setTabBarState() {
		// Only when row 0, the header, is first visible is anything changed; further down, the bar
		// keeps its last state. With firstVisiblePos 0 the product term is zero, so move is just
		// how far the header has scrolled up. Example: bgHeight 400 and move 100 give alpha
		// 100*255/400 = 63. Once move reaches bgHeight, the bar turns solid red and the pinned tab
		// mask appears.
		View c = mListView.getChildAt(0);
		if (c == null) {
			return;
		}
		int firstVisiblePos = mListView.getFirstVisiblePosition();
		if (firstVisiblePos == 0) {
			int top = c.getTop();
			int move = -top + c.getHeight() * firstVisiblePos;
			int bgHeight = view_header.getHeight() - mTabView.getHeight()
					- view_barbg.getHeight();
			if (move >= bgHeight) {
				mTabViewMask.setVisibility(View.VISIBLE);
				view_barbg.setBackgroundColor(getResources().getColor(
						R.color.red));
				tv_title.setAlpha(255f);
			} else {
				mTabViewMask.setVisibility(View.INVISIBLE);
				view_barbg.setBackgroundColor(Color.argb(move * 255 / bgHeight,
						174, 15, 15));
				tv_title.setAlpha(0f);
			}
		}
	}

	private void appendPostData(int pos, JSONArray ja) {
		// A null array only stops the refresh and load-more indicators; the rows and flags stay as
		// they were.
		if (ja == null) {
			mListView.computeRefresh();
			mListView.computeLoadMore();
			return;
		}
		List<Object> items = mItems.get(pos);
		// A refresh of the shown tab replaces its rows instead of adding to them; every other
		// reply is appended.
		if (currentTab == pos && isRefreshing) {
			items.clear();
		}
		// A parse failure is only logged. Since addAll is never reached, no rows from that reply
		// are added.
		try {
			if (pos == TAB_POST) {
				items.addAll(MPost.prase(ja));
			} else if (pos == TAB_AUCTION) {
				items.addAll(MAuction.prase(ja));
			} else if (pos == TAB_INVITATION) {
				items.addAll(MInvite.prase(ja));
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		// Replies for tabs that are not shown, such as the auctions and invitations from initData,
		// are stored without touching the list UI or the flags.
		if (currentTab == pos) {
			// A page holds 20 rows, so a shorter page is taken as the last. For example, 12 rows
			// turn load-more off and 20 rows leave it on.
			if (ja.length() < 20) {
				mListView.setHasLoadMore(false);
			} else {
				mListView.setHasLoadMore(true);
			}
			if (isRefreshing) {
				mListView.computeRefresh();
			} else {
				mListView.computeLoadMore();
			}
			mAdapter.notifyDataSetChanged(currentTab);
			checkListSize();
			isLoading = false;
			isRefreshing = false;
		}
	}

	/**
	 * The nickname is read from the header text, so before setUserInfo has run, the value passed
	 * is whatever tv_name shows then.
	 */
	private void startChat() {
		if (userId > 0) {
			Intent intent = new Intent();
			intent.setClass(this, ChatActivity.class);
			intent.putExtra("u_id", userId);
			intent.putExtra("targetID", "");
			intent.putExtra("t_nick", tv_name.getText().toString());
			startActivity(intent);
		}
	}

	/**
	 * All four calls go out in one TextRequest with no progress dialog. Each hook handles its own
	 * reply, and any business error goes to the shared mBusinessErrorListener.
	 */
	private void initData() {
		isLoading = true;
		// isLoading is set so a load-more during the first load is ignored. The posts reply clears
		// it, since TAB_POST is the tab shown at start.
		isRefreshing = false;
		showLoading();
		App.getSuite()
				.getIcc()
				.new TextRequest()
				.append("user/ta",
						new JSONObject().put("u_id", userId),
						new OldWineRequestDataHook() {
							protected void onBusinessSuccess(Object data) {
								setUserInfo((JSONObject) data);
							}
						}.setBusinessErrorListener(mBusinessErrorListener))
				.append("user/ta_auctions",
						new JSONObject().put("u_id", userId),
						new OldWineRequestDataHook() {
							protected void onBusinessSuccess(Object data) {
								appendPostData(TAB_AUCTION, (JSONArray) data);
							}
						}.setBusinessErrorListener(mBusinessErrorListener))
				.append("user/ta_invites",
						new JSONObject().put("u_id", userId),
						new OldWineRequestDataHook() {
							protected void onBusinessSuccess(Object data) {
								appendPostData(TAB_INVITATION, (JSONArray) data);
							}
						}.setBusinessErrorListener(mBusinessErrorListener))
				.append("user/ta_posts",
						new JSONObject().put("u_id", userId),
						new OldWineRequestDataHook() {
							protected void onBusinessSuccess(Object data) {
								appendPostData(TAB_POST, (JSONArray) data);
							}
						}.setBusinessErrorListener(mBusinessErrorListener))
				.send(false, null);
	}

	private void setUserInfo(JSONObject jo) {
		tv_name.setText(jo.getString("nick"));
		tv_title.setText(jo.getString("nick"));
		// For the user's own page the locally held head image is shown instead of the face_thumb
		// URL.
		if (App.getSuite().isSelf(userId)) {
			Helper.showMyHead(this, riv_avatar, false);
		} else {
			OWImages.showUrl(this, riv_avatar, jo.getString("face_thumb"), true);
		}
		// Only the exact string "f" selects the female icon; any other value, an empty one
		// included, gets the male icon.
		if (TextUtils.equals(jo.getString("gender"), "f")) {
			iv_sex.setImageResource(R.drawable.ico_female);
		} else {
			iv_sex.setImageResource(R.drawable.ico_male);
		}
		Helper.setImageVip(jo.getInt("accredited") == 1,
				jo.getInt("verify_type"), iv_vip);
		int grade = jo.getInt("grade");
		tv_level.setText("LV" + grade);
		tv_level.setVisibility(View.VISIBLE);
		tv_oldwinenum.setText("老酒号：" + jo.getInt("oldwine_id"));
		tv_focus.setText(getResources().getString(R.string.str_focus_count,
				jo.getInt("follow_count")));
		tv_fans.setText(getResources().getString(R.string.str_fans_count,
				jo.getInt("fans_count")));
		String desc = jo.getString("description");
		String birthday = jo.getString("birthday");
		String city = jo.getString("city_name");
		String province = jo.getString("province_name");
		tv_desc.setText(desc);
		tv_date.setText(birthday);
		tv_address.setText(province + " " + city);
		// The tag is set even for an unknown relation code, which the switch below skips and
		// onClick ignores, leaving the button's icon and text as they were.
		view_relation.setTag(jo.getInt("relation"));
		switch (jo.getInt("relation")) {
		case RELATION_UNFOCUS:
			iv_relation.setImageResource(R.drawable.ico_follow_add);
			tv_relation.setText(getString(R.string.str_unfocus));
			break;
		case RELATION_FOCUS:
			iv_relation.setImageResource(R.drawable.ico_followed_s1);
			tv_relation.setText(getString(R.string.str_has_focus));
			break;
		case RELATION_FOCUS_BOTH:
			iv_relation.setImageResource(R.drawable.ico_follow_each);
			tv_relation.setText(getString(R.string.str_with_focus));
			break;
		}
	}

	/**
	 * mDialog is shown while the follow request is open. The reply goes to setRelationView with
	 * toFocus true.
	 */
	private void focusUser() {
		App.getSuite()
				.getIcc()
				.new TextRequest()
				.append("user/friendcreate",
						new JSONObject().put("follow_uid", userId),
						new OldWineRequestDataHook() {
							protected void onBusinessSuccess(Object data) {
								setRelationView(true, (JSONObject) data);
							}
						}.setBusinessErrorListener(mBusinessErrorListener))
				.send(false, mDialog);
	}

	private void unFocusUser() {
		App.getSuite()
				.getIcc()
				.new TextRequest()
				.append("user/friendcancel",
						new JSONObject().put("cancel_uid", userId),
						new OldWineRequestDataHook() {
							protected void onBusinessSuccess(Object data) {
								setRelationView(false, (JSONObject) data);
							}
						}.setBusinessErrorListener(mBusinessErrorListener))
				.send(false, mDialog);
	}

	/**
	 * A null result counts as failure: only a toast is shown and the tag keeps its old code. After
	 * a follow, the server's "relation" decides between a mutual and a one-way follow; any other
	 * value counts as one-way.
	 */
	private void setRelationView(boolean toFocus, JSONObject result) {
		if (result != null) {
			Toast.makeText(this,
					toFocus ? R.string.str_focus_success
							: R.string.str_unfocus_success, Toast.LENGTH_SHORT)
					.show();
			int relation = result.optInt("relation");
			if (toFocus) {
				if (relation == RELATION_FOCUS_BOTH) {
					iv_relation.setImageResource(R.drawable.ico_follow_each);
					tv_relation.setText(getString(R.string.str_with_focus));
					view_relation.setTag(RELATION_FOCUS_BOTH);
				} else {
					iv_relation.setImageResource(R.drawable.ico_followed_s1);
					tv_relation.setText(getString(R.string.str_has_focus));
					view_relation.setTag(RELATION_FOCUS);
				}
			} else {
				iv_relation.setImageResource(R.drawable.ico_follow_add);
				tv_relation.setText(getString(R.string.str_unfocus));
				view_relation.setTag(RELATION_UNFOCUS);
			}
		} else {
			Toast.makeText(this,
					toFocus ? R.string.str_focus_fail
							: R.string.str_unfocus_fail, Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Only the positive button unfollows; the negative button has no listener and just closes the
	 * dialog.
	 */
	private void showConfirmDialog() {
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle("温馨提示")
				.setMessage("确定要取消关注对方吗?").setNegativeButton("取消", null)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						unFocusUser();
					}
				}).create();
		dialog.show();
	}

	void initRefreshListener() {
		mOnRefreshListener = new ScaleListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (!isRefreshing) {
					refreshList(true);
				}
			}

			@Override
			public void onLoadMore() {
				if (!isLoading) {
					refreshList(false);
				}
			}
		};
	}

	/**
	 * Example: a load-more on the posts tab whose last row has id 873 sends max_id 873. A refresh,
	 * or a tab with no rows, sends no max_id, so the first page comes back.
	 */
	private void refreshList(boolean isRefresh) {
		isRefreshing = isRefresh;
		isLoading = !isRefresh;
		JSONObject jo = new JSONObject();
		jo.put("u_id", userId);
		int maxId = 0;
		String tag = "";
		List<Object> items = mItems.get(currentTab);
		if (!isRefresh && items != null && items.size() > 0) {
			Object o = items.get(items.size() - 1);
			if (currentTab == TAB_AUCTION) {
				MAuction mAuction = (MAuction) o;
				maxId = mAuction.getAId();
			} else if (currentTab == TAB_INVITATION) {
				MInvite mInvite = (MInvite) o;
				maxId = mInvite.getIId();
			} else if (currentTab == TAB_POST) {
				MPost mPost = (MPost) o;
				maxId = mPost.getPId();
			}
			jo.put("max_id", maxId);
		}
		if (currentTab == TAB_AUCTION) {
			tag = "user/ta_auctions";
		} else if (currentTab == TAB_INVITATION) {
			tag = "user/ta_invites";
		} else if (currentTab == TAB_POST) {
			tag = "user/ta_posts";
		}
		// The tab is fixed here because the user may switch tabs before the reply comes back.
		final int tab = currentTab;
		App.getSuite()
				.getIcc()
				.new TextRequest()
				.append(tag, jo,
						new OldWineRequestDataHook() {
							protected void onBusinessSuccess(Object data) {
								JSONArray ja = (JSONArray) data;
								// The reply is filed under the tab it was asked for; if another tab
								// is shown by now, that one is drawn again.
								int shown = currentTab;
								// currentTab is set to the reply's tab so appendPostData treats it
								// as shown: it clears on refresh, sets load-more and clears the
								// flags.
								currentTab = tab;
								appendPostData(tab, ja);
								if (shown != tab)
									onItemChange(shown);
							}
						}.setBusinessErrorListener(new BusinessErrorListener() {
							@Override
							public void onBusinessError(int code, String msg) {
								// A refused refresh or load-more ends too, so the next one is sent.
								isLoading = false;
								isRefreshing = false;
								// After its own cleanup, the error is passed on to the shared
								// listener, so a ban code still shows the banned state and other
								// codes show the retry view.
								mListView.computeRefresh();
								mListView.computeLoadMore();
								mBusinessErrorListener.onBusinessError(code, msg);
							}
						}))
				.send(false, null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The header row counts as a list position, so header views are subtracted to get the
		// index into the shown tab's list.
		gotoDetail(position - mListView.getHeaderViewsCount());
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		// Only the user's own page offers delete. true is returned in every case, so a long press
		// never also counts as a click.
		if (App.getSuite().isSelf(userId)) {
			AlertDialog dialog = new AlertDialog.Builder(this).setItems(
					new String[] { "删除 " },
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteItem(position - mListView.getHeaderViewsCount());
						}
					}).create();
			dialog.show();
		}
		return true;
	}

	/**
	 * pos is taken when the menu item is tapped, and the row is removed at that index only after
	 * the server confirms. Deletes pass no business error listener.
	 */
	private void deleteItem(final int pos) {
		Object o = mItems.get(currentTab).get(pos);
		if (currentTab == TAB_AUCTION) {
			MAuction mAuction = (MAuction) o;
			int max = mAuction.getMaxPrice();
			// An auction with a bid (a max price above 0, as every list reads it) is not deleted.
			if (max > 0) {
				Toast.makeText(this, "暂不能删除", Toast.LENGTH_SHORT).show();
			} else {
				App.getSuite()
						.getIcc()
						.new TextRequest()
						.append("auction/delete",
								new JSONObject().put("a_id", mAuction.getAId()),
								new OldWineRequestDataHook() {
									protected void onBusinessSuccess(Object data) {
										mItems.get(TAB_AUCTION).remove(pos);
										mAdapter.notifyDataSetChanged();
										checkListSize();
									}
								}).send(false,
										new RequestListenDialog(this, "删除中..."));
			}
		} else if (currentTab == TAB_INVITATION) {
			MInvite mInvite = (MInvite) o;
			// An invitation with at least one applicant is refused locally with the same toast as
			// an auction with a bid.
			int applyLength = mInvite.getApplyList().length();
			if (applyLength > 0) {
				Toast.makeText(this, "暂不能删除", Toast.LENGTH_SHORT).show();
			} else {
				App.getSuite()
						.getIcc()
						.new TextRequest()
						.append("invite/delete",
								new JSONObject().put("i_id", mInvite.getIId()),
								new OldWineRequestDataHook() {
									protected void onBusinessSuccess(Object data) {
										mItems.get(TAB_INVITATION).remove(pos);
										mAdapter.notifyDataSetChanged();
										checkListSize();
									}
								}).send(false,
										new RequestListenDialog(this, "删除中..."));
			}
		} else if (currentTab == TAB_POST) {
			// Posts have no local check and always send the delete request.
			MPost mPost = (MPost) o;
			App.getSuite()
					.getIcc()
					.new TextRequest()
					.append("posts/delete",
							new JSONObject().put("p_id", mPost.getPId()),
							new OldWineRequestDataHook() {
								protected void onBusinessSuccess(Object data) {
									mItems.get(TAB_POST).remove(pos);
									mAdapter.notifyDataSetChanged();
									checkListSize();
								}
							}).send(false, new RequestListenDialog(this, "删除中..."));
		}
	}

	private void gotoDetail(int pos) {
		// The row comes from the tab shown now. Each type opens its own detail screen with its id
		// and owner's id under the same two extra keys.
		Object o = mItems.get(currentTab).get(pos);
		if (o == null) {
			return;
		}
		Intent intent = new Intent();
		if (currentTab == TAB_AUCTION) {
			MAuction mAuction = (MAuction) o;
			intent.putExtra("detail_id", mAuction.getAId());
			intent.putExtra("user_id", mAuction.getUId());
			intent.setClass(this, AuctionDetail.class);
		} else if (currentTab == TAB_INVITATION) {
			MInvite mInvite = (MInvite) o;
			intent.putExtra("detail_id", mInvite.getIId());
			intent.putExtra("user_id", mInvite.getUId());
			intent.setClass(this, InviteDetail.class);
		} else if (currentTab == TAB_POST) {
			MPost mPost = (MPost) o;
			intent.putExtra("detail_id", mPost.getPId());
			intent.putExtra("user_id", mPost.getUId());
			intent.setClass(this, PostDetail.class);
		}
		startActivity(intent);
	}

	private void initBusinessErrorListener() {
		mBusinessErrorListener = new BusinessErrorListener() {
			@Override
			public void onBusinessError(int code, String msg) {
				// Code 2009 is treated as a banned account: the no-data view, a message, and the
				// bottom bar and profile texts hidden. Any other code shows the error view, which
				// reloads on tap.
				if (code == 2009) {
					showNoData();
					App.getInfoHandler().showMessage("该用户已被封禁");
					view_bottom.setVisibility(View.INVISIBLE);
					tv_name.setVisibility(View.INVISIBLE);
					tv_level.setVisibility(View.INVISIBLE);
					tv_fans.setVisibility(View.INVISIBLE);
					tv_focus.setVisibility(View.INVISIBLE);
					tv_desc.setVisibility(View.INVISIBLE);
					tv_date.setVisibility(View.INVISIBLE);
					tv_address.setVisibility(View.INVISIBLE);
				} else {
					showError();
				}
			}
		};
	}

	/**
	 * The loading, error and no-data views are shown one at a time; each of these methods shows
	 * one and hides the other two, and hideStatusView hides all three.
	 */
	private void showLoading() {
		view_loading.setVisibility(View.VISIBLE);
		startAnim();
		view_error.setVisibility(View.GONE);
		view_nodata.setVisibility(View.GONE);
	}

	private void showError() {
		stopAnim();
		view_error.setVisibility(View.VISIBLE);
		view_loading.setVisibility(View.GONE);
		view_nodata.setVisibility(View.GONE);
	}

	private void showNoData() {
		stopAnim();
		view_nodata.setVisibility(View.VISIBLE);
		view_loading.setVisibility(View.GONE);
		view_error.setVisibility(View.GONE);
	}

	private void hideStatusView() {
		stopAnim();
		view_nodata.setVisibility(View.GONE);
		view_loading.setVisibility(View.GONE);
		view_error.setVisibility(View.GONE);
	}

	/**
	 * The loading image's drawable is used as a frame animation. It is started only if not yet
	 * running and stopped only if running, so repeated calls do nothing.
	 */
	private void startAnim() {
		ImageView iv_loading = (ImageView) view_loading
				.findViewById(R.id.iv_loading);
		if (iv_loading != null) {
			AnimationDrawable anim = (AnimationDrawable) iv_loading
					.getDrawable();
			if (anim != null && !anim.isRunning()) {
				anim.start();
			}
		}
	}

	private void stopAnim() {
		ImageView iv_loading = (ImageView) view_loading
				.findViewById(R.id.iv_loading);
		if (iv_loading != null) {
			AnimationDrawable anim = (AnimationDrawable) iv_loading
					.getDrawable();
			if (anim != null && anim.isRunning()) {
				anim.stop();
			}
		}
	}

	/**
	 * With no rows, pull-to-refresh and load-more are both turned off. With rows, only refresh is
	 * turned back on; load-more stays as appendPostData last set it.
	 */
	private void checkListSize() {
		if (mAdapter.getCount() == 0) {
			showNoData();
			mListView.setHasRefresh(false);
			mListView.setHasLoadMore(false);
		} else {
			hideStatusView();
			mListView.setHasRefresh(true);
		}
	}
}
