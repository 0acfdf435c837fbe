/*
 * Shows user search results and rebuilds them when the search box submits. sendRequest posts type
 * 1 with the keyword to "common/search", reads the "user" array, and binds rows through a
 * CommonAdapter that has two row layouts. Rows with a non-empty description use the layout that
 * shows it; the rest use the plain one. The nickname has the keyword coloured, and the VIP icon
 * and avatar come from Helper and OWImages.
 */
package com.galleno.android.oldwine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.common.Helper;
import com.galleno.android.oldwine.common.OWImages;
import com.galleno.android.oldwine.model.ListPageHandler;
import com.galleno.android.oldwine.widget.OWListView;
import com.galleno.android.oldwine.widget.RequestListenPage;
import com.galleno.android.oldwine.widget.SearchEditText;

import lib.android.entity.CommonAdapter;
import lib.android.entity.ViewHolder;
import lib.common.model.json.JSONArray;
import lib.common.model.json.JSONObject;

public class SearchUserActivity extends BaseActivity implements SearchEditText.Listener {

    /**
     * The two view-type values must stay within 0 and getViewTypeCount() - 1, which is 2 here.
     */
    private static final int VIEW_TYPE_WITH_DESC = 1;
    private static final int VIEW_TYPE_WITHOUT_DESC = 0;
    private ListPageHandler ph;
    /**
     * Initial keyword from the intent; sendRequest reads its length, so it must be present.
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

    private void initView() {
        key = getIntent().getStringExtra("keyword");
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        mSearch = (SearchEditText)findViewById(R.id.search);
        // The first search starts immediately with the passed keyword.
        sendRequest(key);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSearch.saveHistory();
    }

    @Override
    public void onSearch(String keyword) {
        sendRequest(keyword);
        // Shown after sendRequest, which hides the label at its start.
        viewLabel.setVisibility(View.VISIBLE);
        tvLabel.setVisibility(View.VISIBLE);
        page.setVisibility(View.VISIBLE);
    }

    private void sendRequest(String keyword) {
        mSearch.setNeed(false);
        mSearch.setSearchKey(keyword);
        mSearch.setListener(this);
        // Cursor placed at the end of the keyword, e.g. "anna" puts it at 4.
        mSearch.setCursor(keyword.length());
        viewLabel = findViewById(R.id.view_label);
        viewLabel.setVisibility(View.GONE);
        tvLabel = (TextView)findViewById(R.id.tv_label);

        final OWListView listView = (OWListView)findViewById(R.id.lv);
        page = (RequestListenPage)findViewById(R.id.lp_search_user);
        ph = new ListPageHandler(listView, page, "common/search",
                new JSONObject().put("type", 1).put("key", keyword), "u_id") {
            @Override
            protected void onClickItem(JSONObject itemData) {
                int userId = itemData.getInt("u_id");
                // Only the user id is passed; the user page is opened directly.
                startActivity(new Intent(SearchUserActivity.this, UserPageActivity.class).putExtra("user_id", userId));
            }

            @Override
            protected JSONArray getListFromSuccessData(Object data) {
                // Rows come from the "user" array of the response object.
                return ((JSONObject)data).getJSONArray("user");
            }

            protected BaseAdapter getAdapter() {
                // With no users, show the no-records message and hide the label; unlike the other
                // search screens, this branch leaves the page visibility unchanged.
                if(getData().length() == 0){
                    page.showNoData("没有搜索到记录");
                    mSearch.setNeed(false);
                    viewLabel.setVisibility(View.GONE);
                    tvLabel.setVisibility(View.GONE);
                }
                return new CommonAdapter(SearchUserActivity.this) {
                    public Object getItem(int position) {
                        // Both getItem and getCount read getData() at call time rather than
                        // keeping their own list.
                        return getData().get(position);
                    }

                    public int getCount() {
                        return getData().length();
                    }

                    protected int getItemViewId(int viewType) {
                        // Type 0 picks the plain layout; any other type picks the layout with a
                        // description.
                        return viewType == VIEW_TYPE_WITHOUT_DESC ?
                                R.layout.item_list_user : R.layout.item_list_user_with_description;
                    }

                    protected void display(ViewHolder holder, int position) {

                        // Rows are read from getData() by position rather than from an item
                        // argument.
                        JSONObject user = getData().getJSONObject(position);

                        SpannableString ss = new SpannableString(user.getString("u_nick"));
                        CharSequence title = ss;
                        String stitle = user.getString("u_nick");
                        // Highlights the first match in the nickname: "annabel", keyword "bel"
                        // gives start 4, end 7.
                        int start = stitle.indexOf(keyword);
                        int end = start + keyword.length();
                        if(start >= 0){
                            ss.setSpan(new ForegroundColorSpan(0xfffe971d), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        viewLabel.setVisibility(View.VISIBLE);
                        tvLabel.setVisibility(View.VISIBLE);
                        tvLabel.setText("用户");

                        // Only the description layout has this view, so the text is set only for
                        // that type.
                        if (holder.getViewType() == VIEW_TYPE_WITH_DESC) {
                            holder.getTextView(R.id.tv_list_user_description).setText(user.getString("description"));
                        }

                        ImageView ivVip = holder.getImageView(R.id.iv_vip);
                        // Passes whether accredited equals 1, along with verify_type, to pick the
                        // icon.
                        Helper.setImageVip(user.getInt("accredited") == 1, user.getInt("verify_type"), ivVip);

                        // Plain nickname when there is no match, so no empty span is used.
                        holder.getTextView(R.id.tv_list_user_name).setText(start < 0 ? stitle : title);

                        ImageView ivHead = (ImageView)holder.getView(R.id.iv_list_user_head);
                        // The final true argument differs from the other search screens, which
                        // pass false for their covers.
                        OWImages.listUrl(SearchUserActivity.this, ivHead, user.getString("u_face_url"), holder, position, true);
                    }

                    @Override
                    public int getViewTypeCount() {
                        return 2;
                    }

                    @Override
                    public int getItemViewType(int position) {
                        // Any non-empty description selects the description layout; an empty
                        // string gives type 0. A missing "description" key fails here.
                        return getData().getJSONObject(position).getString("description").length() > 0 ? VIEW_TYPE_WITH_DESC : VIEW_TYPE_WITHOUT_DESC;
                    }
                };
            }
        };
        // Starts loading for this keyword right after the handler is built.
        ph.loadPage(true);
    }

    @Override
    public void onCancel() {
        // Returns RESULT_OK to the caller even on cancel, then closes.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onContentChange() {
        // Runs while the query is edited: flags that a new search is needed and hides the results
        // and label.
        mSearch.setNeed(true);
        viewLabel.setVisibility(View.GONE);
        tvLabel.setVisibility(View.GONE);
        page.setVisibility(View.GONE);
    }
}
