/*
 * Collects the fields of an invitation (images, title, start time, address, participant range,
 * cost and description), checks them and hands them to the publish-finish screen. The form views
 * are looked up once in onCreate and then read by both exitCheck and the publish branch of
 * onClick. selectPublishTime is the only place that sets the chosen time, and the publish step
 * reads it. exitCheck guards both the header back button and the system back key, so leaving a
 * partly filled form needs a confirmation. Image-picking results reach the grid through
 * onActivityResult.
 */
package com.galleno.android.oldwine.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.common.Helper;
import com.galleno.android.oldwine.model.Publisher;
import com.galleno.android.oldwine.widget.Head;
import com.galleno.android.oldwine.widget.PublishImageSelecter;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class PublishInvitationActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Shows the picked time as text; it is written only by the picker's confirm button.
     */
    private TextView tvTime;
    private PublishImageSelecter grid;
    private EditText etTitle;
    private EditText etAddress;
    private EditText etJoinF;
    private EditText etJoinT;
    private EditText etCost;
    private EditText etContent;
    /**
     * Picked start time in epoch milliseconds; it stays 0 until the picker is confirmed, and the
     * publish step treats 0 as "no time chosen".
     */
    private long time;
    /**
     * Set just before leaving for the finish screen, so that a later exitCheck no longer asks for
     * confirmation.
     */
    private boolean isPublish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_invitation);
        grid = (PublishImageSelecter) findViewById(R.id.post_invitation_grid);

        etTitle = (EditText) findViewById(R.id.et_title);
        // The title cursor stays hidden until the field is clicked; the et_title case in onClick
        // turns it back on.
        etTitle.setCursorVisible(false);
        etTitle.setOnClickListener(this);

        tvTime = (TextView) findViewById(R.id.tv_time);
        etAddress = (EditText) findViewById(R.id.et_address);
        etJoinF = (EditText) findViewById(R.id.et_join_num_from);
        etJoinT = (EditText) findViewById(R.id.et_join_num_to);
        etCost = (EditText) findViewById(R.id.et_cost);
        etContent = (EditText) findViewById(R.id.et_content);

        findViewById(R.id.tv_publish).setOnClickListener(this);
        tvTime.setOnClickListener(this);

        Head head = (Head) findViewById(R.id.head);
        // The header back button goes through the same unsaved-input check as the system back key.
        head.setOnClickBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (exitCheck()) {
                    finish();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (exitCheck()) {
            super.onBackPressed();
        }
    }

    /**
     * Returns true when leaving is allowed at once: after a publish, or when no image, text or
     * time has been entered. Otherwise it shows a confirmation dialog and returns false, and the
     * dialog's confirm button finishes the activity itself.
     */
    private boolean exitCheck() {
        if (!isPublish && (grid.getSelectedPath().length() > 0 || !TextUtils.isEmpty(etTitle.getText()) || time > 0L
                || !TextUtils.isEmpty(etAddress.getText()) || !TextUtils.isEmpty(etJoinF.getText())
                || !TextUtils.isEmpty(etJoinT.getText()) || !TextUtils.isEmpty(etCost.getText())
                || !TextUtils.isEmpty(etContent.getText()))) {
            // Cancel only closes the dialog, so the user stays on the form with all input kept.
            new AlertDialog.Builder(this).setMessage("是否确定退出本次编辑？").setNegativeButton("取消", null).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();

                }
            }).show();
            return false;
        }

        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_publish:
                // The checks run in a fixed order: image, title, time set, time not in the past,
                // address, both participant counts, cost and description. The first failure shows
                // a message and breaks, so nothing is sent and the fields keep their values.
                if (Helper.loginCheck(this)) {
                    // 选择图片
                    if (grid.getSelectedPath().length() == 0) {
                        App.getInfoHandler().showMessage("请选择图片");
                        break;
                    }
                    String title = Helper.emptyCheck(etTitle, "标题");
                    if (title == null)
                        break;
                    if (time == 0L) {
                        App.getInfoHandler().showMessage("请选择时间");
                        break;
                    }
                    if (time < System.currentTimeMillis()) {
                        App.getInfoHandler().showMessage("不能使用过去的时间");
                        break;
                    }
                    String address = Helper.emptyCheck(etAddress, "地点");
                    if (address == null)
                        break;

                    String joinF = Helper.emptyCheck(etJoinF, "参与人数");
                    if (joinF == null)
                        break;

                    String joinT = Helper.emptyCheck(etJoinT, "参与人数");
                    if (joinT == null)
                        break;

                    String cost = Helper.emptyCheck(etCost, "费用");
                    if (cost == null)
                        break;

                    String content = Helper.emptyCheck(etContent, "描述");
                    if (content == null)
                        break;

                    // Both counts are parsed only after the empty checks pass. A minimum of 0 is
                    // rejected, and so is 3 to 2 because the maximum is below the minimum, while 3
                    // to 3 passes.
                    int minNum = Integer.parseInt(joinF);
                    int maxNum = Integer.parseInt(joinT);
                    if(minNum <= 0) {
                        App.getInfoHandler().showMessage("参与人数必须大于0");
                        break;
                    }

                    if(maxNum < minNum) {
                        App.getInfoHandler().showMessage("最大参与人数不能小于最小参与人数");
                        break;
                    }


                    // 成功之后
                    isPublish = true;
                    // The time is sent in seconds, minus a fixed 26: a pick worth 1,000,000,000 ms
                    // becomes 1,000,000 - 26 = 999,974.
                    Publisher p = Publisher.publishInvite(title, content, (time / 1000) - 26, address, minNum, maxNum, cost, grid.getSelectedPath());
                    // The finish screen gets the publish endpoint tag and the serialized request
                    // data as extras. This activity then closes so that back does not return to
                    // the filled form.
                    startActivity(new Intent(this, PublishFinishActivity.class).putExtra("publish_tag", "invite/publish").putExtra("publish_data", p.getData().toString()));
                    finish();
                }
                break;
            case R.id.et_title:
                etTitle.setCursorVisible(true);
                break;
            case R.id.tv_time:
                selectPublishTime();
                break;
        }
    }

    /**
     * Opens a date and hour picker preset to the next full hour with minute 0. For example, at
     * 14:35 it shows 15:00, at 23:35 tomorrow 0:00.
     */
    private void selectPublishTime() {
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // Adding one hour to HOUR_OF_DAY carries over into the date, which gives the midnight
        // rollover described above.
        cal.add(Calendar.HOUR_OF_DAY, 1);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View v = View.inflate(this, R.layout.dialog_select_time, null);

        final DatePicker datePicker = (DatePicker) v.findViewById(R.id.date_picker);
        datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);
        datePicker.setCalendarViewShown(false);
        final TimePicker timePicker = (TimePicker) v.findViewById(R.id.time_picker);
        timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        timePicker.setIs24HourView(true);
        timePicker.setVisibility(View.VISIBLE);
        // The minute is forced to 0 while the hour comes from the advanced calendar, so the preset
        // is a whole hour.
        timePicker.setCurrentMinute(0);
        builder.setView(v);
        builder.setTitle("请选择时间");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // 拼接时间
                StringBuffer sb = new StringBuffer();
                // DatePicker months are zero-based, so the displayed text adds 1, while
                // Calendar.set below takes the zero-based value unchanged.
                sb.append(String.format("%d-%02d-%02d", datePicker.getYear(), datePicker.getMonth() + 1,
                        datePicker.getDayOfMonth()));
                sb.append(String.format(" %d:%02d", timePicker.getCurrentHour(), timePicker.getCurrentMinute()));

                // 赋值控件,并转换为时间
                tvTime.setText(sb);
                Calendar c = GregorianCalendar.getInstance();
                // Calendar.set with five fields leaves seconds and milliseconds from the current
                // instant, so the stored time carries them over from when the dialog was
                // confirmed.
                c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                        timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                time = c.getTimeInMillis();
                dialog.cancel();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Every activity result is forwarded to the image grid, which handles the images it asked
        // for.
        grid.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hides the soft keyboard attached to the window that holds v.
     */
    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
}
