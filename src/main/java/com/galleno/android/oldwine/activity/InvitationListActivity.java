/*
 * Shows the user's invitations on three swipeable pages, one per invitation status, with a tab
 * strip kept in step with the pager and a publish status bar on top. onCreate builds one
 * InviteListFragment for each of the statuses 1 to 3 and hands them to the pager. A swipe moves
 * the tab through onPageSelected, and a tab tap moves the pager through onItemChange. Each
 * fragment loads its list from "invite/lists" filtered by its status. It also listens on the app
 * event bus: a publish event refreshes the bar and the fragment's list, and a delete event
 * refreshes the list after a delay.
 */
package com.galleno.android.oldwine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.adapter.ClassifyPageAdapter;
import com.galleno.android.oldwine.common.Helper;
import com.galleno.android.oldwine.common.OWImages;
import com.galleno.android.oldwine.entity.Event;
import com.galleno.android.oldwine.interfaces.PublishEventListener;
import com.galleno.android.oldwine.model.ListPageHandler;
import com.galleno.android.oldwine.widget.CustomTabView;
import com.galleno.android.oldwine.widget.OWListView;
import com.galleno.android.oldwine.widget.PublishStatusBar;
import com.galleno.android.oldwine.widget.RequestListenPage;

import java.util.ArrayList;

import lib.android.entity.ViewHolder;
import lib.common.model.json.JSONArray;
import lib.common.model.json.JSONObject;

