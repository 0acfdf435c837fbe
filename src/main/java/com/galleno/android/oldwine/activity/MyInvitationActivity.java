/*
 * Shows the user's invitations in a paged list and opens InviteDetail for a tapped row. A
 * ListPageHandler is bound to the list view and the RequestListenPage widget and queries
 * "user/invites" with type 2. Its overridden hooks handle the item click, build the row adapter
 * and pull the item array from a successful response. loadPage(true) is called right after
 * construction to start loading.
 */
package com.galleno.android.oldwine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.common.Helper;
import com.galleno.android.oldwine.common.OWImages;
import com.galleno.android.oldwine.model.ListPageHandler;
import com.galleno.android.oldwine.widget.OWListView;
import com.galleno.android.oldwine.widget.RequestListenPage;

import lib.android.entity.ViewHolder;
import lib.common.model.json.JSONArray;
import lib.common.model.json.JSONObject;

public class MyInvitationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_invitation);
        init();
    }

    private void init() {
        // 初始化界面
        OWListView lv = (OWListView) findViewById(R.id.list);
        RequestListenPage lp = (RequestListenPage) findViewById(R.id.lp_my_invite);

        // The anonymous subclass supplies three hooks to the handler: onClickItem, getAdapter and
        // getListFromSuccessData.
        new ListPageHandler(lv, lp, "user/invites", new JSONObject().put("type", 2), "id") {

            @Override
            protected void onClickItem(JSONObject itemData) {
                // The row's i_id and u_id integers go to the detail screen as the detail_id and
                // user_id extras.
                Intent intent = new Intent(MyInvitationActivity.this, InviteDetail.class);
                intent.putExtra("detail_id", itemData.getInt("i_id"));
                intent.putExtra("user_id", itemData.getInt("u_id"));
                startActivity(intent);
            }

            @Override
            protected ListPageAdapter getAdapter() {
                return new ListPageAdapter(MyInvitationActivity.this, R.layout.item_invitation) {

                    @Override
                    protected void display(ViewHolder holder, Object itemData, int position) {
                        ImageView iv_cover;
                        TextView tv_title;
                        TextView tv_adress;
                        TextView tv_time;
                        TextView tv_publishtime;
                        TextView tv_username;
                        iv_cover = (ImageView) holder.getView(R.id.item_invitation_cover);
                        tv_title = (TextView) holder.getView(R.id.item_invitation_title);
                        tv_adress = (TextView) holder.getView(R.id.item_invitation_address);
                        tv_time = (TextView) holder.getView(R.id.item_invitation_time);
                        tv_publishtime = (TextView) holder.getView(R.id.item_invitation_publish_time);
                        tv_username = (TextView) holder.getView(R.id.item_invitation_username);
                        JSONObject item = (JSONObject) itemData;
                        // The cover image is loaded through OWImages.listUrl, which is given the
                        // holder and position along with the URL.
                        OWImages.listUrl(MyInvitationActivity.this, iv_cover, item.getString("cover"), holder,
                                position, false);
                        tv_title.setText(item.getString("title"));
                        // Address, time and cost are shown after fixed labels; cost is read as an
                        // int.
                        tv_adress.setText("地点："+item.getString("address"));
                        tv_time.setText("时间："+item.getString("date_time"));
                        holder.getTextView(R.id.item_invitation_cost).setText("费用："+item.getInt("cost"));
                        // The numeric status is turned into text on the state view by
                        // Helper.displayInvitationStatus.
                        Helper.displayInvitationStatus(item.getInt("status"), holder
                                .getTextView(R.id.item_invitation_state));
                        tv_publishtime.setText(item.getString("publish_time"));
                        tv_username.setText(item.getString("u_nick"));
                    }
                };
            }

            @Override
            protected JSONArray getListFromSuccessData(Object data) {
                // Expects the success payload to be the item array itself; any other type makes
                // this cast throw ClassCastException.
                return (JSONArray) data;
            }

        }.loadPage(true);
    }
}
