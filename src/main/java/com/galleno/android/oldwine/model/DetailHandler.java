/*
 * Runs the detail screen for a post, invite or auction. It loads the detail and its full comment
 * and like lists, and shows them in a ListView under a header with comment and like tabs. It
 * handles liking, commenting, replying, deleting comments and deleting the detail. The constructor
 * wires the views and listeners and picks endpoints from commentType; onCreate shows any cached
 * detail, then calls requestData, which batches three requests and reports their progress through
 * the visualizer listener. Subclasses supply how the batch is sent, how the detail body is drawn
 * and an optional view swapped with the send button. Likes and comments change optimistically:
 * each request is fired without waiting, and the local arrays, counts and header update at once.
 */
package com.galleno.android.oldwine.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.activity.UserPageActivity;
import com.galleno.android.oldwine.common.Helper;
import com.galleno.android.oldwine.common.OWImages;
import com.galleno.android.oldwine.entity.Event;
import com.galleno.android.oldwine.widget.DetailHead;
import com.galleno.android.oldwine.widget.RequestListenPage;

import lib.android.entity.ViewHolder;
import lib.android.util.CommonUtils;
import lib.common.model.communication.IntegratedCommunicationClient;
import lib.common.model.communication.entity.SuperposedRequestListener;
import lib.common.model.communication.interfaces.CacheDataHook;
import lib.common.model.communication.interfaces.RequestLiveListener;
import lib.common.model.json.JSONArray;
import lib.common.model.json.JSONObject;

/**
 * One object listens for list clicks, scrolls, view clicks, focus, touches on comment text and
 * request progress, so onClick tells its many sources apart by view id.
 */
