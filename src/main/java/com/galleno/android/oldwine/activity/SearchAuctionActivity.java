/*
 * Shows auction search results for the keyword in the "keyword" intent extra, and searches again
 * whenever the embedded search box submits a new keyword. onCreate calls initView, which hides the
 * soft keyboard and passes the keyword to sendRequest. sendRequest points the search box back at
 * this activity, then builds a ListPageHandler that posts type 4 with the keyword to
 * "common/search", reads rows from the "auction" array and binds them through an anonymous
 * adapter. The section label, its divider and the paging view are toggled together: hidden while
 * the user edits, and shown again once rows bind or a search is submitted.
 */
package com.galleno.android.oldwine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.common.OWImages;
import com.galleno.android.oldwine.model.ListPageHandler;
import com.galleno.android.oldwine.widget.OWListView;
import com.galleno.android.oldwine.widget.RequestListenPage;
import com.galleno.android.oldwine.widget.SearchEditText;

import lib.android.entity.ViewHolder;
import lib.common.model.json.JSONArray;
import lib.common.model.json.JSONObject;

public class SearchAuctionActivity extends BaseActivity implements SearchEditText.Listener {

    /**
     * A fresh handler replaces this on every sendRequest call, so it always belongs to the latest
     * keyword.
     */
    private ListPageHandler ph;
    /**
     * Initial keyword from the intent; it must be non-null because sendRequest reads its length.
     */
    private String key;
    private SearchEditText mSearch;
    private View viewLabel;
    private TextView tvLabel;
    RequestListenPage page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_more);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the search box save its own history as the screen is destroyed.
        mSearch.saveHistory();
    }

    private void initView() {
        key = getIntent().getStringExtra("keyword");
        // Stops the keyboard from opening over the first result list.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        mSearch = (SearchEditText) findViewById(R.id.search);
        sendRequest(key);
    }

    @Override
    public void onSearch(String keyword) {
        sendRequest(keyword);
        // These run after sendRequest because sendRequest hides the label; they show it again for
        // the new search.
        viewLabel.setVisibility(View.VISIBLE);
        tvLabel.setVisibility(View.VISIBLE);
        page.setVisibility(View.VISIBLE);
    }

    private void sendRequest(String keyword) {
        // Cleared before each load; onContentChange sets it back to true as soon as the user
        // edits, and the empty-result branch clears it again.
        mSearch.setNeed(false);
        mSearch.setSearchKey(keyword);
        mSearch.setListener(this);
        // Puts the cursor after the last character, e.g. keyword "port" puts it at index 4.
        mSearch.setCursor(keyword.length());
        // The label views are looked up here rather than in initView, so onSearch and
        // onContentChange can use these fields only after sendRequest has run once.
        viewLabel = findViewById(R.id.view_label);
        viewLabel.setVisibility(View.GONE);
        tvLabel = (TextView) findViewById(R.id.tv_label);

        final OWListView listView = (OWListView) findViewById(R.id.lv);
        page = (RequestListenPage) findViewById(R.id.lp_search_user);
        ph = new ListPageHandler(listView, page, "common/search",
                new JSONObject().put("type", 4).put("key", keyword), "a_id") {
            @Override
            protected void onClickItem(JSONObject itemData) {
                int acutionId = itemData.getInt("a_id");
                // Passes both the auction id and its owner's u_id; a row missing either key fails
                // at getInt.
                startActivity(new Intent(SearchAuctionActivity.this, AuctionDetail.class).putExtra("detail_id", acutionId).putExtra("user_id", itemData.getInt("u_id")));
            }

            @Override
            protected ListPageAdapter getAdapter() {
                // On an empty result this shows the no-records message on the paging view and
                // hides the label, but it still returns an adapter so the list is always bound.
                if (getData().length() == 0) {
                    page.showNoData("没有搜索到记录");
                    mSearch.setNeed(false);
                    viewLabel.setVisibility(View.GONE);
                    tvLabel.setVisibility(View.GONE);
                    page.setVisibility(View.VISIBLE);
                }
                return new ListPageAdapter(SearchAuctionActivity.this, R.layout.item_auction) {
                    @Override
                    protected void display(ViewHolder holder, Object itemData, final int position) {
                        final JSONObject jData = (JSONObject) itemData;
                        SpannableString ss = new SpannableString(jData.getString("title"));
                        CharSequence title = ss;
                        String stitle = jData.getString("title");
                        // keyword is the one this handler was built with. Only the first
                        // occurrence is coloured: title "old port 1985 port" with keyword "port"
                        // gives start 4 and end 8.
                        final int start = stitle.indexOf(keyword);
                        final int end = start + keyword.length();
                        if (start >= 0) {
                            ss.setSpan(new ForegroundColorSpan(0xfffe971d), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        // Each bound row shows the label again, which is how it reappears after an
                        // edit hid it.
                        viewLabel.setVisibility(View.VISIBLE);
                        tvLabel.setVisibility(View.VISIBLE);
                        tvLabel.setText("拍卖");
                        page.setVisibility(View.VISIBLE);

                        OWImages.listUrl(SearchAuctionActivity.this, holder.getImageView(R.id.item_auction_cover),
                                jData.getString("cover"), holder, position, false);
                        // When the keyword is absent (start -1), the plain string is shown and the
                        // unspanned SpannableString goes unused.
                        holder.getTextView(R.id.item_auction_title).setText(start < 0 ? stitle : title);
                        // This text is provisional: tv_money below is the same view, and every
                        // status branch overwrites it.
                        holder.getTextView(R.id.item_auction_money).setText("￥" + jData.getInt("max_price"));
                        holder.getTextView(R.id.item_time).setText(jData.getString("publish_time"));
                        holder.getTextView(R.id.item_auction_username).setText(jData.getString("u_nick"));

                        final TextView tv_text = (TextView) holder.getView(R.id.item_auction_text);
                        final TextView tv_money = (TextView) holder.getView(R.id.item_auction_money);
                        final TextView tv_state = (TextView) holder.getView(R.id.item_auction_state);

                        final TextView tv_Name = holder.getTextView(R.id.item_auction_username);
                        // The listener is reset on every bind, so a recycled holder opens the u_id
                        // of its current row rather than an earlier one.
                        tv_Name.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(SearchAuctionActivity.this, UserPageActivity.class);
                                intent.putExtra("user_id", jData.getInt("u_id"));
                                startActivity(intent);

                            }
                        });


                        final int status = jData.getInt("status");
                        final int max_price = jData.getInt("max_price");
                        // Status 1 is live: a green badge, with the leading price shown only if a
                        // bid exists (max_price > 0). Status 2 is sold at max_price. Every other
                        // value takes the gray failed branch; e.g. status 3 with max_price 0 shows
                        // the no-bid text and clears the price.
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
                            tv_state.setText("拍卖成功");
                            tv_state.setBackgroundResource(R.drawable.bg_status_orange);
                            tv_text.setText("成交价:");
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
                    }
                };
            }

            @Override
            protected JSONArray getListFromSuccessData(Object data) {
                // The success payload must be a JSONObject that holds an "auction" array, or the
                // cast fails.
                return ((JSONObject) data).getJSONArray("auction");
            }
        };
        // Starts loading for this keyword right after the handler is built.
        ph.loadPage(true);
    }

    @Override
    public void onCancel() {
        // Returns RESULT_OK to the caller even though the user cancelled, then closes.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onContentChange() {
        // Runs as the search box text changes: it marks that a new search is needed and hides the
        // old results and label until one is submitted.
        mSearch.setNeed(true);
        viewLabel.setVisibility(View.GONE);
        tvLabel.setVisibility(View.GONE);
        page.setVisibility(View.GONE);
    }
}