public class InvitationListActivity extends BaseActivity implements ViewPager.OnPageChangeListener, CustomTabView.OnItemChangeListener
{
	private CustomTabView tab;
	private ViewPager vp;
	/**
	 * Besides onCreate, the fragments' onChange updates this bar by reaching it through their
	 * hosting activity.
	 */
	private PublishStatusBar psb;
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		// The pages take their status in a constructor the FragmentManager cannot call, so they are
		// always built afresh.
		super.onCreate(null);
		setContentView(R.layout.activity_invitation);
		psb = (PublishStatusBar)findViewById(R.id.psb);
		vp = (ViewPager)findViewById(R.id.view_pager);
		tab = (CustomTabView) findViewById(R.id.tab);
		Helper.updatePublishStatusBar("invite/publish", psb);
		ArrayList<Fragment> fragments = new ArrayList<Fragment>(4);
		// i runs 1, 2, 3. Page 0 lists status 1, page 1 lists status 2 and page 2 lists status 3,
		// in the same order as the three tab labels set below.
		for ( int i = 1; i < 4; i++ )
			fragments.add(new InviteListFragment(i));
		vp.setAdapter( new ClassifyPageAdapter(getSupportFragmentManager(), fragments) );
		tab.setLayoutResId(R.layout.item_tab_small);
		String[] tabs = { "约酒中", "即将开始", "活动结束" };
		tab.setTabs(tabs);
		vp.addOnPageChangeListener(this);
		tab.setOnItemChangeListener(this);
	}
	
	/**
	 * One list page. The status given to the constructor is the filter sent with every list
	 * request.
	 */
	public static class InviteListFragment extends Fragment implements PublishEventListener
	{
		private ListPageHandler ph;
		private int status;
		/**
		 * Stays false until this instance first builds its view. Any later onCreateView therefore
		 * loads with the flag false.
		 */
		private boolean hasInit;
		
		InviteListFragment( int status )
		{
			this.status = status;
		}
		
		@Override
		public void onCreate( Bundle savedInstanceState )
		{
			// Registered here and unregistered in onDestroy, so events arrive for the fragment's
			// whole life, not only while its view exists.
			App.getEventBus().register(this);
			super.onCreate(savedInstanceState);
		}

		@Override
		public void onDestroy( )
		{
			App.getEventBus().unregister(this);
			super.onDestroy();
		}

		@Override
		public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
		{
			final View view = inflater.inflate(R.layout.fragment_message_list, container, false);
			OWListView lv = (OWListView)view.findViewById(R.id.listview);
			RequestListenPage lp = (RequestListenPage)view.findViewById(R.id.lp_message_list);
			// A new handler is made for every new view, so ph always drives the current list and
			// page. "i_id" is passed as the handler's key field name.
			ph = new ListPageHandler(lv, lp, "invite/lists", new JSONObject().put("status", status), "i_id")
			{
				@Override
				protected ListPageAdapter getAdapter( )
				{
					return new ListPageAdapter(getActivity(), R.layout.item_invitation)
					{
						@Override
						protected void display( ViewHolder holder, Object itemData, int position )
						{
							ImageView iv_cover		= (ImageView)holder.getView(R.id.item_invitation_cover			);
							TextView tv_title		= (TextView)holder.getView(R.id.item_invitation_title			);
							TextView tv_adress		= (TextView)holder.getView(R.id.item_invitation_address		);
							TextView tv_time		= (TextView)holder.getView(R.id.item_invitation_time			);
							TextView tv_publishtime = (TextView)holder.getView(R.id.item_invitation_publish_time	);
							TextView tv_username	= (TextView)holder.getView(R.id.item_invitation_username		);
							
							final JSONObject item = (JSONObject)itemData;
							OWImages.listUrl(getActivity(), iv_cover, item.getString("cover"), holder, position, false);
							tv_title.setText(item.getString("title"));
							tv_adress.setText("地点：" + item.getString("address"));
							tv_time.setText("时间：" + item.getString("date_time"));
							holder.getTextView(R.id.item_invitation_cost).setText("费用：" + item.getString("cost"));
							Helper.displayInvitationStatus(item.getInt("status"), holder.getTextView(R.id.item_invitation_state));
							tv_publishtime.setText(item.getString("publish_time"));
							tv_username.setText(item.getString("u_nick"));
							// Tapping the nickname opens that user's page. A tap elsewhere on the
							// row goes through onClickItem to the invitation detail instead.
							tv_username.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick( View v )
								{
									Intent intent = new Intent(getActivity(), UserPageActivity.class);
									intent.putExtra("user_id", item.getInt("u_id"));
									startActivity(intent);
								}
							});
						}
					};
				}
				@Override
				protected JSONArray getListFromSuccessData( Object data )
				{
					// The success payload of "invite/lists" is taken to be the list itself; a
					// payload of any other type fails this cast.
					return (JSONArray)data;
				}
				@Override
				protected void onClickItem( JSONObject itemData )
				{
					// Both the invitation id and the publisher id are passed. InviteDetail reads
					// the invitation id back as "detail_id".
					Intent intent = new Intent(getActivity(), InviteDetail.class);
					intent.putExtra("detail_id", itemData.getInt("i_id"));
					intent.putExtra("user_id", itemData.getInt("u_id"));
					startActivity(intent);
				}
			};
			lp.showNext();
			// Passes true only the first time this instance builds its view.
			ph.loadPage(!hasInit);
			hasInit = true;
			return view;
		}
		
		@Override
		public void onChange( Event.PublishEvent e )
		{
			// Only publish events tagged "invite/publish" are handled. The same tag keys the bar
			// update in the activity's onCreate.
			if ( e.getTag().equals("invite/publish") )
			{
				// This cast reaches the activity's private bar, so it works only while the
				// fragment is hosted by an InvitationListActivity.
				Helper.updatePublishStatusBar("invite/publish", ((InvitationListActivity) getActivity()).psb);
				ph.refresh();
			}
		}

		@Override
		public void delete( Event.DeleteEvent d )
		{
			// The refresh runs 1500 ms later, so the screen is checked again then: once it has
			// closed, the fragment has no activity or a finishing one.
			if ( d.getTag().equals("invite") && !getActivity().isFinishing() )
				App.getSuite().getMainHandler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if ( getActivity() != null && !getActivity().isFinishing() )
							ph.refresh();
					}
				}, 1500);
		}
	}
	
	@Override
	public void onPageScrollStateChanged( int arg0 )
	{
	}

	@Override
	public void onPageScrolled( int arg0, float arg1, int arg2 )
	{
	}

	@Override
	public void onPageSelected( int arg0 )
	{
		// Each listener moves the other widget, so the page index and the tab index stay equal.
		tab.setCurrentItem(arg0);
	}

	@Override
	public void onItemChange( int position )
	{
		vp.setCurrentItem(position);
	}
}
