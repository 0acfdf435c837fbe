/*
 * Shows the signed-in user's profile header (avatar, nick, id line, verification badge) from the
 * app's cached info, and sends taps on the menu rows to other screens. onCreateView registers with
 * the event bus and calls init, which binds the views, listeners and share dialog and then fills
 * the header. onResume fills the header again each time, so changes made on other screens appear
 * on return. The apply row picks one of four screens from the "accredited" and "verify_type"
 * values. A delete event tagged "pic" redraws the avatar one second later.
 */
package com.galleno.android.oldwine.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.activity.MyApplyActivity;
import com.galleno.android.oldwine.activity.MyApplyNo;
import com.galleno.android.oldwine.activity.MyApplyOk;
import com.galleno.android.oldwine.activity.MyApplying;
import com.galleno.android.oldwine.activity.MyAuctionActivity;
import com.galleno.android.oldwine.activity.MyHostActivity;
import com.galleno.android.oldwine.activity.MyInvitationActivity;
import com.galleno.android.oldwine.activity.MyLevelActivity;
import com.galleno.android.oldwine.activity.MyLikeActivity;
import com.galleno.android.oldwine.activity.NearbyActivity;
import com.galleno.android.oldwine.activity.SettingActivity;
import com.galleno.android.oldwine.activity.UserPageActivity;
import com.galleno.android.oldwine.common.Helper;
import com.galleno.android.oldwine.entity.Event;
import com.galleno.android.oldwine.interfaces.PublishEventListener;
import com.galleno.android.oldwine.model.ShareDialog;
import com.galleno.android.oldwine.widget.RequestListenPage;
import com.umeng.socialize.media.UMImage;

import lib.android.widget.CircleImageView;
import lib.common.model.json.JSONObject;

