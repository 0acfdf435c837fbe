/*
 * Shows invitation search results with the same flow as the other search screens: the "keyword"
 * extra is passed to sendRequest, which wires the search box and builds a ListPageHandler posting
 * type 3 with the key to "common/search". Rows come from the "invite_wine" array. Each row shows a
 * highlighted title, place, time, cost and poster, and its status badge is drawn by Helper.
 * Editing the query hides the result area; submitting it rebuilds the handler for the new keyword.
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
import com.galleno.android.oldwine.common.Helper;
import com.galleno.android.oldwine.common.OWImages;
import com.galleno.android.oldwine.model.ListPageHandler;
import com.galleno.android.oldwine.widget.OWListView;
import com.galleno.android.oldwine.widget.RequestListenPage;
import com.galleno.android.oldwine.widget.SearchEditText;

import lib.android.entity.ViewHolder;
import lib.common.model.json.JSONArray;
import lib.common.model.json.JSONObject;

public class SearchInvitationActivity extends BaseActivity implements SearchEditText.Listener {

    private ListPageHandler ph;
    /**
     * Comes straight from the intent; sendRequest calls length() on it, so it cannot be null.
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
        mSearch.saveHistory();
    }

    private void initView() {
        key = getIntent().getStringExtra("keyword");
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        mSearch = (SearchEditText) findViewById(R.id.search);
        // Runs the first search at once, so results load without any user input.
        sendRequest(key);
    }

    @Override
    public void onSearch(String keyword) {
        sendRequest(keyword);
        viewLabel.setVisibility(View.VISIBLE);
        tvLabel.setVisibility(View.VISIBLE);
        page.setVisibility(View.VISIBLE);
    }

    private void sendRequest(String keyword) {
        mSearch.setNeed(false);
        mSearch.setSearchKey(keyword);
        mSearch.setListener(this);
        // Cursor goes after the last character: a keyword of length 5 gives position 5.
        mSearch.setCursor(keyword.length());
        // Fetched on every call; these fields stay null until the first sendRequest, which
        // onSearch and onContentChange rely on.
        viewLabel = findViewById(R.id.view_label);
        viewLabel.setVisibility(View.GONE);
        tvLabel = (TextView) findViewById(R.id.tv_label);

        final OWListView listView = (OWListView) findViewById(R.id.lv);
        page = (RequestListenPage) findViewById(R.id.lp_search_user);
        ph = new ListPageHandler(listView, page, "common/search",
                new JSONObject().put("type", 3).put("key", keyword), "i_id") {
            @Override
            protected void onClickItem(JSONObject itemData) {
                int inviteId = itemData.getInt("i_id");
                int uId = itemData.getInt("u_id");
                // The detail screen receives both the invitation id and the poster's u_id.
                startActivity(new Intent(SearchInvitationActivity.this, InviteDetail.class).putExtra("detail_id", inviteId).putExtra("user_id", uId));
            }

            @Override
            protected JSONArray getListFromSuccessData(Object data) {
                // Expects the response object to carry its rows under "invite_wine".
                return ((JSONObject) data).getJSONArray("invite_wine");
            }

            @Override
            protected ListPageAdapter getAdapter() {
                // No rows: show the no-records message on the paging view, hide the label and
                // clear the search-needed flag; an adapter is still returned.
                if (getData().length() == 0) {
                    page.showNoData("没有搜索到记录");
                    mSearch.setNeed(false);
                    viewLabel.setVisibility(View.GONE);
                    tvLabel.setVisibility(View.GONE);
                    page.setVisibility(View.VISIBLE);
                }
                return new ListPageAdapter(SearchInvitationActivity.this, R.layout.item_invitation) {
                    @Override
                    protected void display(ViewHolder holder, Object itemData, final int position) {
                        final JSONObject jData = (JSONObject) itemData;
                        SpannableString ss = new SpannableString(jData.getString("title"));
                        CharSequence title = ss;
                        String stitle = jData.getString("title");
                        // Uses the keyword this handler captured. Title "wine night", keyword
                        // "night": start 5, end 10, so only those five characters are coloured.
                        final int start = stitle.indexOf(keyword);
                        final int end = start + keyword.length();
                        if (start >= 0) {
                            ss.setSpan(new ForegroundColorSpan(0xfffe971d), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        // Rebinding any row shows the label again and sets its section text.
                        viewLabel.setVisibility(View.VISIBLE);
                        tvLabel.setVisibility(View.VISIBLE);
                        tvLabel.setText("约酒");
                        page.setVisibility(View.VISIBLE);

                        OWImages.listUrl(SearchInvitationActivity.this, holder.getImageView(R.id.item_invitation_cover),
                                jData.getString("cover"), holder, position, false);
                        // With no match, start is -1 and the plain string is shown instead of the
                        // span.
                        holder.getTextView(R.id.item_invitation_title).setText(start < 0 ? stitle : title);
                        // Address and date come out with fixed prefixes; the raw strings are not
                        // reformatted.
                        holder.getTextView(R.id.item_invitation_address).setText("地点：" + jData.getString("address"));
                        holder.getTextView(R.id.item_invitation_time).setText("时间：" + jData.getString("date_time"));
                        holder.getTextView(R.id.item_invitation_publish_time).setText(jData.getString("publish_time"));
                        holder.getTextView(R.id.item_invitation_username).setText(jData.getString("u_nick"));

                        final TextView tv_Name = holder.getTextView(R.id.item_invitation_username);
                        // Rebound on every display call so a recycled row opens the right poster.
                        tv_Name.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(SearchInvitationActivity.this, UserPageActivity.class);
                                intent.putExtra("user_id", jData.getInt("u_id"));
                                startActivity(intent);

                            }
                        });

                        // Helper handles the status text and look for the state view, so this
                        // screen does not map the values itself.
                        Helper.displayInvitationStatus(jData.getInt("status"), holder.getTextView(R.id.item_invitation_state));
                        // cost is read as a string and shown unchanged after its prefix.
                        holder.getTextView(R.id.item_invitation_cost).setText("费用：" + jData.getString("cost"));
                    }
                };
            }
        };
        ph.loadPage(true);
    }

    @Override
    public void onCancel() {
        // Cancel still reports RESULT_OK to the caller before finishing.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onContentChange() {
        // Marks that the search box needs a new search and hides the results until onSearch runs.
        mSearch.setNeed(true);
        viewLabel.setVisibility(View.GONE);
        tvLabel.setVisibility(View.GONE);
        page.setVisibility(View.GONE);
    }
}
