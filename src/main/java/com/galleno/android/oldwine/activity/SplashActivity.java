/*
 * Shows the splash layout for one second, then opens MainActivity and closes itself. When launched
 * from a notification it forwards the "type", "id" and "t_id" extras under the
 * "action_from_splash" action, and for a chat notification it forwards the
 * "action_from_chat_notify" action. App.init() runs before App.getSuite() is used here and before
 * the official user is set up through JPushIMManager.
 */
package com.galleno.android.oldwine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.common.JPushIMManager;

public class SplashActivity extends BaseActivity {
    int type = -1;
    int cId = -1;
    int tId = -1;
    boolean chat = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        if (TextUtils.equals("action_from_notify", getIntent().getAction())) {
            type = getIntent().getIntExtra("type", -1);
            cId = getIntent().getIntExtra("id", -1);
            tId = getIntent().getIntExtra("t_id", -1);
        } else if (TextUtils.equals("action_from_chat_notify", getIntent().getAction())) {
            chat = true;
        }
        App.init();
        App.getSuite().getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(SplashActivity.this, MainActivity.class);
                // Only a positive type is forwarded, so a missing extra, left at -1, or a 0 opens
                // MainActivity plainly.
                if (type > 0) {
                    i.setAction("action_from_splash");
                    i.putExtra("type", type);
                    i.putExtra("id", cId);
                    i.putExtra("t_id", tId);
                } else if (chat) {
                    i.setAction("action_from_chat_notify");
                }
                startActivity(i);
                finish();
            }
        }, 1000L);
        JPushIMManager.get().initOfficialUser();

    }
}
