/*
 * Shows the user's push settings as a master toggle over three per-type toggles for chat, notices
 * and comments, seeded from the allow_push_* fields of the profile JSON from
 * App.getSuite().getMyInfo(). Each change is written at once into that profile object and into
 * data, and data is posted to "user/set" only when the activity is destroyed. The master toggle
 * starts on if any of the three is on; switching it off disables, turns off and saves all three
 * and hides their container.
 */
package com.galleno.android.oldwine.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import cn.jpush.im.android.api.JMessageClient;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.R;
import com.zcw.togglebutton.ToggleButton;

import lib.common.model.json.JSONObject;

public class SettingPushActivity extends BaseActivity {
    private LinearLayout layout;
    private ToggleButton tbPush, tbCommunicate, tbInform, tbComment;
    private JSONObject myInfo, data;
    /**
     * Used by init as "at least one type is enabled"; the toggle callbacks use their own parameter
     * of the same name.
     */
    private boolean on;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_push);
        init();
        setChangeListener(tbInform);
        setChangeListener(tbCommunicate);
        setChangeListener(tbComment);
        tbPush.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean on) {
                // Turning the master back on only re-enables and shows the three toggles; they
                // stay off until the user flips each one.
                if (on) {
                    tbInform.setEnabled(true);
                    tbCommunicate.setEnabled(true);
                    tbComment.setEnabled(true);
                    layout.setVisibility(View.VISIBLE);
                } else {
                    tbInform.setEnabled(false);
                    tbCommunicate.setEnabled(false);
                    tbComment.setEnabled(false);
                    tbInform.setToggleOff();
                    tbCommunicate.setToggleOff();
                    tbComment.setToggleOff();
                    saveChange(tbInform.getId(), on);
                    saveChange(tbCommunicate.getId(), on);
                    saveChange(tbComment.getId(), on);
                    layout.setVisibility(View.GONE);
                }
            }
        });
    }

    private void init() {
        on = false;
        layout = (LinearLayout) findViewById(R.id.newmsg_all);
        data = new JSONObject();
        myInfo = App.getSuite().getMyInfo();
        tbPush = (ToggleButton) findViewById(R.id.push_on);
        tbCommunicate = (ToggleButton) findViewById(R.id.push_private_talk);
        tbInform = (ToggleButton) findViewById(R.id.push_inform);
        tbComment = (ToggleButton) findViewById(R.id.push_comment);
        // The profile stores 1 for enabled; any other value is shown as off.
        if (myInfo.getInt("allow_push_chat") == 1) {
            tbCommunicate.setToggleOn();
            on = true;
        } else {
            tbCommunicate.setToggleOff();
        }
        if (myInfo.getInt("allow_push_notice") == 1) {
            tbInform.setToggleOn();
            on = true;
        } else {
            tbInform.setToggleOff();
        }
        if (myInfo.getInt("allow_push_comment") == 1) {
            tbComment.setToggleOn();
            on = true;
        } else {
            tbComment.setToggleOff();
        }
        if (on) {
            tbPush.setToggleOn();
        } else {
            tbPush.setToggleOff();
            layout.setVisibility(View.GONE);
        }
    }


    private void setChangeListener(final ToggleButton tb) {
        tb.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean on) {
                saveChange(tb.getId(), on);
            }
        });

    }

    /**
     * The toggle's view ID picks which allow_push_* key to write, and other IDs change nothing.
     * Enabled is written as 1 and disabled as 2, so switching chat off puts 2 under
     * "allow_push_chat" in both data and myInfo.
     */
    private void saveChange(int id, boolean on) {
        int isOn;
        if (on) {
            isOn = 1;
        } else {
            isOn = 2;
        }
        switch (id) {
            case R.id.push_private_talk:
                data.put("allow_push_chat", isOn);
                myInfo.put("allow_push_chat", isOn);
                // Unlike the other two types, chat also changes the JMessageClient notification
                // mode immediately rather than waiting for the request in onDestroy.
                setChatNotify(on);
                break;
            case R.id.push_inform:
                data.put("allow_push_notice", isOn);
                myInfo.put("allow_push_notice", isOn);
                break;
            case R.id.push_comment:
                data.put("allow_push_comment", isOn);
                myInfo.put("allow_push_comment", isOn);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // data holds only keys changed on this screen, so an empty object means nothing to save
        // and no request is sent.
        if (data.length() > 0) {
            App.getSuite().getIcc().new TextRequest().append("user/set", data, null).send(true, null);
        }
        super.onDestroy();

    }

    private void setChatNotify(boolean isOn) {
        // 1: default notification mode, 0: no notification
        if (isOn) {
            JMessageClient.setNotificationMode(1);
        } else {
            JMessageClient.setNotificationMode(0);
        }
    }
}
