package com.galleno.android.oldwine.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.activity.InviteDetail;
import com.galleno.android.oldwine.activity.UserPageActivity;
import com.galleno.android.oldwine.common.Helper;
import com.galleno.android.oldwine.common.OWImages;
import com.galleno.android.oldwine.model.ListPageHandler;
import com.galleno.android.oldwine.widget.OWListView;
import com.galleno.android.oldwine.widget.RequestListenPage;

import lib.android.entity.ViewHolder;
import lib.common.model.json.JSONArray;
import lib.common.model.json.JSONObject;

public class LikeInvateFragment extends Fragment {

    private static LikeInvateFragment instance;

	public static Fragment getInstance(){
		if (instance ==null) return new LikeInvateFragment();
		return instance ;
	}
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_listholer, container, false);
        init(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        pageHandler.loadPage(false);
    }

    private ListPageHandler pageHandler;
    private void init(View view) {
        OWListView lv = (OWListView) view.findViewById(R.id.list_fragment);
        RequestListenPage lp = (RequestListenPage) view.findViewById(R.id.lp_fragment);
        pageHandler = new ListPageHandler(lv, lp, "user/invites", new JSONObject().put("type", 4), "id") {
            @Override
            protected void onClickItem(JSONObject itemData) {
                Intent intent = new Intent(getActivity(), InviteDetail.class);
                intent.putExtra("detail_id", itemData.getInt("i_id"));
                intent.putExtra("user_id", itemData.getInt("u_id"));
                startActivity(intent);
            }
            @Override
            protected ListPageAdapter getAdapter() {
                return new ListPageAdapter(getActivity(), R.layout.item_invitation) {
                    @Override
                    protected void display(ViewHolder holder, Object itemData, int position) {
                        ImageView iv_cover = (ImageView) holder.getView(R.id.item_invitation_cover);
                        TextView tv_title = (TextView) holder.getView(R.id.item_invitation_title);
                        TextView tv_adress = (TextView) holder.getView(R.id.item_invitation_address);
                        TextView tv_time = (TextView) holder.getView(R.id.item_invitation_time);
                        TextView tv_publishtime = (TextView) holder.getView(R.id.item_invitation_publish_time);
                        TextView tv_username = (TextView) holder.getView(R.id.item_invitation_username);



                        final JSONObject item = (JSONObject) itemData;

                        OWImages.listUrl(getActivity(), iv_cover, item.getString("cover"), holder, position, false);
                        tv_title.setText(item.getString("title"));
                        tv_adress.setText("地点："+item.getString("address"));
                        tv_time.setText("时间："+item.getString("date_time"));
                        holder.getTextView(R.id.item_invitation_cost).setText("费用："+item.getString("cost"));

                        Helper.displayInvitationStatus(item.getInt("status"), holder.getTextView(R.id.item_invitation_state));

                        tv_publishtime.setText(item.getString("publish_time"));

                        tv_username.setText(item.getString("u_nick"));
                        tv_username.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), UserPageActivity.class);
                                intent.putExtra("user_id", item.getInt("u_id"));
                                startActivity(intent);
                            }
                        });

                    }
                };
            }

            @Override
            protected JSONArray getListFromSuccessData(Object data) {
                return (JSONArray) data;
            }
        };

    }
}