public class MyFragment extends Fragment implements View.OnClickListener,
		PublishEventListener {

	/**
	 * Bound once in init; the header views are rewritten by initInfo, and the menu rows only
	 * receive clicks.
	 */
	private TextView etName, etText, etHost, etInvitation, etAuction, etLike,
			etNearby, etLevel, etAPPly, etInvite, etSetting;
	private ImageView ivVip;
	private CircleImageView ivIcon;
	private RelativeLayout top;
	private RequestListenPage page;
	/**
	 * Snapshot taken by the last initInfo; the apply row reads this copy, not the live cached
	 * info.
	 */
	private JSONObject myInfo;

	private ShareDialog shareDialog;

	/**
	 * The first three codes are compared with the "accredited" field; OFFICIAL_ACCREDITED is
	 * compared with "verify_type".
	 */
	private final int HAS_ACCREDITED = 1;// 已认证
	private final int NOHAS_ACCREDITED = 2;// 未认证
	private final int ING_ACCREDITED = 3;// 认证中
	private final int OFFICIAL_ACCREDITED = 4;// 官方

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Paired with the unregister in onDestroy; delete events reach this fragment between the
		// two calls.
		App.getEventBus().register(this);
		View v = inflater.inflate(R.layout.fragment_my, container, false);
		init(v);
		return v;
	}

	@Override
	public void onDestroy() {
		App.getEventBus().unregister(this);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		initInfo();
	}

	private void initInfo() {
		// If the cache holds no info, every header view keeps its previous contents.
		myInfo = App.getSuite().getMyInfo();
		if (myInfo != null) {
			Helper.showMyHead(myInfo, getActivity(), ivIcon, false);
			etName.setText(myInfo.getString("nick"));
			String text = "老酒号：" + myInfo.getInt("oldwine_id");
			if (text.length() > 1) {
				etText.setVisibility(View.VISIBLE);
				etText.setText(text);
			} else {
				etText.setVisibility(View.GONE);
			}
			// The badge gets true only for accredited == 1; the verify_type value is passed
			// through unchanged, so an official account that is not accredited gets false plus its
			// type.
			Helper.setImageVip(
					(myInfo.getInt("accredited") == HAS_ACCREDITED) ? true : false,
					myInfo.getInt("verify_type"), ivVip);
		}
	}

	private void init(View v) {
		ivIcon = (CircleImageView) v.findViewById(R.id.me_icon);
		etName = (TextView) v.findViewById(R.id.me_name);
		etText = (TextView) v.findViewById(R.id.me_text);
		etHost = (TextView) v.findViewById(R.id.me_host);
		etInvitation = (TextView) v.findViewById(R.id.me_invitation);
		etAuction = (TextView) v.findViewById(R.id.me_auction);
		etLike = (TextView) v.findViewById(R.id.me_like);
		etNearby = (TextView) v.findViewById(R.id.me_nearby);
		etLevel = (TextView) v.findViewById(R.id.me_level);
		etAPPly = (TextView) v.findViewById(R.id.me_apply);
		etInvite = (TextView) v.findViewById(R.id.me_invite);
		etSetting = (TextView) v.findViewById(R.id.me_setting);
		ivVip = (ImageView) v.findViewById(R.id.my_vip);
		top = (RelativeLayout) v.findViewById(R.id.me_top);
		page = (RequestListenPage) v.findViewById(R.id.page);
		// This screen sends no request through the page, so it is advanced once here to get past
		// its initial state.
		page.showNext();

		etHost.setOnClickListener(this);
		etInvitation.setOnClickListener(this);
		etAuction.setOnClickListener(this);
		etLike.setOnClickListener(this);
		etNearby.setOnClickListener(this);
		etLevel.setOnClickListener(this);
		etAPPly.setOnClickListener(this);
		etInvite.setOnClickListener(this);
		etSetting.setOnClickListener(this);
		top.setOnClickListener(this);
		// One dialog is made per view and reused for every invite tap.
		shareDialog = new ShareDialog(getActivity());

		// Fills the header as soon as the view exists, before onResume runs it again.
		initInfo();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.me_setting:
			intent = new Intent(getActivity(), SettingActivity.class);
			// Started with request code 14, so a result from the settings screen comes back tagged
			// with that code.
			startActivityForResult(intent, 14);
			break;

		case R.id.me_top:
			intent = new Intent(getActivity(), MyHostActivity.class);
			startActivity(intent);
			break;
		case R.id.me_host:
			// Nothing opens while no info is held.
			if (App.getSuite().getMyInfo() == null)
				break;
			intent = new Intent(getActivity(), UserPageActivity.class);
			// The profile opened is the user's own, identified by "u_id" from the current cache
			// rather than from myInfo.
			intent.putExtra("user_id", App.getSuite().getMyInfo().getInt("u_id"));
			startActivity(intent);
			break;
		case R.id.me_invitation:
			intent = new Intent(getActivity(), MyInvitationActivity.class);
			startActivity(intent);
			break;
		case R.id.me_auction:
			intent = new Intent(getActivity(), MyAuctionActivity.class);
			startActivity(intent);
			break;
		case R.id.me_like:
			intent = new Intent(getActivity(), MyLikeActivity.class);
			startActivity(intent);
			break;
		case R.id.me_nearby:
			intent = new Intent(getActivity(), NearbyActivity.class);
			startActivity(intent);
			break;
		case R.id.me_level:
			intent = new Intent(getActivity(), MyLevelActivity.class);
			startActivity(intent);
			break;
		case R.id.me_apply:
			// Official (verify_type 4) counts as approved whatever "accredited" says. Then 2 opens
			// the apply form, 3 the pending screen, and any other value the rejected screen.
			// Nothing opens while no info is held.
			if (myInfo == null)
				break;
			if (myInfo.getInt("accredited") == HAS_ACCREDITED
					|| myInfo.getInt("verify_type") == OFFICIAL_ACCREDITED) {
				intent = new Intent(getActivity(), MyApplyOk.class);
			} else {
				if (myInfo.getInt("accredited") == NOHAS_ACCREDITED) {
					intent = new Intent(getActivity(), MyApplyActivity.class);
				} else if (myInfo.getInt("accredited") == ING_ACCREDITED) {
					intent = new Intent(getActivity(), MyApplying.class);
				} else {
					intent = new Intent(getActivity(), MyApplyNo.class);
				}
			}
			startActivity(intent);
			break;
		case R.id.me_invite:
			// Shares a fixed title, message, link and the launcher icon through the reused dialog.
			shareDialog.show(v,"陈年老酒", "我在使用陈年老酒APP，这里是一个以酒会友的真实社区，你也赶紧下载一个试试吧。",
					"http://www.app-site.example/", new UMImage(getActivity(),
							R.drawable.ic_launcher));
			break;
		default:
			break;
		}
	}

	@Override
	public void onChange(Event.PublishEvent e) {

	}

	@Override
	public void delete(Event.DeleteEvent d) {
		if (d.getTag().equals("pic")) {
			// When the host activity is finishing, no redraw is scheduled.
			if (!getActivity().isFinishing()) {
				// The runnable reads the cached info when it runs, one second later, so it uses
				// whatever info is current at that point.
				App.getSuite().getMainHandler().postDelayed(new Runnable() {

					@Override
					public void run() {
						Helper.showMyHead(App.getSuite().getMyInfo(),
								getActivity(), ivIcon, false);
					}

				}, 1000);
			}
		}
	}

}
