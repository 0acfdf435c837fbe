/*
 * Shows and edits the signed-in user's profile: avatar, nickname, phone, gender, province and
 * city, birthday, real name, shipping address and signature. onCreate fills the views from the
 * profile object returned by App.getSuite().getMyInfo(). Each row click opens an edit dialog, the
 * image dialog or the province picker. Each confirmed edit writes the new value both into that
 * shared object and into the local data object. Nothing is sent while the screen is open:
 * onDestroy uploads a newly cropped avatar, and sends one batched request with data if any field
 * was changed here.
 */
package com.galleno.android.oldwine.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.common.Helper;
import com.galleno.android.oldwine.common.JPushIMManager;
import com.galleno.android.oldwine.common.OWImages;
import com.galleno.android.oldwine.common.SG;
import com.galleno.android.oldwine.entity.Event;
import com.galleno.android.oldwine.model.OldWineFile;
import com.galleno.android.oldwine.model.SelectImageDialog;
import com.galleno.android.oldwine.model.area.ProvinceNode;

import java.io.File;
import java.util.ArrayList;

import lib.common.model.json.JSONObject;

public class MyHostActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Profile object from the app suite; edits on this screen change it in place, alongside data.
     */
    private JSONObject myInfo;
    private ImageView ivIcon;
    private TextView tvName;
    private TextView tvTel;
    private TextView tvSex;
    private TextView tvAddress;
    private TextView tvBirthday;
    /**
     * Holds only the fields changed on this screen, keyed by server field names; it is the
     * user/set payload sent in onDestroy when not empty.
     */
    JSONObject data;
    private TextView tvReallyName;
    private TextView tvReceiveAddress;
    private TextView tvText;
    /**
     * Checked item in the gender dialog, 0 for 男 and 1 for 女; set from the current label when the
     * dialog opens and updated on each tap.
     */
    private int sexIndex;
    /**
     * Uri of the last cropped avatar; when it is non-null, onDestroy uploads that file.
     */
    private Uri imageUri;
    private String provinceCode;
    private String cityCode;
    /**
     * Kept in a field so that onActivityResult can forward activity results to the image dialog.
     */
    private SelectImageDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_host);
        myInfo = App.getSuite().getMyInfo();
        data = new JSONObject();
        ivIcon = (ImageView) findViewById(R.id.my_host_icon);
        tvName = (TextView) findViewById(R.id.my_host_name);
        tvTel = (TextView) findViewById(R.id.my_host_tel);
        tvSex = (TextView) findViewById(R.id.my_host_sex);
        tvAddress = (TextView) findViewById(R.id.my_host_address);
        tvBirthday = (TextView) findViewById(R.id.my_host_birthday);
        tvReallyName = (TextView) findViewById(R.id.me_host_really_name);
        tvReceiveAddress = (TextView) findViewById(R.id.me_host_receive_address);
        tvText = (TextView) findViewById(R.id.me_host_text);

        // All nine rows use this activity as their click listener, and onClick switches on the
        // view id.
        findViewById(R.id.my_host_1).setOnClickListener(this);
        findViewById(R.id.my_host_2).setOnClickListener(this);
        findViewById(R.id.my_host_3).setOnClickListener(this);
        findViewById(R.id.my_host_4).setOnClickListener(this);
        findViewById(R.id.my_host_5).setOnClickListener(this);
        findViewById(R.id.my_host_6).setOnClickListener(this);
        findViewById(R.id.my_host_7).setOnClickListener(this);
        findViewById(R.id.my_host_8).setOnClickListener(this);
        findViewById(R.id.my_host_9).setOnClickListener(this);

        // 设置信息显示
        if (myInfo != null) {
            // Views are filled only when a profile exists; with no profile every field keeps its
            // layout text.
            Helper.showMyHead(myInfo, this, ivIcon, false);
            tvName.setText(myInfo.getString("nick"));
            tvTel.setText(myInfo.getString("phone"));
            tvSex.setText(getSex(myInfo.getString("gender")));
            provinceCode = myInfo.getString("province_id");
            // A province id that is empty or "0" counts as no area, so the address view is left as
            // is and cityCode stays null.
            if (!TextUtils.isEmpty(provinceCode)&&!TextUtils.equals(provinceCode, "0")) {
                cityCode=myInfo.getString("city_id");
                ProvinceNode province = SG.getAreaTree().getChild(provinceCode);
                // The address text is the province node and its city child node joined by a space,
                // using their string form.
                tvAddress.setText(province+" "+String.valueOf(province.getChild(cityCode)));
            }
            tvBirthday.setText(myInfo.getString("birthday"));
            tvReallyName.setText(myInfo.getString("real_name"));
            tvReceiveAddress.setText(myInfo.getString("shipping_address"));
            tvText.setText(myInfo.getString("description"));
        }
    }

    /**
     * Maps the stored gender code to a label: "m" gives 男, "f" gives 女, and any other value gives
     * 保密.
     */
    private String getSex(String gender) {
        return gender.equals("m") ? "男" : gender.equals("f") ? "女" : "保密";
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.my_host_1:
                // Only the crop callback does work here; the select and camera callbacks are
                // empty.
                dialog = new SelectImageDialog(this) {

                    @Override
                    protected void onSelectResult(ArrayList<String> selectedPath) {

                    }

                    @Override
                    protected void onCropResult(Uri uri) {
                        // The cropped image is only stored and shown at this point: its uri goes
                        // into myInfo under my_head_path and into imageUri, and the upload waits
                        // for onDestroy.
                        myInfo.put("my_head_path", uri.toString());
                        imageUri = uri;
                        OWImages.showUri(MyHostActivity.this, ivIcon, uri);

                        try {
                            // Posts a DeleteEvent tagged "pic" on the app event bus; an exception
                            // is passed to the app info handler so it does not abort the crop
                            // result.
                            App.getEventBus().post(new Event.DeleteEvent("pic"));
                        } catch (Exception e) {
                            App.getInfoHandler().handleException(e);
                        }

                    }

                    @Override
                    protected void onCameraResult(File tmpFile) {

                    }
                };
                dialog.show();
                break;
            case R.id.my_host_2:
                // 修改用户名
                setTextInfor("用户名", tvName, "nick");
                break;
            case R.id.my_host_3:
                // 修改手机号码
                setTextInfor("手机号码", tvTel, "phone");
                break;
            case R.id.my_host_4:
                // 性别
                selectSex();
                break;
            case R.id.my_host_5:
                // 省份地址
                startActivityForResult(new Intent(MyHostActivity.this, SelectProvinceActivity.class), 20);
                break;
            case R.id.my_host_6:
                // 生日
                selectBirthday();
                break;
            case R.id.my_host_7:
                // 修改真实姓名
                setTextInfor("真实姓名", tvReallyName, "real_name");
                break;
            case R.id.my_host_8:
                // 修改收货地址
                setTextInfor("收货地址", tvReceiveAddress, "shipping_address");
                break;
            case R.id.my_host_9:
                // 修改个人签名
                setTextInfor("个人签名", tvText, "description");
                break;
        }
    }

    // 修改编辑信息弹出框
    private void setTextInfor(String title, final TextView tv, final String key) {

        // The dialog's edit field starts with tv's current text. On confirm, the trimmed text is
        // stored under key in both data and myInfo, while tv shows the untrimmed text.
        View v = View.inflate(this, R.layout.dialog_select_text, null);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER_VERTICAL;// 布局垂直居中
        v.setLayoutParams(lp);
        final EditText dt = (EditText) v.findViewById(R.id.tv_text);
        dt.setText(tv.getText());
        // Puts the cursor after the existing text so typing appends to it.
        dt.setSelection(tv.getText().toString().length());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setView(v);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // For the phone key, input that fails Helper.isMobileNO shows a message and clears
                // the view, and nothing is stored in data or myInfo.
                if (key.equals("phone") && !Helper.isMobileNO(dt.getText().toString())) {
                    App.getInfoHandler().showMessage("手机号码格式不正确!");
                    dialog.cancel();
                    tv.setText("");
                } else {
                    dialog.cancel();
                    tv.setText(dt.getText().toString());
                    data.put(key, dt.getText().toString().trim());
                    myInfo.put(key, dt.getText().toString().trim());
                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.create().show();
        // Focus and the soft keyboard are requested from a Runnable posted 100 ms after show(),
        // instead of in the same pass that shows the dialog.
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        dt.postDelayed(new Runnable() {
            public void run() {
                dt.requestFocus();
                imm.showSoftInput(dt, 0);
            }
        }, 100);

    }

    // 选择性别
    private void selectSex() {
        // Any label other than 男, including 保密 or an empty label, preselects 女 at index 1.
        if (tvSex.getText().equals("男")) {
            sexIndex = 0;
        } else {
            sexIndex = 1;
        }
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("请选择性别");
        String[] sex = {"男", "女"};
        b.setSingleChoiceItems(sex, sexIndex, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A tap only records the choice; nothing is saved until the confirm button is
                // pressed.
                sexIndex = which;
            }
        });
        b.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // Index 0 saves "m" and any other index saves "f", the same codes that getSex
                // reads back.
                if (sexIndex == 0) {
                    tvSex.setText("男");
                    data.put("gender", "m");
                    myInfo.put("gender", "m");
                } else {
                    tvSex.setText("女");
                    data.put("gender", "f");
                    myInfo.put("gender", "f");
                }
            }
        });
        b.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        b.create().show();
    }

    // 选择生日
    private void selectBirthday() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View v = View.inflate(this, R.layout.dialog_select_time, null);
        final DatePicker datePicker = (DatePicker) v.findViewById(R.id.date_picker);
        // The picker always starts at 1990-01-01 (months are zero-based), not at the stored
        // birthday, and it cannot go past the current time.
        datePicker.init(1990, 0, 1, null);
        datePicker.setCalendarViewShown(false);
        datePicker.setMaxDate(System.currentTimeMillis());
        builder.setView(v);
        builder.setTitle("请选择日期");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                StringBuffer sb = new StringBuffer();
                // getMonth is zero-based, hence the +1; for example, year 1990, month 0 and day 1
                // format to 1990-01-01.
                sb.append(String.format("%d-%02d-%02d", datePicker.getYear(), datePicker.getMonth() + 1, datePicker
                        .getDayOfMonth()));
                tvBirthday.setText(sb.toString());
                data.put("birthday", sb.toString());
                myInfo.put("birthday", sb.toString());
                dialog.cancel();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is first handed to the image dialog, if one was created, so its picker and
        // crop steps can carry on.
        if(dialog!=null){
            dialog.onActivityResult(requestCode, resultCode, data);
        }
        // 20 is the request code used to start SelectProvinceActivity.
        if (requestCode == 20 && resultCode == RESULT_OK) {
            // The parameter named data shadows the field, so the field is reached as this.data
            // below. Both codes are written to this.data and to myInfo.
            provinceCode =data.getStringExtra("province_code");
            cityCode = data.getStringExtra("city_code");
            ProvinceNode province = SG.getAreaTree().getChild(provinceCode);
            tvAddress.setText(province+" "+String.valueOf(province.getChild(cityCode)));
            this.data.put("province_id", provinceCode);
            this.data.put("city_id", cityCode);
            myInfo.put("province_id", provinceCode);
            myInfo.put("city_id", cityCode);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (imageUri != null) {
            String path = imageUri.toString().replace("file://", "");
            File file = new File(path);
            new OldWineFile(App.getSuite().getIcc(), 4, file, "").upload(true);
            JPushIMManager.get().updateAvatar(file);
        }

        // One request carries user/set with the changed fields followed by user/profile; no
        // request is made when nothing was changed.
        if (data.length() > 0) {
            App.getSuite().getIcc().new TextRequest()
                    .append("user/set", data, null)
                    .append("user/profile", null, null)
                    .send(true, null);
        }
    }
}
