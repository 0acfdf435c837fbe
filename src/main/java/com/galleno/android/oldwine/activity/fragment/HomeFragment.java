/*
 * Drives the home screen: a list whose header holds a rotating ad banner and hot/new tabs, plus
 * shortcut buttons that open other screens. loadPage first fills the ads and both lists from the
 * local cache, then appends three requests (ads, hot list, new list) to one text request whose
 * shared listener refreshes the load-more state and the adapter on the main thread. Hot and new
 * data live in separate arrays, each with its own has-more flag and parameter object, and showHot
 * picks which one the adapter, item clicks and load-more use. Paging continues the new list from
 * the last item's t_id and the hot list by page number. A delete event for a post triggers a
 * delayed reload of both lists.
 */
package com.galleno.android.oldwine.activity.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.activity.AuctionDetail;
import com.galleno.android.oldwine.activity.AuctionListActivity;
import com.galleno.android.oldwine.activity.ClassifyActivity;
import com.galleno.android.oldwine.activity.FriendsActivity;
import com.galleno.android.oldwine.activity.InvitationListActivity;
import com.galleno.android.oldwine.activity.InviteDetail;
import com.galleno.android.oldwine.activity.PostDetail;
import com.galleno.android.oldwine.activity.SearchActivity;
import com.galleno.android.oldwine.activity.UserPageActivity;
import com.galleno.android.oldwine.common.Helper;
import com.galleno.android.oldwine.common.OWImages;
import com.galleno.android.oldwine.entity.Event;
import com.galleno.android.oldwine.interfaces.PublishEventListener;
import com.galleno.android.oldwine.model.OldWineRequestDataHook;
import com.galleno.android.oldwine.widget.OWListView;
import com.galleno.android.oldwine.widget.RequestListenPage;

import lib.android.entity.CommonAdapter;
import lib.android.entity.ViewHolder;
import lib.android.view.xlistview.XListView;
import lib.android.widget.AdRotator;
import lib.common.model.communication.IntegratedCommunicationClient;
import lib.common.model.communication.entity.SuperposedRequestListener;
import lib.common.model.communication.interfaces.CacheDataHook;
import lib.common.model.json.JSONArray;
import lib.common.model.json.JSONObject;

/**
 * Acts as its own click, touch, pull-refresh and item-click listener, and receives publish/delete
 * events once registered on the app event bus in onCreateView.
 */
