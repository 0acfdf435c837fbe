/*
 * Lists auctions by status on three pager pages, each an AuctionListFragment that loads
 * "auction/lists" with its own status through a ListPageHandler. The tab strip and the pager are
 * kept in step by the two listener callbacks at the end of the class: a swipe selects the tab, a
 * tab choice moves the pager. Each fragment is registered on the app event bus for its whole life.
 * A publish event tagged "Auction/publish" updates the host's status bar and reloads the list, and
 * a deleted auction reloads it after a delay. The fragments reach psb through their host activity,
 * so they assume AuctionListActivity hosts them.
 */
package com.galleno.android.oldwine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * Hosts the auction lists of statuses 1, 2 and 3 in a ViewPager, with a CustomTabView kept in step
 * by position, and the pending auction uploads in the status bar.
 */
public class AuctionListActivity extends BaseActivity implements ViewPager.OnPageChangeListener, CustomTabView.OnItemChangeListener
{
	/**
	 * Tab positions match pager positions one to one, so a position can be passed straight between
	 * them.
	 */
	private CustomTabView tab;
	private ViewPager vp;
	/**
	 * Status bar of pending auction uploads. It is updated here at start and again by every
	 * fragment on a publish event.
	 */
	private PublishStatusBar psb;
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		// The pages take their status in a constructor the FragmentManager cannot call, so they are
		// always built afresh.
		super.onCreate(null);
		setContentView(R.layout.activity_auction_list);
		psb = (PublishStatusBar)findViewById(R.id.psb);
		vp = (ViewPager)findViewById(R.id.view_pager);
		tab = (CustomTabView) findViewById(R.id.tab);
		// The tag must match the one the fragments compare in onChange.
		Helper.updatePublishStatusBar("Auction/publish", psb);
		ArrayList<Fragment> fragments = new ArrayList<Fragment>(3);
		// Page index i shows status i + 1, in the order of the labels below.
		for ( int i = 1; i < 4; i++ )
			fragments.add(new AuctionListFragment(i));
		// ClassifyPageAdapter hands back these same instances, so each page keeps the status given
		// to it here.
		vp.setAdapter( new ClassifyPageAdapter(getSupportFragmentManager(), fragments) );
		tab.setLayoutResId(R.layout.item_tab_small);
		String[] tabs = { "拍卖中", "拍卖成功", "拍卖失败" };
		tab.setTabs(tabs);
		vp.addOnPageChangeListener(this);
		tab.setOnItemChangeListener(this);
	}
	
	/**
	 * Listens on the app event bus from onCreate to onDestroy.
	 */
	public static class AuctionListFragment extends Fragment implements PublishEventListener
	{
		private ListPageHandler ph;
		private int status;
		private boolean hasInit;
		
		/**
		 * The status is sent as the "status" field of every list request of this page.
		 */
		AuctionListFragment( int status )
		{
			this.status = status;
		}
		
		@Override
		public void onCreate( Bundle savedInstanceState )
		{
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
			// A new handler is built on every view creation. onChange and delete use whichever
			// handler the last view created.
			ph = new ListPageHandler(lv, lp, "auction/lists", new JSONObject().put("status", status), "a_id")
			{
				@Override
				protected ListPageAdapter getAdapter( )
				{
					return new ListPageAdapter(getActivity(), R.layout.item_auction)
					{
						@Override
						protected void display( ViewHolder holder, Object itemData, int position )
						{
							TextView tv_text = holder.getTextView(R.id.item_auction_text);
							TextView tv_money = holder.getTextView(R.id.item_auction_money);
							TextView tv_state = holder.getTextView(R.id.item_auction_state);
							TextView tv_name = holder.getTextView(R.id.item_auction_username);
							// Each list item is the JSON object the server returned for one
							// auction.
							final JSONObject item = (JSONObject)itemData;
							OWImages.listUrl(getActivity(), holder.getImageView(R.id.item_auction_cover), item.getString("cover"), holder, position, false);
							holder.getTextView(R.id.item_auction_title).setText(item.getString("title"));
							// This local status is the auction's own status, read from the item;
							// it hides the page's status field.
							int status = item.getInt("status");
							int max_price = item.getInt("max_price");
							// As on the home list: 1 running (green), 2 sold (orange), else failed
							// (gray); no bid when max_price is 0 or less.
							if ( status == 1 )
							{
								tv_state.setText("拍卖中");
								tv_state.setBackgroundResource(R.drawable.bg_status_green);
								tv_text.setText(max_price > 0 ? "领先价：" : "暂无出价");
							}
							else if ( status == 2 )
							{
								tv_state.setText("拍卖成功");
								tv_state.setBackgroundResource(R.drawable.bg_status_orange);
								tv_text.setText("成交价：");
							}
							else
							{
								tv_state.setText("拍卖失败");
								tv_state.setBackgroundResource(R.drawable.bg_status_gray);
								tv_text.setText(max_price > 0 ? "最后出价：" : "无人出价");
							}
							// A sold auction always shows a price, even ￥0. A running auction with
							// max_price 0 shows none, and a failed one with max_price 500 shows
							// ￥500.
							tv_money.setText(max_price > 0 || status == 2 ? "￥" + max_price : "");
							holder.getTextView(R.id.item_time).setText(item.getString("publish_time"));
							tv_name.setText(item.getString("u_nick"));
							// The listener keeps the final item, so a tap on a recycled row opens
							// the user of the row as it was last bound.
							tv_name.setOnClickListener(new View.OnClickListener()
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
					// The success data of this request is the item array itself.
					return (JSONArray)data;
				}
				@Override
				protected void onClickItem( JSONObject itemData )
				{
					// The detail screen gets both the auction id and its owner's id.
					Intent intent = new Intent(getActivity(), AuctionDetail.class);
					intent.putExtra("detail_id", itemData.getInt("a_id"));
					intent.putExtra("user_id", itemData.getInt("u_id"));
					startActivity(intent);
				}
			};
			// The first view creation loads afresh; later recreations by the pager reuse the data.
			lp.showNext();
			ph.loadPage(!hasInit);
			// Set only after loadPage, so the first call passes true and every later one false.
			hasInit = true;
			return view;
		}
		
		@Override
		public void onChange( Event.PublishEvent e )
		{
			// Events with other tags belong to other lists and are ignored.
			if ( e.getTag().equals("Auction/publish") )
			{
				Helper.updatePublishStatusBar("Auction/publish", ((AuctionListActivity) getActivity()).psb);
				ph.refresh();
			}
		}

		@Override
		public void delete( Event.DeleteEvent d )
		{
			// Refreshes 1500 ms after an auction was deleted.
			if ( d.getTag().equals("auction") && !getActivity().isFinishing() )
				App.getSuite().getMainHandler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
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
		// A swipe or a programmatic page change moves the tab highlight.
		tab.setCurrentItem(arg0);
	}

	@Override
	public void onItemChange( int position )
	{
		// A tab choice moves the pager to the same position.
		vp.setCurrentItem(position);
	}
}