public abstract class DetailHandler implements AdapterView.OnItemClickListener,
		View.OnClickListener, View.OnFocusChangeListener, AbsListView.OnScrollListener,
		RequestLiveListener, View.OnTouchListener {
	private Activity activity;
	private int commentType;
	private EditText etComment;
	private Button btnSend;
	private ImageView ivLike;
	private DetailHead dh;
	private ListView lv;
	private BaseAdapter adapter;
	private ImageView ivCommentIndicator, ivLikeIndicator;
	/**
	 * Which tab the adapter shows: true for the like list, false, the starting value, for
	 * comments.
	 */
	private boolean showLike;
	private InputMethodManager imm;
	/**
	 * The comment the user picked from the list. Null means a new comment goes to the detail
	 * itself with t_id 0. It is set in onItemClick and cleared when the empty input field is
	 * tapped.
	 */
	private JSONObject commentItem;
	private Dialog commentOptionDialog;
	private RequestListenPage page;
	/**
	 * Receives progress of the batched request and forwards it to whichever listener onCreate
	 * backs it with; on finish it also refreshes the like icon and the list.
	 */
	private SuperposedRequestListener visualizer;
	private JSONObject detailData;
	private Button btnReply;
	/**
	 * Replaced whole by the list responses and edited in place by the optimistic like and comment
	 * handlers. Both start empty, so the adapter shows its no-data row before anything loads.
	 */
	private JSONArray likeData, commentData;
	private int detailId;
	/**
	 * Holds only the type's id field. It is the body of both the show and delete requests and part
	 * of the cache key, so cache reads in onCreate and writes in requestData use the same key.
	 */
	private JSONObject param;
	private TextView tvLike, tvComment;
	private String detailStr, detailTag, deleteTag, detailIdField;
	private ImageView ivMore, ivRefresh;

	/**
	 * Whether the current user liked the detail: read from is_like whenever a request finishes,
	 * toggled locally by the like button in between.
	 */
	private boolean liked;
	private TextView tvDelete;

	/**
	 * detail_id comes from the intent and defaults to 0 when absent; the owner is the detail's u_id.
	 * commentType must be 1, 2 or 3, because it picks the show and delete endpoints and the id field
	 * name.
	 */
	public DetailHandler(Activity activity, int commentType, ListView lv,
			View lvHeader, RequestListenPage page) {
		this.activity = activity;
		this.commentType = commentType;
		this.lv = lv;
		detailId = activity.getIntent().getIntExtra("detail_id", 0);

		// head start---
		tvComment = (TextView) lvHeader.findViewById(R.id.tv_comment);
		tvComment.setOnClickListener(this);
		tvLike = (TextView) lvHeader.findViewById(R.id.tv_like);
		tvLike.setOnClickListener(this);
		ivCommentIndicator = (ImageView) lvHeader
				.findViewById(R.id.iv_comment_indicator);
		ivLikeIndicator = (ImageView) lvHeader
				.findViewById(R.id.iv_like_indicator);
		dh = (DetailHead) lvHeader.findViewById(R.id.detail_head);
		// The delete link sits inside the DetailHead and is shown or hidden through
		// setDeleteVisibility.
		tvDelete = (TextView) dh.findViewById(R.id.tv_delete);
		// head end---

		this.page = page;

		likeData = new JSONArray();
		commentData = new JSONArray();

		// 1: post, 2: invite, 3: auction
		switch (commentType) {
		case 1:
			detailTag = "posts/show";
			detailStr = "帖子";
			deleteTag = "posts/delete";
			detailIdField = "p_id";
			break;
		case 2:
			detailTag = "invite/show";
			detailStr = "约酒";
			deleteTag = "invite/delete";
			detailIdField = "i_id";
			break;
		case 3:
			detailTag = "auction/show";
			detailStr = "拍卖";
			deleteTag = "auction/delete";
			detailIdField = "a_id";
			break;
		}
		param = new JSONObject().put(detailIdField, detailId);
		tvDelete.setOnClickListener(this);
		ivMore = (ImageView) activity.findViewById(R.id.iv_more);
		ivRefresh = (ImageView) activity.findViewById(R.id.iv_refresh);

		// Header and footer are added before setAdapter, so list position 0 is the header and data
		// rows start at 1; onItemClick subtracts the header count for this reason.
		lv.addHeaderView(lvHeader);
		View footer = activity.getLayoutInflater().inflate(
				R.layout.footer_detail, lv, false);
		lv.addFooterView(footer);
		lv.setOnScrollListener(this);
		lv.setOnItemClickListener(this);
		adapter = new DetailAdapter();
		lv.setAdapter(adapter);

		visualizer = new SuperposedRequestListener() {
			@Override
			public void onFinish(Object data) {
				super.onFinish(data);
				if (detailData != null) {
					// Only an is_like of exactly 1 counts as liked; this overwrites any local
					// toggle each time a request finishes.
					liked = detailData.getInt("is_like") == 1;
				}
				// The view updates are posted to the main handler instead of running in the
				// callback.
				App.getSuite().getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						ivLike.setImageResource(liked ? R.drawable.ico_liked
								: R.drawable.ico_like);
						// When opened from a comment, position 1, the first row after the header,
						// is selected so the list starts at the comments.
						if (activity.getIntent().hasExtra("from_comment")) {
							lv.setSelection(1);
						}
						adapter.notifyDataSetChanged();
					}
				});
			}
		};

		// One dialog holds the comment options. Its two image-choice buttons are relabeled:
		// choose_by_local acts as delete and choose_by_camera as reply, and onClick dispatches on
		// those ids.
		commentOptionDialog = new Dialog(activity, R.style.MyDialogStyle);
		commentOptionDialog.setContentView(R.layout.dialog_choose_img);
		commentOptionDialog.findViewById(R.id.other_view)
				.setOnClickListener(this);
		Button btnDelete = (Button) commentOptionDialog
				.findViewById(R.id.choose_by_local);
		btnDelete.setText("删除");
		btnDelete.setOnClickListener(this);
		btnReply = (Button) commentOptionDialog
				.findViewById(R.id.choose_by_camera);
		btnReply.setText("回复");
		btnReply.setOnClickListener(this);
		commentOptionDialog.findViewById(R.id.dialog_cancel).setOnClickListener(
				this);

		// The input bar views below belong to the activity layout, not to the list header.
		imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		etComment = (EditText) activity.findViewById(R.id.et_comment);
		btnSend = (Button) activity.findViewById(R.id.btn_send);
		ivLike = (ImageView) activity.findViewById(R.id.iv_like);
		etComment.setOnClickListener(this);
		etComment.setOnFocusChangeListener(this);
		btnSend.setOnClickListener(this);
		ivLike.setOnClickListener(this);
	}

	public void onCreate() {
		// Same key that requestData saves under, so a previous load of this detail can be shown
		// before the network answers.
		String key = Helper.getCacheDataKey(detailTag, param);
		App.getDao().getCacheDataManager().getData(key, new CacheDataHook() {
			@Override
			public void onNoData() {
				// No cache: the loading page receives the request events and stays in place until
				// data arrives.
				visualizer.setBackedListener(page);
			}

			@Override
			public void onDataLoaded(boolean inMemory, Object data) {
				detailData = (JSONObject) data;
				// Cache hit: the page switches to content now, and this handler's title-bar
				// refresh icon shows the pending request instead.
				page.showNext();
				dh.init(detailData);
				showDetail(detailData);
				visualizer.setBackedListener(DetailHandler.this);
			}

			@Override
			public Object deserializeData(String localCachedData) {
				return new JSONObject(localCachedData);
			}
		});
		// The network request runs in both cases, so cached data is always refreshed.
		requestData();
	}

	public void requestData() {
		// The detail hook draws the header and body and saves the detail to the cache under the
		// same key onCreate reads.
		OldWineRequestDataHook detailHook = new OldWineRequestDataHook() {
			@Override
			protected void onBusinessSuccess(Object data) {
				detailData = (JSONObject) data;
				dh.init(detailData);
				showDetail(detailData);
				App.getDao()
						.getCacheDataManager()
						.saveCache(
								Helper.getCacheDataKey(detailTag, param), data);
			}
		};
		// Detail, comment list and like list go out as one TextRequest sent by the subclass with
		// visualizer as listener. Each hook stores only its own part, and visualizer's onFinish
		// redraws the list afterwards. Page 1 with page_limit Integer.MAX_VALUE asks for every
		// entry in a single page.
		IntegratedCommunicationClient.TextRequest builder = App
				.getSuite()
				.getIcc()
				.new TextRequest()
				.append(detailTag, param, detailHook)
				.append("comment/lists",
						new JSONObject().put("type", commentType)
								.put("id", detailId).put("page", 1)
								.put("page_limit", Integer.MAX_VALUE),
						new OldWineRequestDataHook() {

							@Override
							protected void onBusinessSuccess(Object data) {
								commentData = (JSONArray) data;
							}
						})
				.append("common/likes",
						new JSONObject().put("type", commentType)
								.put("id", detailId).put("page", 1)
								.put("page_limit", Integer.MAX_VALUE),
						new OldWineRequestDataHook() {
							@Override
							protected void onBusinessSuccess(Object data) {
								likeData = (JSONArray) data;
							}
						});
		sendRequest(builder, visualizer);
	}

	protected abstract void sendRequest(IntegratedCommunicationClient.TextRequest builder,
			RequestLiveListener listener);

	protected abstract void showDetail(JSONObject detailData);

	/**
	 * Called on every scroll state change. It hides the keyboard only while the comment field is
	 * active, then keeps the send button visible only if text remains, so a half-typed reply stays
	 * sendable.
	 */
	public void hideSoftInput() {
		if (imm.isActive(etComment)) {
			imm.hideSoftInputFromWindow(etComment.getWindowToken(), 0);
			etComment.clearFocus();
		}
		showSendButton(!TextUtils.isEmpty(etComment.getText()));
	}

	public JSONObject getDetailData() {
		return detailData;
	}

	public void setDeleteVisibility(boolean show) {
		if (show) {
			tvDelete.setVisibility(View.VISIBLE);
			tvDelete.setEnabled(true);
		} else {
			tvDelete.setVisibility(View.GONE);
			tvDelete.setEnabled(false);
		}

	}

	/**
	 * Lists the current tab's array. All rows share the tab's view type, except a single no-data
	 * row when that array is empty.
	 */
	private class DetailAdapter extends BaseAdapter {
		private static final int VIEW_TYPE_LIKE_ITEM = 0;
		private static final int VIEW_TYPE_COMMENT_ITEM = 1;
		private static final int VIEW_TYPE_NO_DATA = 2;

		@Override
		public int getCount() {
			JSONArray data = getCurrentData();
			// An empty array still yields one row for the no-data message: 0 comments give a count
			// of 1, 3 comments give 3.
			return data.length() > 0 ? data.length() : 1;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			JSONArray data = getCurrentData();
			return data.length() == 0 ? VIEW_TYPE_NO_DATA : showLike ? VIEW_TYPE_LIKE_ITEM
					: VIEW_TYPE_COMMENT_ITEM;
		}

		@Override
		public int getViewTypeCount() {
			// Three separate types keep convertView recycling from handing a like row's view to
			// the comment layout or the other way round.
			return 3;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View result;
			int itemViewType = getItemViewType(position);
			ViewHolder holder;
			switch (itemViewType) {
			case VIEW_TYPE_LIKE_ITEM:
				result = getLikeView(position, convertView, parent,
						likeData.getJSONObject(position));
				break;
			case VIEW_TYPE_COMMENT_ITEM:
				result = getCommentView(position, convertView, parent,
						commentData.getJSONObject(position));
				break;
			case VIEW_TYPE_NO_DATA:
				holder = ViewHolder.get(convertView, activity, parent,
						R.layout.item_detail_no_data, position, this);
				holder.getTextView(R.id.tv_no_data).setText(
						showLike ? "暂时没有人点赞" : "暂时没有人评论");
				result = holder.getConvertView();
				break;
			default:
				result = null;
			}
			return result;
		}

		private JSONArray getCurrentData() {
			return showLike ? likeData : commentData;
		}
		
		/**
		 * Binds one comment row: avatar and name open the author's page, the user's own avatar
		 * comes from Helper.showMyHead, and the heart toggles the comment's like.
		 */
		private View getCommentView(int position, View convertView,
				ViewGroup parent, final JSONObject item) {
			ViewHolder holder = ViewHolder.get(convertView, activity, parent,
					R.layout.item_post_comment, position, this);
			ImageView ivHead = (ImageView) holder
					.getView(R.id.iv_comment_head);
			ivHead.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.startActivity(new Intent(activity,
							UserPageActivity.class).putExtra("user_id",
							item.getInt("u_id")));
				}
			});
			if (App.getSuite().isSelf(item.getInt("u_id"))) {
				Helper.showMyHead(activity, ivHead, false);
            } else {
                OWImages.listUrl(activity, ivHead,
                        item.getString("u_face_url"), holder,
                        position, true);
            }
			TextView tvName = (TextView) holder
					.getView(R.id.tv_comment_username);
			tvName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.startActivity(new Intent(activity,
							UserPageActivity.class).putExtra("user_id",
							item.getInt("u_id")));
				}
			});
			tvName.setText(item.getString("u_nick"));
			final TextView tvLike = (TextView) holder
					.getView(R.id.tv_comment_like_count);
			final ImageView ivLike = (ImageView) holder
					.getView(R.id.iv_comment_like);
			tvLike.setText("" + item.getInt("like_count"));
			// The mere presence of zan_le, not its value, marks the comment as liked by the
			// current user.
			ivLike.setImageResource(item.has("zan_le")?R.drawable.ico_liked_s1:R.drawable.ico_like_s1);
			ivLike.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only comments carrying a c_id can be liked; entries added locally by
					// btn_send have none.
					if (Helper.loginCheck(activity) && item.has("c_id")) {
						// The request is sent without waiting, then count, icon and item change at
						// once: like_count 4 becomes 5 and zan_le is added, so later redraws from
						// the item show the same state.
						int likeCount = item.getInt("like_count");
						if (item.has("zan_le")) {
							App.getSuite()
									.getIcc()
									.new TextRequest()
									.append("comment/del_like",
											new JSONObject().put("type",
													commentType).put("c_id",
													item.getInt("c_id")), null)
									.send(true, null);
							tvLike.setText(likeCount - 1 + "");
							ivLike.setImageResource(R.drawable.ico_like_s1);
							item.put("like_count", likeCount - 1);
							item.remove("zan_le");
						} else {
							App.getSuite()
									.getIcc()
									.new TextRequest()
									.append("comment/create_like",
											new JSONObject().put("type",
													commentType).put("c_id",
													item.getInt("c_id")), null)
									.send(true, null);
							tvLike.setText(likeCount + 1 + "");
							ivLike.setImageResource(R.drawable.ico_liked_s1);
							item.put("like_count", likeCount + 1);
							item.put("zan_le", true);
						}
					}
				}
			});
			TextView tvTime = (TextView) holder
					.getView(R.id.tv_comment_time);
			tvTime.setText(item.getString("publish_time"));
			TextView tvComment = (TextView) holder
					.getView(R.id.tv_comment_content);
			// The text is built from t_id, t_nick and contents; onTouch makes clickable spans
			// inside it work.
			tvComment.setText(Helper.getCommentText(activity,
					item.getInt("t_id"), item.getString("t_nick"),
					item.getString("contents")));
			tvComment.setOnTouchListener(DetailHandler.this);
			convertView = holder.getConvertView();
			View line = holder.getView(R.id.line_comment_divider);
			// The last row gets the rounded tail background and no divider; with 3 comments,
			// position 2 is last.
			if (position == adapter.getCount() - 1) {
				convertView.setBackgroundResource(R.drawable.bg_comment_tail);
				line.setVisibility(View.GONE);
			} else {
				convertView.setBackgroundColor(0xFFF7F7F7);
				line.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		/**
		 * Same row scheme as a comment but without likes or text: avatar and name both open the
		 * liker's page.
		 */
		private View getLikeView(int position, View convertView,
				ViewGroup parent, final JSONObject itemData) {
			ViewHolder holder = ViewHolder.get(convertView, activity, parent,
					R.layout.item_post_like, position, this);
			final int userId = itemData.getInt("u_id");
			ImageView ivHead = (ImageView) holder
					.getView(R.id.iv_like_head);
			ivHead.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.startActivity(new Intent(activity,
							UserPageActivity.class).putExtra("user_id", userId));
				}
			});
			if (App.getSuite().isSelf(userId)) {
				Helper.showMyHead(activity, ivHead, false);
			} else {
				OWImages.listUrl(activity, ivHead,
						itemData.getString("u_face_url"), holder,
						position, true);
			}
			TextView tvName = (TextView) holder.getView(R.id.tv_like_username);
			tvName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.startActivity(new Intent(activity,
							UserPageActivity.class).putExtra("user_id", userId));
				}
			});
			tvName.setText(itemData.getString("u_nick"));
			convertView = holder.getConvertView();
			View line = holder.getView(R.id.line_like_divider);
			if (position == getCount() - 1) {
				convertView.setBackgroundResource(R.drawable.bg_comment_tail);
				line.setVisibility(View.GONE);
			} else {
				convertView.setBackgroundColor(0xFFF7F7F7);
				line.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// ListView positions include the header, so list position 1 becomes comment index 0.
		position -= lv.getHeaderViewsCount();
		// Only the comment tab reacts; like rows and the footer fall outside this range.
		if (position >= 0 && position < commentData.length() && !showLike) {
			// Nothing further happens unless Helper.loginCheckForResult with request code 11
			// passes.
			if (Helper.loginCheckForResult(activity, 11)) {
				commentItem = commentData.getJSONObject(position);
				int myId = App.getSuite().getMyInfo().getInt("u_id");
				// The detail's owner gets the dialog with delete, plus reply unless the comment is
				// their own; for example the owner tapping another user's comment sees both
				// buttons.
				if (detailData.getInt("u_id") == myId) {// 发帖者自己
					btnReply
							.setVisibility(commentItem.getInt("u_id") != myId ? View.VISIBLE
									: View.GONE);
					commentOptionDialog.show();
				} else if (commentItem.getInt("u_id") == myId) { // 评论者自己
					btnReply.setVisibility(View.GONE);
					commentOptionDialog.show();
				} else { // 别人的评论
					etComment.requestFocus();
					imm.showSoftInput(etComment, 0);
					etComment.setHint("回复 " + commentItem.getString("u_nick"));
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_like:
			// Requires a loaded detail because increaseLikeCount reads its like_count.
			if (Helper.loginCheck(activity) && detailData != null) {
				App.getSuite()
						.getIcc()
						.new TextRequest()
						.append(liked ? "common/del_like" : "common/create_like",
								new JSONObject().put("type", commentType)
										.put("id", detailId), null).send(true,
								null);
				// Flipped right after sending, without waiting for the response.
				liked = !liked;
				JSONObject myInfo = App.getSuite().getMyInfo();
				if (liked) {
					// All existing likes are moved to tempLikes and appended back after the new
					// entry, so the user's own like comes first: [A, B] becomes [me, A, B].
					JSONArray tempLikes = new JSONArray();
					while (likeData.length() > 0) {
						tempLikes.put(likeData.remove(0));
					}
					for (int i = 0; i < likeData.length(); i++) {
						tempLikes.put(likeData.remove(i));
					}
					likeData.put(new JSONObject()
							.put("u_id", myInfo.getInt("u_id"))
							.put("u_nick", myInfo.getString("nick"))
							.put("u_face_url", myInfo.getString("face_thumb"))
							.put("publish_time", "刚刚"));
					for (int i = 0; i < tempLikes.length(); i++) {
						likeData.put(tempLikes.get(i));
					}
					increaseLikeCount(1);
				} else {
					// Unliking removes only the first entry with the user's id, if one exists.
					for (int i = 0; i < likeData.length(); i++) {
						if (likeData.getJSONObject(i).getInt("u_id") == myInfo
								.getInt("u_id")) {
							likeData.remove(i);
							break;
						}
					}
					increaseLikeCount(-1);
				}
				// Switches to the like tab so the change is visible.
				showList(true);
				ivLike.setImageResource(liked ? R.drawable.ico_liked
						: R.drawable.ico_like);
			}
			break;
		case R.id.et_comment:
			// Tapping the empty field resets it to a plain comment on the detail by clearing
			// commentItem.
			if (Helper.loginCheck(activity) && etComment.getText().length() == 0) {
				showSendButton(true);
				etComment.setHint("评论帖子");
				commentItem = null;
			}
			break;
		case R.id.btn_send:
			String comment = etComment.getText().toString().trim();
			// Input that is blank after trimming sends nothing.
			if (comment.length() > 0 && Helper.loginCheck(activity)) {
				// A t_id of 0 means a comment on the detail itself; otherwise it is the id of the
				// author being replied to.
				int toUser = 0;
				if (commentItem == null) {
					toUser = 0;
				} else {
					toUser = commentItem.getInt("u_id");
				}
				App.getSuite()
						.getIcc()
						.new TextRequest()
						.append("comment/create",
								new JSONObject().put("type", commentType)
										.put("id", detailId)
										.put("contents", comment)
										.put("t_id", toUser), null).send(true,
								null);
				increaseCommentCount(1);
				JSONObject myInfo = App.getSuite().getMyInfo();
				JSONArray tempJa = new JSONArray();
				while (commentData.length() > 0) {
					tempJa.put(commentData.remove(0));
				}
				// The new comment goes first by moving existing ones out and back, like the like
				// list. It has no c_id, so it cannot be liked, and deleting it only removes it
				// locally. %tT formats the current millis as hour:minute:second.
				commentData.put(new JSONObject()
						.put("u_face_url", myInfo.getString("face_thumb"))
						.put("u_nick", myInfo.getString("nick"))
						.put("like_count", 0)
						.put("u_id", myInfo.get("u_id"))
						.put("publish_time",
								String.format("%tT", System.currentTimeMillis()))
						.put("contents", comment)
						.put("t_id", toUser)
						.put("t_nick",
								commentItem == null ? "" : commentItem
										.getString("u_nick")));
				for (int i = 0; i < tempJa.length(); i++) {
					commentData.put(tempJa.getJSONObject(i));
				}
				// Shows the comment tab, clears text and hint, hides the keyboard and brings back
				// the like icon.
				showList(false);
				etComment.getText().clear();
				etComment.setHint("评论帖子");
				imm.hideSoftInputFromWindow(etComment.getWindowToken(), 0);
				etComment.clearFocus();
				showSendButton(false);
				// With more than six rows, position 1 is selected so the new top comment is in
				// view.
				if (adapter.getCount() > 6) {
					lv.setSelection(1);
				}
			}
			break;
		case R.id.other_view:
			commentOptionDialog.dismiss();
			break;
		case R.id.choose_by_camera:
			commentOptionDialog.dismiss();
			// Waits 200 ms after dismissing the dialog before focusing the field and showing the
			// keyboard.
			etComment.postDelayed(new Runnable() {
				@Override
				public void run() {
					etComment.requestFocus();
					etComment.setHint("回复 "
							+ commentItem.getString("u_nick"));
					imm.showSoftInput(etComment, 0);
				}
			}, 200);
			break;
		case R.id.choose_by_local:
			commentOptionDialog.dismiss();
			// Only server comments carry c_id; a locally added one is just removed from the list.
			if (commentItem.has("c_id")) {
				App.getSuite()
						.getIcc()
						.new TextRequest()
						.append("comment/delete",
								new JSONObject().put("type", commentType).put(
										"id", commentItem.getInt("c_id")), null)
						.send(true, null);
			}
			// Removes the first array entry equal to commentItem, and lowers comment_count only
			// when one is found.
			for (int i = 0; i < commentData.length(); i++) {
				if (commentData.getJSONObject(i).equals(commentItem)) {
					commentData.remove(i);
					increaseCommentCount(-1);
					break;
				}
			}
			adapter.notifyDataSetChanged();
			break;
		case R.id.dialog_cancel:
			commentOptionDialog.dismiss();
			break;
		case R.id.tv_comment:
			showList(false);
			break;
		case R.id.tv_like:
			showList(true);
			break;
		case R.id.tv_delete:
				// After confirmation the activity finishes first, then the delete request is sent.
				// The hook shows the success message, and a DeleteEvent naming the kind, post,
				// invite or auction, goes on the event bus.
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("提示：");
				builder.setMessage(String.format("确定要删除该%s？", detailStr));
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								activity.finish();
								App.getSuite()
										.getIcc()
										.new TextRequest()
										.append(deleteTag, param,
												new OldWineRequestDataHook() {
													@Override
													protected void onBusinessSuccess(
															Object data) {
														App.getInfoHandler()
																.showMessage(
																		"删除成功");
													}
												}).send(true, null);
								// Exceptions from posting the event go to the info handler instead
								// of escaping the dialog click.
								try {
									App.getEventBus().post(
											new Event.DeleteEvent(commentType == 1 ? "post"
													: commentType == 2 ? "invite" : "auction"));
								} catch (Exception ex) {
									App.getInfoHandler().handleException(ex);
								}
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.show();
			break;
		}
	}

	/**
	 * A comment's text: a touch on the reply name goes to its link (Helper.getCommentText), any
	 * other touch on to the row.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		TextView tv = (TextView) v;
		Layout layout = tv.getLayout();
		// Touch coordinates minus padding give the line and then the character offset under the
		// finger.
		int offset = layout.getOffsetForHorizontal(layout.getLineForVertical((int) event.getY()
				- tv.getTotalPaddingTop()), event.getX() - tv.getTotalPaddingLeft());
		ClickableSpan[] links = tv.getText() instanceof Spanned ? ((Spanned) tv.getText()).getSpans(
				offset, offset, ClickableSpan.class) : new ClickableSpan[0];
		// The span fires only on ACTION_UP, but returning true for every event over a span
		// consumes the whole gesture in the text view; touches elsewhere return false and pass on.
		if (links.length > 0 && event.getAction() == MotionEvent.ACTION_UP)
			links[0].onClick(tv);
		return links.length > 0;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Focus shows the send button only for a logged-in user.
		if (hasFocus && Helper.loginCheck(activity)) {
			showSendButton(true);
		}
	}

	/**
	 * The input bar shows either the send button or the like icon together with the subclass's
	 * optional middle view.
	 */
	private void showSendButton(boolean show) {
		View ivMiddleMan = getMiddleManView();
		if (show) {
			btnSend.setVisibility(View.VISIBLE);
			ivLike.setVisibility(View.GONE);
			if (ivMiddleMan != null) {
				ivMiddleMan.setVisibility(View.GONE);
			}
		} else {
			btnSend.setVisibility(View.GONE);
			ivLike.setVisibility(View.VISIBLE);
			if (ivMiddleMan != null) {
				ivMiddleMan.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Adds i, 1 or -1 here, to like_count in detailData and pushes the result to the header; 12
	 * with -1 gives 11.
	 */
	private void increaseLikeCount(int i) {
		int count = detailData.getInt("like_count") + i;
		detailData.put("like_count", count);
		dh.updateLikeCount(count);
	}
	
	private void increaseCommentCount(int i) {
		int count = detailData.getInt("comment_count") + i;
		detailData.put("comment_count", count);
		dh.updateCommentCount(count);
	}

	/**
	 * Highlights the chosen tab in red, greys the other, then redraws, since the adapter reads
	 * showLike for count, row type and data.
	 */
	private void showList(boolean showLike) {
		this.showLike = showLike;
		if (showLike) {
			ivLikeIndicator.setImageResource(R.drawable.line_red_shape);
			tvLike.setTextColor(0xFFAE0F0F);
			ivCommentIndicator.setImageBitmap(null);
			tvComment.setTextColor(0xFF999999);
		} else {
			ivCommentIndicator.setImageResource(R.drawable.line_red_shape);
			tvComment.setTextColor(0xFFAE0F0F);
			ivLikeIndicator.setImageBitmap(null);
			tvLike.setTextColor(0xFF999999);
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	protected abstract View getMiddleManView();	

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		hideSoftInput();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onNoConnection() {
	}

	/**
	 * These request callbacks arrive through visualizer when onCreate backed it with this handler
	 * after a cache hit.
	 */
	@Override
	public void onStartRequest() {
		switchRefreshView(true);
	}

	/**
	 * View.post runs the change on the UI thread. During a request the more icon gives way to the
	 * animated refresh icon, and both are swapped back on finish or connection error.
	 */
	private void switchRefreshView(final boolean showRefresh) {
		ivRefresh.post(new Runnable() {
			@Override
			public void run() {
				if (showRefresh) {
					ivMore.setVisibility(View.GONE);
					ivRefresh.setVisibility(View.VISIBLE);
				} else {
					ivRefresh.setVisibility(View.GONE);
					ivMore.setVisibility(View.VISIBLE);
				}
				CommonUtils.switchAnimation(ivRefresh, showRefresh);
			}
		});
	}

	@Override
	public void onConnectionError(Object arg0) {
		switchRefreshView(false);
	}

	@Override
	public void onFinish(Object arg0) {
		switchRefreshView(false);
	}

	@Override
	public void onCancel() {
	}
}
