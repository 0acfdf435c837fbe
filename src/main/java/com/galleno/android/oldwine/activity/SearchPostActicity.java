/*
 * Shows post search results for the keyword in the "keyword" extra. sendRequest configures the
 * search box, then builds a ListPageHandler that posts type 2 with the keyword to "common/search"
 * and reads the "posts" array. Each row shows cover, time, author, a title with the keyword
 * coloured, and the content flattened to one line. onContentChange hides the result area while the
 * user types, and onSearch rebuilds the handler for the submitted keyword.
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

public class SearchPostActicity extends BaseActivity implements SearchEditText.Listener {

    private ListPageHandler ph;
    /**
     * Initial keyword; must be non-null since sendRequest calls length() on it.
     */
    private String key;
    private SearchEditText mSearch;
    RequestListenPage page;
    private TextView tvLabel;
    private View viewLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_more);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSearch.saveHistory();
    }

    private void initView() {
        key = getIntent().getStringExtra("keyword");
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        mSearch = (SearchEditText) findViewById(R.id.search);
        // Loads results for the passed keyword as soon as the screen is created.
        sendRequest(key);
    }

    @Override
    public void onSearch(String keyword) {
        sendRequest(keyword);
        // Shown after sendRequest because sendRequest sets the label to GONE first.
        viewLabel.setVisibility(View.VISIBLE);
        tvLabel.setVisibility(View.VISIBLE);
        page.setVisibility(View.VISIBLE);
    }

    private void sendRequest(String keyword) {
        mSearch.setNeed(false);
        mSearch.setSearchKey(keyword);
        mSearch.setListener(this);
        // Places the cursor at the end; "rioja" puts it at index 5.
        mSearch.setCursor(keyword.length());
        // These views are found again on every search; the callbacks that use these fields need
        // sendRequest to have run first.
        viewLabel = findViewById(R.id.view_label);
        viewLabel.setVisibility(View.GONE);
        tvLabel = (TextView) findViewById(R.id.tv_label);

        final OWListView listView = (OWListView) findViewById(R.id.lv);
        page = (RequestListenPage) findViewById(R.id.lp_search_user);
        ph = new ListPageHandler(listView, page, "common/search",
                new JSONObject().put("type", 2).put("key", keyword), "p_id") {
            @Override
            protected void onClickItem(JSONObject itemData) {
                int postId = itemData.getInt("p_id");
                int uid = itemData.getInt("u_id");
                // Opens the post detail with the post id and its author's u_id.
                startActivity(new Intent(SearchPostActicity.this, PostDetail.class).putExtra("detail_id", postId).putExtra("user_id", uid));
            }

            @Override
            protected JSONArray getListFromSuccessData(Object data) {
                // Rows are taken from the "posts" array of the response object.
                return ((JSONObject) data).getJSONArray("posts");
            }

            @Override
            protected ListPageAdapter getAdapter() {
                // An empty result shows the no-records message and hides the label; an adapter is
                // still returned for the empty list.
                if (getData().length() == 0) {
                    page.showNoData("没有搜索到记录");
                    mSearch.setNeed(false);
                    viewLabel.setVisibility(View.GONE);
                    tvLabel.setVisibility(View.GONE);
                    page.setVisibility(View.VISIBLE);
                }
                return new ListPageAdapter(SearchPostActicity.this, R.layout.item_post) {
                    @Override
                    protected void display(ViewHolder holder, Object itemData, final int position) {
                        final JSONObject jData = (JSONObject) itemData;
                        SpannableString ss = new SpannableString(jData.getString("title"));
                        CharSequence title = ss;
                        String stitle = jData.getString("title");
                        // Only the first match is coloured. Title "Tasting notes", keyword
                        // "notes": start 8, end 13; no match leaves start at -1 and skips the
                        // span.
                        int start = stitle.indexOf(keyword);
                        int end = start + keyword.length();
                        if (start >= 0) {
                            ss.setSpan(new ForegroundColorSpan(0xfffe971d), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        // Any bound row makes the label visible again with the posts section text.
                        viewLabel.setVisibility(View.VISIBLE);
                        tvLabel.setVisibility(View.VISIBLE);
                        tvLabel.setText("帖子");
                        page.setVisibility(View.VISIBLE);

                        OWImages.listUrl(SearchPostActicity.this, holder.getImageView(R.id.item_cover), jData.getString("cover"), holder, position, false);
                        holder.getTextView(R.id.item_time).setText(jData.getString("publish_time"));
                        holder.getTextView(R.id.item_username).setText(jData.getString("u_nick"));
                        // Picks the plain string when the keyword is missing, so no empty span is
                        // used.
                        holder.getTextView(R.id.item_title).setText(start < 0 ? stitle : title);
                        // Line breaks are removed so the preview stays on one line: "a\nb" becomes
                        // "ab". A missing "content" key fails here.
                        holder.getTextView(R.id.item_content).setText(jData.getString("content").replace("\n", ""));

                        final TextView tv_Name = holder.getTextView(R.id.item_username);
                        // Replaced on each bind, so a recycled row links to its own author.
                        tv_Name.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(SearchPostActicity.this, UserPageActivity.class);
                                intent.putExtra("user_id", jData.getInt("u_id"));
                                startActivity(intent);
                            }
                        });
                    }
                };
            }
        };
        ph.loadPage(true);
    }

    @Override
    public void onCancel() {
        // Reports RESULT_OK and closes, including when the user cancels.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onContentChange() {
        // Sets the search-needed flag and hides the results while the query is being edited.
        mSearch.setNeed(true);
        viewLabel.setVisibility(View.GONE);
        tvLabel.setVisibility(View.GONE);
        page.setVisibility(View.GONE);
    }
}
