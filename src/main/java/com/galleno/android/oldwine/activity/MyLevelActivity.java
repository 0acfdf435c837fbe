/*
 * Shows the user's avatar, name, badge, level and points, with a progress bar toward the next
 * level. onCreate reads grade and integral from the suite's profile object. It then uses
 * getLevelCount, a fixed table of point thresholds, to label the current and next levels and to
 * compute the bar. At level 10 or above, the next level is shown as the same level and the bar is
 * set full.
 */
package com.galleno.android.oldwine.activity;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.common.Helper;

import lib.android.widget.CircleImageView;
import lib.common.model.json.JSONObject;

public class MyLevelActivity extends BaseActivity {

    private ImageView ivVip;
    private TextView tvName;
    private CircleImageView ivIcon;
    private JSONObject myInfo;
    private TextView tvMiddleLevel;
    private TextView tvCurrText;
    private TextView tvCurrLevel;
    private TextView tvNextLevel;
    private TextView tvNextText;
    private ProgressBar pbProgress;
    private TextView tvProgressText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_level);
        myInfo = App.getSuite().getMyInfo();

        ivIcon = (CircleImageView) findViewById(R.id.my_image);
        tvName = (TextView) findViewById(R.id.my_text);
        tvMiddleLevel = (TextView) findViewById(R.id.tv_middle_level);
        tvCurrText = (TextView) findViewById(R.id.tv_curr_counter);
        tvCurrLevel = (TextView) findViewById(R.id.tv_curr_level);
        tvNextLevel = (TextView) findViewById(R.id.tv_next_level);
        tvNextText = (TextView) findViewById(R.id.tv_next_counter);
        pbProgress = (ProgressBar) findViewById(R.id.pb_progress);
        tvProgressText = (TextView) findViewById(R.id.pb_progress_counter);
        ivVip = (ImageView) findViewById(R.id.level_vip);
        // 显示信息
        Helper.showMyHead(myInfo, this, ivIcon, false);
        tvName.setText(myInfo.getString("nick"));
        // The badge is chosen from whether accredited equals 1 together with verify_type.
        Helper.setImageVip(myInfo.getInt("accredited") == 1, myInfo.getInt("verify_type"),ivVip);
        
        // 设置等级
        int level = myInfo.getInt("grade");
        int count=myInfo.getInt("integral");
       
        tvMiddleLevel.setText("LV" + level);
        tvCurrLevel.setText("LV" + level);
        tvProgressText.setText(count+"");
        // Only levels below 10 have a higher threshold to measure progress against.
        if(level<10){
            tvCurrText.setText(getLevelCount(level)+"");
            tvNextLevel.setText("LV" + (level + 1));
            tvNextText.setText(getLevelCount(level + 1)+"");
            
            // Progress is the share of the gap between this level's threshold and the next one
            // already earned; for example, level 3 with 80 points gives (80-50)/(100-50) = 0.6, so
            // 60.
            double len = (double)(count -getLevelCount(level))/ (double)(getLevelCount(level + 1) - getLevelCount(level));
            int progress=(int)(len * 100);
            pbProgress.setProgress(progress);
        }else{
            tvNextLevel.setText("LV" +level);
            tvCurrText.setText(getLevelCount(level)+"");
            tvNextText.setText(getLevelCount(level)+"");
            pbProgress.setProgress(100);
        }
    }

    /**
     * Returns the points needed to reach a level: 0 for level 1; 10, 50, 100, 200, 500, 1000, 2000
     * and 3000 for levels 2 to 9; and 5000 for any other value, including 10 and above or 0 and
     * below.
     */
    private int getLevelCount(int level) {
        int i=0;
        switch (level) {
            case 1:
                i = 0;
                break;
            case 2:
                i = 10;
                break;
            case 3:
                i = 50;
                break;
            case 4:
                i = 100;
                break;
            case 5:
                i = 200;
                break;
            case 6:
                i = 500;
                break;
            case 7:
                i = 1000;
                break;
            case 8:
                i = 2000;
                break;
            case 9:
                i = 3000;
                break;
            default:
                i = 5000;
                break;
        }
        return i;
    }
}