public class HomeFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, PublishEventListener,
        XListView.IXListViewListener, AdapterView.OnItemClickListener {
    /**
     * Row view types; 1 to 3 equal the "type" field of list items, which getItemViewType returns
     * directly, so the three sets of values must stay the same. Type 0 is the single placeholder
     * row shown when the chosen list is empty.
     */
    private static final int VIEW_TYPE_WITHOUT_DATA = 0;
    private static final int VIEW_TYPE_POST = 1;
    private static final int VIEW_TYPE_INVITE = 2;
    private static final int VIEW_TYPE_AUCTION = 3;

    private ViewSwitcher adSwitcher;
    private ViewGroup indicator;
    private AdRotator ad;
    private OWListView listView;
    private View dataStateView;
    private RequestListenPage page;
    private BaseAdapter adapter;
    private View header;
    private TextView tvHot, tvNew;

    /**
     * Accumulated rows of the hot and new lists; load-more appends to them in place, and a full
     * reload replaces them.
     */
    private JSONArray hotData, newData;
    /**
     * True when the last page received held exactly 20 rows, taken as a sign that another page may
     * exist; these flags turn the list's pull-to-load on or off.
     */
    private boolean hasMoreHot, hasMoreNew;

    /**
     * Request parameters, reused and changed in place: hotParam gains "page" and newParam gains
     * "max_id" while paging, and both are also used to build cache keys.
     */
    private JSONObject adParam, hotParam, newParam;

    /**
     * Starts false, so the new list is shown until the hot tab is tapped.
     */
    private boolean showHot;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Paired with the unregister in onDestroy.
        App.getEventBus().register(this);
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        listView = (OWListView) view.findViewById(R.id.lv_home);
        header = LayoutInflater.from(getActivity()).inflate(R.layout.header_home, listView, false);
        ad = (AdRotator) header.findViewById(R.id.ad);
        ad.setFlipInterval(5000);
        ad.setFlipVelocity(0);
        adSwitcher = (ViewSwitcher) header.findViewById(R.id.vs_ad);
        indicator = (ViewGroup) header.findViewById(R.id.layout_indicator);
        tvHot = (TextView) header.findViewById(R.id.home_hot);
        tvHot.setOnClickListener(this);
        tvNew = (TextView) header.findViewById(R.id.home_new);
        tvNew.setOnClickListener(this);
        // Added as not selectable, so item clicks report positions offset by the header count,
        // which onItemClick subtracts.
        listView.addHeaderView(header, null, false);
        listView.setOnTouchListener(this);
        listView.setXListViewListener(this);
        listView.setOnItemClickListener(this);
        // Type 2 asks common/all_lists for the hot list and type 1 for the new list; the ad
        // request uses position id 1.
        adParam = new JSONObject().put("pos_id", 1);
        hotParam = new JSONObject().put("type", 2);
        newParam = new JSONObject().put("type", 1);
        // Inflated once and handed out by the adapter for every placeholder row, so the
        // RequestListenPage inside keeps its loading or error state across re-binds.
        dataStateView = getActivity().getLayoutInflater().inflate(R.layout.item_home_data_state, listView, false);
        page = (RequestListenPage) dataStateView.findViewById(R.id.page);
        // Retry on the placeholder page repeats the whole load, ads included.
        page.setOnClickRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPage();
            }
        });
        // Created before loadPage, whose last step installs it and whose callbacks notify it.
        adapter = new HomeAdapter();
        loadPage();
        view.findViewById(R.id.home_classfity).setOnClickListener(this);
        view.findViewById(R.id.home_friends).setOnClickListener(this);
        view.findViewById(R.id.home_auction).setOnClickListener(this);
        view.findViewById(R.id.home_invitation).setOnClickListener(this);
        view.findViewById(R.id.home_search).setOnClickListener(this);
        return view;
    }

    @Override
    public void onDestroy() {
        App.getEventBus().unregister(this);
        super.onDestroy();
    }

    private void loadPage() {
        // All three requests go into this one builder and are sent together by the single send
        // call below.
        IntegratedCommunicationClient.TextRequest builder = App.getSuite().getIcc().new TextRequest();
        // Shared listener for the whole batch; where it reports progress is chosen by the hot-list
        // cache lookup through setBackedListener.
        final SuperposedRequestListener visualizer = new SuperposedRequestListener() {
            @Override
            public void onFinish(Object data) {
                // Posted to the main handler so the list view and adapter are touched on the UI
                // thread, after the request hooks have stored the new data.
                App.getSuite().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLoadMoreState();
                        adapter.notifyDataSetChanged();
                    }
                });
                super.onFinish(data);
            }
        };
        // Cached ads show straight away; with none cached the banner switches to its placeholder
        // child until the network answer arrives.
        App.getDao().getCacheDataManager().getData(Helper.getCacheDataKey("common/ads", adParam), new CacheDataHook() {
            @Override
            public void onNoData() {
                switchAd(false);
            }

            @Override
            public void onDataLoaded(boolean inMemory, Object data) {
                updateAd((JSONArray) data);
            }

            @Override
            public Object deserializeData(String localCachedData) {
                return new JSONArray(localCachedData);
            }
        });
        // A successful ad response replaces the banner and becomes the new cache entry under the
        // same key.
        builder.append("common/ads", adParam, new OldWineRequestDataHook() {
            @Override
            protected void onBusinessSuccess(Object data) {
                updateAd((JSONArray) data);
                App.getDao().getCacheDataManager()
                        .saveCache(Helper.getCacheDataKey("common/ads", adParam), data);
            }
        });
        // The hot-list cache result decides how loading is shown: no cache sends progress to the
        // placeholder page, while cached rows send it to the list's pull-refresh header.
        App.getDao().getCacheDataManager()
                .getData(Helper.getCacheDataKey("common/all_lists", hotParam), new CacheDataHook() {
                    @Override
                    public void onNoData() {
                        // With nothing cached the hot list starts empty, so the adapter shows the
                        // placeholder row that this page lives in.
                        visualizer.setBackedListener(page);
                        hotData = new JSONArray();
                        hasMoreHot = false;
                    }

                    @Override
                    public void onDataLoaded(boolean inMemory, Object data) {
                        hotData = (JSONArray) data;
                        hasMoreHot = hotData.length() == 20;
                        // Cached rows are already visible, so the pull-refresh header shows the
                        // reload instead of the full-page state.
                        visualizer.setBackedListener(listView);
                        listView.startPullRefresh();
                    }

                    @Override
                    public Object deserializeData(String localCachedData) {
                        return new JSONArray(localCachedData);
                    }
                });
        // Each list request is appended right after its cache lookup; the append methods reset the
        // paging parameters first.
        appendHotDateRequest(builder);
        App.getDao().getCacheDataManager()
                .getData(Helper.getCacheDataKey("common/all_lists", newParam), new CacheDataHook() {
                    @Override
                    public void onNoData() {
                        newData = new JSONArray();
                        hasMoreNew = false;
                    }

                    @Override
                    public void onDataLoaded(boolean inMemory, Object data) {
                        newData = (JSONArray) data;
                        hasMoreNew = newData.length() == 20;
                    }

                    @Override
                    public Object deserializeData(String localCachedData) {
                        return new JSONArray(localCachedData);
                    }
                });
        // The new-list cache lookup sets only data and flag, never the visualizer, so the hot-list
        // lookup alone picks the progress view.
        appendNewDataRequest(builder);
        // Sent with the visualizer as listener; each appended hook stores its own data, and the
        // visualizer's onFinish then refreshes the list.
        builder.send(false, visualizer);
        // Sets pull-to-load from whatever data the cache lookups have stored so far; the network
        // result updates it again in onFinish.
        refreshLoadMoreState();
        listView.setAdapter(adapter);
    }

    /**
     * Appends a first-page hot-list request to the given builder and records the result as the
     * whole hot list.
     */
    private void appendHotDateRequest(IntegratedCommunicationClient.TextRequest builder) {
        // Clears any max_id left in the shared parameters so the request asks for the start of the
        // list.
        hotParam.remove("max_id");
        // a fresh request always starts from the first page
        hotParam.remove("page");
        builder.append("common/all_lists", hotParam, new OldWineRequestDataHook() {
            @Override
            protected void onBusinessSuccess(Object data) {
                // Replaces rather than appends, dropping earlier pages; 20 rows back turns
                // load-more on, 19 turns it off.
                hotData = (JSONArray) data;
                hasMoreHot = hotData.length() == 20;
                App.getDao().getCacheDataManager()
                        .saveCache(Helper.getCacheDataKey("common/all_lists", hotParam), data);
            }
        });
    }

    /**
     * Appends a fresh new-list request; removing max_id drops any load-more cursor so the answer
     * starts from the newest rows.
     */
    private void appendNewDataRequest(IntegratedCommunicationClient.TextRequest builder) {
        newParam.remove("max_id");
        builder.append("common/all_lists", newParam, new OldWineRequestDataHook() {

            @Override
            protected void onBusinessSuccess(Object data) {
                // Replaces the whole new list and caches it under a key built from the endpoint
                // and the current newParam.
                newData = (JSONArray) data;
                hasMoreNew = newData.length() == 20;
                App.getDao().getCacheDataManager()
                        .saveCache(Helper.getCacheDataKey("common/all_lists", newParam), data);
            }
        });
    }

    /**
     * Builds one full-size ImageView frame per ad entry, loads each "pic" URL into it, and starts
     * the rotator; an empty array shows the placeholder instead.
     */
    private void updateAd(JSONArray adData) {
        // Hooks can fire after the screen is gone, and creating views or loaders needs a live
        // activity.
        if (getActivity() == null || getActivity().isFinishing())
            return;
        if (adData.length() > 0) {
            // Sets up the page indicator dots with the normal and focused drawables before frames
            // are added.
            ad.init(indicator, R.drawable.ic_page_indicator, R.drawable.ic_page_indicator_focused);
            for (int i = 0; i < adData.length(); i++) {
                final ImageView iv = new ImageView(getActivity());
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                iv.setLayoutParams(params);
                iv.setScaleType(ImageView.ScaleType.FIT_XY);
                ad.addFrame(iv);
                // Each loader binds to its own final ImageView, so results land in the right frame
                // whatever order they finish in.
                App.getSuite().new BitmapLoader(getActivity(), adData.getJSONObject(i).getString("pic")) {
                    @Override
                    protected void onStartLoading(Bitmap cachedValue) {
                        // A cached bitmap shows at once; otherwise the default banner fills the
                        // frame until show or onError runs.
                        if (cachedValue != null)
                            iv.setImageBitmap(cachedValue);
                        else
                            iv.setImageResource(R.drawable.banner_dafult);
                    }

                    @Override
                    protected void show(Bitmap bmp) {
                        iv.setImageBitmap(bmp);
                    }

                    @Override
                    protected void onError() {
                        iv.setImageResource(R.drawable.banner_dafult);
                    }
                }.limitWidth(1125).limitHeight(510).load();
            }
            // Flipping starts only after all frames are added, and the banner becomes visible only
            // when there is at least one ad.
            ad.startFlipping();
            switchAd(true);
        } else
            switchAd(false);
    }

    /**
     * Child 0 of the switcher is the placeholder and child 1 the rotator. ViewSwitcher wraps
     * around, so each branch checks the current child first; an unguarded showNext while on child
     * 1 would go back to the placeholder.
     */
    private void switchAd(boolean show) {
        if (show) {
            if (adSwitcher.getDisplayedChild() == 0)
                adSwitcher.showNext();
        } else {
            if (adSwitcher.getDisplayedChild() == 1)
                adSwitcher.showPrevious();
        }
    }

    /**
     * Shortcut buttons open their screens; the friends screen opens only when Helper.loginCheck
     * passes. The two tabs only change showHot and re-render, with no network request.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.home_search:
                startActivity(new Intent().setClass(getActivity(), SearchActivity.class));
                break;
            case R.id.home_classfity:
                startActivity(new Intent().setClass(getActivity(), ClassifyActivity.class));
                break;
            case R.id.home_friends:
                if (Helper.loginCheck(getActivity()))
                    startActivity(new Intent().setClass(getActivity(), FriendsActivity.class));
                break;
            case R.id.home_auction:
                startActivity(new Intent().setClass(getActivity(), AuctionListActivity.class));
                break;
            case R.id.home_invitation:
                startActivity(new Intent().setClass(getActivity(), InvitationListActivity.class));
                break;
            case R.id.home_new:
                showHot = false;
                switchListType();
                break;
            case R.id.home_hot:
                showHot = true;
                switchListType();
                break;
            default:
                break;
        }
    }

    /**
     * Repaints both tabs so the selected one gets the accent color for text and underline and the
     * other goes gray with no underline, then recomputes load-more for the newly selected list and
     * redraws rows from its array.
     */
    private void switchListType() {
        tvHot.setTextColor(showHot ? 0xffc51313 : 0xff666666);
        tvNew.setTextColor(!showHot ? 0xffc51313 : 0xff666666);
        header.findViewById(R.id.home_hot_v).setBackgroundColor(showHot ? 0xffc51313 : Color.TRANSPARENT);
        header.findViewById(R.id.home_new_v).setBackgroundColor(!showHot ? 0xffc51313 : Color.TRANSPARENT);
        refreshLoadMoreState();
        adapter.notifyDataSetChanged();
    }

    /**
     * Only the displayed list's flag counts, so switching tabs can turn pull-to-load on or off.
     */
    private void refreshLoadMoreState() {
        listView.setPullLoadEnable(showHot ? hasMoreHot : hasMoreNew);
    }

    /**
     * Touches on the list are also fed to the ad rotator, and the result of performClick is
     * returned as whether the event was consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ad.onTouchEvent(event);
        return v.performClick();
    }

    @Override
    public void onChange(Event.PublishEvent e) {
    }

    /**
     * Only deletions tagged "post" cause a reload; other tags are ignored.
     */
    @Override
    public void delete(Event.DeleteEvent d) {
        if (d.getTag().equals("post")) {
            if (getActivity().isFinishing())
                return;
            // Waits 1500 ms before reloading both lists, with the list view itself as the request
            // listener, so the ads and the cache lookups in loadPage are skipped.
            App.getSuite().getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.startPullRefresh();
                    IntegratedCommunicationClient.TextRequest builder = App.getSuite().getIcc().new TextRequest();
                    appendHotDateRequest(builder);
                    appendNewDataRequest(builder);
                    builder.send(false, listView);
                }
            }, 1500);
        }
    }

    /**
     * Only user pulls rerun loadPage; refresh callbacks with fromUser false do nothing here.
     */
    @Override
    public void onRefresh(boolean fromUser) {
        if (fromUser)
            loadPage();
    }

    /**
     * Fetches the next page of the displayed list, appends it to the stored array, and caches the
     * whole accumulated array.
     */
    @Override
    public void onLoadMore(boolean fromUser) {
        if (!showHot) {
            // The new list pages by cursor: max_id is the t_id of the last row held, so the server
            // continues after it.
            newParam.put("max_id", newData.getJSONObject(newData.length() - 1).get("t_id"));
            App.getSuite().getIcc().new TextRequest().append("common/all_lists", newParam, new OldWineRequestDataHook() {
                protected void onBusinessSuccess(Object data) {
                    JSONArray moreData = (JSONArray) data;
                    hasMoreNew = moreData.length() == 20;
                    refreshLoadMoreState();
                    for (int i = 0; i < moreData.length(); i++)
                        newData.put(moreData.get(i));
                    App.getDao().getCacheDataManager()
                            .saveCache(Helper.getCacheDataKey("common/all_lists", newParam), newData);
                }
            }).send(false, listView);
        } else {
            // The hot list pages by number from the rows held: 40 rows gives 40 / 20 + 1 = page 3,
            // and 45 rows also gives page 3, because integer division drops the remainder.
            hotParam.put("page", hotData.length() / 20 + 1);
            App.getSuite().getIcc().new TextRequest().append("common/all_lists", hotParam, new OldWineRequestDataHook() {
                protected void onBusinessSuccess(Object data) {
                    JSONArray moreData = (JSONArray) data;
                    // A short page turns load-more off at once, before its rows are appended.
                    hasMoreHot = moreData.length() == 20;
                    refreshLoadMoreState();
                    for (int i = 0; i < moreData.length(); i++)
                        hotData.put(moreData.get(i));
                    App.getDao().getCacheDataManager()
                            .saveCache(Helper.getCacheDataKey("common/all_lists", hotParam), hotData);
                }
            }).send(false, listView);
        }

    }

    /**
     * Maps the clicked position back to a row of the displayed list and opens the detail screen
     * for that item's type, passing the detail id and the owner's u_id.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int i = position - listView.getHeaderViewsCount();
        // A negative index means the header row was clicked.
        if (i < 0)
            return;
        // The view-type check excludes the placeholder row, which exists only when the list is
        // empty.
        if (i < getDataList().length() && adapter.getItemViewType(i) > VIEW_TYPE_WITHOUT_DATA) {
            JSONObject jo = getDataList().getJSONObject(i);
            int uid = jo.getInt("u_id");
            // Types 1, 2 and 3 read their id from p_id, i_id and a_id respectively; any other type
            // opens nothing.
            switch (jo.getInt("type")) {
                case 1:
                    int postId = jo.getInt("p_id");
                    startActivity(new Intent(getActivity(), PostDetail.class).putExtra("detail_id", postId).putExtra("user_id", uid));
                    break;
                case 2:
                    int inviteId = jo.getInt("i_id");
                    startActivity(new Intent(getActivity(), InviteDetail.class).putExtra("detail_id", inviteId).putExtra("user_id", uid));
                    break;
                case 3:
                    int auctionId = jo.getInt("a_id");
                    startActivity(new Intent(getActivity(), AuctionDetail.class).putExtra("detail_id", auctionId).putExtra("user_id", uid));
                    break;
            }
        }
    }

    /**
     * Single point that selects the displayed list; the adapter, item clicks and onItemClick's
     * bounds check all go through it.
     */
    private JSONArray getDataList() {
        return showHot ? hotData : newData;
    }

    /**
     * Renders the displayed list, or one placeholder row when it is empty, using four view types.
     */
    private class HomeAdapter extends CommonAdapter {

        public HomeAdapter() {
            super(getActivity());
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself; rows read their data through getDataList, not through
            // getItem.
            return position;
        }

        @Override
        public int getCount() {
            // An empty list still reports one row so the placeholder with its loading or retry
            // page can appear.
            return getDataList().length() > 0 ? getDataList().length() : 1;
        }

        /**
         * Type 0 always returns the one shared placeholder view; every other type returns null,
         * and its layout is named by getItemViewId.
         */
        protected View getItemView(int viewType) {
            return viewType == VIEW_TYPE_WITHOUT_DATA ? dataStateView : null;
        }

        protected int getItemViewId(int viewType) {
            int id;
            switch (viewType) {
                case VIEW_TYPE_POST:
                    id = R.layout.item_post;
                    break;
                case VIEW_TYPE_INVITE:
                    id = R.layout.item_invitation;
                    break;
                case VIEW_TYPE_AUCTION:
                    id = R.layout.item_auction;
                    break;
                default:
                    id = R.layout.item_home_data_state;
            }
            return id;
        }

        @Override
        public int getViewTypeCount() {
            // Matches the four view type constants 0 to 3.
            return 4;
        }

        @Override
        public int getItemViewType(int position) {
            // When the list is empty, only position 0 exists and it gets the placeholder type;
            // otherwise the item's own "type" field is the view type.
            return getDataList().length() == 0 ? VIEW_TYPE_WITHOUT_DATA : getDataList().getJSONObject(position).getInt("type");
        }

        protected void display(ViewHolder holder, final int position) {
            int viewType = holder.getViewType();
            // The empty row keeps the state its page reached; re-binding it must not flip it back.
            if (viewType != VIEW_TYPE_WITHOUT_DATA) {
                // Taken as final so the username click listeners below open the user of this exact
                // row.
                final JSONObject item = getDataList().getJSONObject(position);
                switch (viewType) {
                    case VIEW_TYPE_POST: // post
                        // Post rows load a cover only when the item has one.
                        if (item.has("cover")) {
                            OWImages.listUrl(
                                    getActivity(),
                                    holder.getImageView(R.id.item_cover),
                                    item.getString("cover"),
                                    holder,
                                    position,
                                    false);
                        }
                        holder.getTextView(R.id.item_time).setText(item.getString("publish_time"));
                        holder.getTextView(R.id.item_username).setText(item.getString("u_nick"));
                        holder.getTextView(R.id.item_title).setText(item.getString("title"));
                        // Line breaks are removed so the content preview stays on one run of text.
                        holder.getTextView(R.id.item_content).setText(item.getString("content").replace("\n", ""));

                        // Recycled rows keep old listeners, so the listener is set again on every
                        // bind for the current item.
                        holder.getTextView(R.id.item_username).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(getActivity(), UserPageActivity.class).putExtra("user_id", item.getInt("u_id")));

                            }
                        });
                        break;
                    case VIEW_TYPE_INVITE: //Invite
                        ImageView iv_invite_cover = (ImageView) holder.getView(R.id.item_invitation_cover);
                        TextView tv_invite_title = (TextView) holder.getView(R.id.item_invitation_title);
                        TextView tv_adress = (TextView) holder.getView(R.id.item_invitation_address);
                        TextView tv_invite_time = (TextView) holder.getView(R.id.item_invitation_time);
                        TextView tv_publishtime = (TextView) holder.getView(R.id.item_invitation_publish_time);
                        TextView tv_username = (TextView) holder.getView(R.id.item_invitation_username);

                        OWImages.listUrl(getActivity(), iv_invite_cover,
                                item.getString("cover"), holder, position, false);
                        tv_invite_title.setText(item.getString("title"));
                        // Address, time and cost are shown with fixed Chinese label prefixes
                        // before the value.
                        tv_adress.setText("地点：" + item.getString("address"));
                        tv_invite_time.setText("时间：" + item.getString("date_time"));
                        holder.getTextView(R.id.item_invitation_cost).setText("费用：" + item.getString("cost"));
                        // Status text and look are left to Helper.displayInvitationStatus, given
                        // the status code and the target view.
                        Helper.displayInvitationStatus(item.getInt("status"), holder.getTextView(R.id.item_invitation_state));

                        tv_publishtime.setText((item.getString("publish_time")));
                        tv_username.setText(item.getString("u_nick"));

                        tv_username.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), UserPageActivity.class);
                                intent.putExtra("user_id", item.getInt("u_id"));
                                startActivity(intent);

                            }
                        });
                        break;
                    case VIEW_TYPE_AUCTION: // Auction

                        ImageView iv_cover = (ImageView) holder.getView(R.id.item_auction_cover);
                        TextView tv_title = (TextView) holder.getView(R.id.item_auction_title);
                        TextView tv_time = (TextView) holder.getView(R.id.item_time);
                        TextView tv_name = (TextView) holder.getView(R.id.item_auction_username);

                        OWImages.listUrl(getActivity(), iv_cover,
                                item.getString("cover"), holder, position, false);
                        tv_title.setText(item.getString("title"));
                        TextView tv_text = (TextView) holder.getView(R.id.item_auction_text);
                        TextView tv_money = (TextView) holder.getView(R.id.item_auction_money);

                        TextView tv_state = (TextView) holder.getView(R.id.item_auction_state);

                        // Status 1 is a running auction, 2 a finished sale, and anything else a
                        // failed one; max_price above 0 decides whether a price is shown. For
                        // example, status 1 with max_price 0 shows the no-bid text and an empty
                        // amount, while status 3 with max_price 150 shows the last-bid label and
                        // 150 after the currency sign.
                        int status = item.getInt("status");
                        int max_price = item.getInt("max_price");

                        if (status == 1) {
                            tv_state.setText("拍卖中");
                            tv_state.setBackgroundResource(R.drawable.bg_status_green);
                            if (max_price > 0) {
                                tv_text.setText("领先价：");
                                tv_money.setText("￥" + max_price);
                            } else {
                                tv_text.setText("暂无出价");
                                tv_money.setText("");
                            }
                        } else if (status == 2) {
                            // A finished sale always shows the price, even when max_price is 0.
                            tv_state.setText("拍卖成功");
                            tv_state.setBackgroundResource(R.drawable.bg_status_orange);
                            tv_text.setText("成交价：");
                            tv_money.setText("￥" + max_price);
                        } else {
                            tv_state.setText("拍卖失败");
                            tv_state.setBackgroundResource(R.drawable.bg_status_gray);
                            if (max_price > 0) {
                                tv_text.setText("最后出价：");
                                tv_money.setText("￥" + max_price);
                            } else {
                                tv_text.setText("无人出价");
                                tv_money.setText("");
                            }
                        }
                        tv_time.setText(item.getString("publish_time"));
                        tv_name.setText(item.getString("u_nick"));
                        // Like the other row types, the username opens the poster's user page with
                        // the row's u_id.
                        tv_name.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), UserPageActivity.class);
                                intent.putExtra("user_id", item.getInt("u_id"));
                                startActivity(intent);

                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
