/*
 * Collects a profile (avatar, nickname, gender, province and city) and submits it, either for a
 * new account or, when a "my_info" JSON extra is present, to edit existing data that prefills the
 * avatar, nickname and gender. Clicks open an image picker, start the area selection screen or
 * validate and save. The area screen reports back through onActivityResult, which fills
 * provinceCode and cityCode. Saving sends "user/set" and "user/profile" in one batched request;
 * the hook on "user/set" sets saved, which later decides whether the screen closes. A chosen
 * avatar is uploaded separately at the same time.
 */
package com.galleno.android.oldwine.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.common.Helper;
import com.galleno.android.oldwine.common.JPushIMManager;
import com.galleno.android.oldwine.common.OWImages;
import com.galleno.android.oldwine.common.SG;
import com.galleno.android.oldwine.model.OldWineFile;
import com.galleno.android.oldwine.model.OldWineRequestDataHook;
import com.galleno.android.oldwine.model.RequestListenDialog;
import com.galleno.android.oldwine.model.SelectImageDialog;
import com.galleno.android.oldwine.model.area.ProvinceNode;

import java.io.File;
import java.util.ArrayList;

import lib.android.widget.CircleImageView;
import lib.common.model.communication.entity.SuperposedRequestListener;
import lib.common.model.json.JSONObject;

public class RegisterGuide extends BaseActivity implements View.OnClickListener {
    private CircleImageView ivHead;
    private EditText etNickname;
    private TextView tvSelectArea;
    private RadioGroup rgGender;
    /**
     * Set from either the picker or the camera, whichever ran last; stays null if no new avatar
     * was chosen, and then nothing is uploaded on save.
     */
    private File image;

    /**
     * Filled only from the area screen's result; the edit prefill does not set them, so
     * provinceCode is null until an area is picked and saving stays blocked until then.
     */
    private String provinceCode, cityCode;
    /**
     * Written by the "user/set" success hook and read by the runnable posted after the batch
     * finishes; it stays false after a failed save, so the screen stays open.
     */
    private boolean saved;
    /**
     * Created lazily on the first avatar click and kept, so onActivityResult can forward camera
     * and gallery results to the same instance.
     */
    private SelectImageDialog dialog;
    RequestListenDialog mRequestListenDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_guide);

        ivHead = (CircleImageView) findViewById(R.id.iv_head);
        ivHead.setOnClickListener(this);

        etNickname = (EditText) findViewById(R.id.et_nickname);

        tvSelectArea = (TextView) findViewById(R.id.tv_select_area);
        tvSelectArea.setOnClickListener(this);

        rgGender = (RadioGroup) findViewById(R.id.rg_gender);

        findViewById(R.id.btn_save).setOnClickListener(this);

        mRequestListenDialog = new RequestListenDialog(this, "请求中");

        // 编辑我的资料:用已有资料预填表单
        if (getIntent().hasExtra("my_info")) {
            JSONObject jo = new JSONObject(getIntent().getStringExtra("my_info"));
            OWImages.showUrl(this, ivHead, jo.getString("face"), true);
            etNickname.setText(jo.getString("nick"));
            RadioButton rbMale = (RadioButton) findViewById(R.id.rb_male);
            RadioButton rbFemale = (RadioButton) findViewById(R.id.rb_female);
            // Any gender value other than "m", including a missing one, checks the female button.
            if ("m".equals(jo.getString("gender"))) rbMale.setChecked(true);
            else rbFemale.setChecked(true);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_head:
                if (dialog == null)
                    dialog = new SelectImageDialog(this, null, 1) {
                        @Override
                        protected void onSelectResult(ArrayList<String> selectedPath) {
                            // Accepts only a result of exactly one path; an empty selection keeps
                            // the previously chosen image.
                            if (selectedPath.size() == 1) {
                                image = new File(selectedPath.get(0));
                                OWImages.showFile(RegisterGuide.this, ivHead, new File(selectedPath.get(0)), true, false);
                            }
                        }

                        @Override
                        protected void onCameraResult(File tmpFile) {
                            image = tmpFile;
                            OWImages.showFile(RegisterGuide.this, ivHead, tmpFile, true, false);
                        }

                        @Override
                        protected void onCropResult(Uri uri) {

                        }
                    };
                dialog.show();
                break;
            case R.id.tv_select_area:
                // The request code 0x14 must match the check in onActivityResult, or the chosen
                // area is never read.
                startActivityForResult(new Intent(this, SelectProvinceActivity.class), 0x14);
                break;
            case R.id.btn_save:
                // A null result means the nickname check failed, and nothing is sent.
                String nickname = Helper.emptyCheck(etNickname, "昵称");
                if (nickname != null) {
                    // getCheckedRadioButtonId returns -1 when no button is checked, so a negative
                    // id means no gender was chosen.
                    if (rgGender.getCheckedRadioButtonId() < 0) {  // 判断性别
                        App.getInfoHandler().showError("请选择性别");
                        break;
                    }
                    // Only the province is required; cityCode is sent as it is, even if it is
                    // null.
                    if (provinceCode == null) {  // 判断地区是否为空

                        App.getInfoHandler().showError("请选择地区");
                        break;
                    }
                    // Gender maps to "m" only for the male button; for example, with the female
                    // button checked, the payload is nick, "f", province_id and city_id.
                    JSONObject data = new JSONObject().put("nick", nickname)
                            .put("gender", rgGender.getCheckedRadioButtonId() == R.id.rb_male ? "m" : "f")
                            .put("province_id", provinceCode)
                            .put("city_id", cityCode);
                    // Both calls go out in one send: "user/set" carries the form and the hook, and
                    // "user/profile" has no data or hook, so the profile is read again after the
                    // update.
                    App.getSuite().getIcc().new TextRequest()
                            .append("user/set", data, new OldWineRequestDataHook() {
                                @Override
                                protected void onBusinessSuccess(Object data) {
                                    App.getInfoHandler().showMessage("注册完成");
                                    saved = true;
                                }
                            })
                            .append("user/profile", null, null)
                            .send(true, new SuperposedRequestListener() {
                        @Override
                        public void onFinish(Object data) {
                            super.onFinish(data);
                            if (mRequestListenDialog != null && mRequestListenDialog.isShowing()) {
                                mRequestListenDialog.dismiss();
                            }
                            // Only a saved profile closes this screen with result code 102, once
                            // the profile is read again; after a refusal it stays with what was
                            // entered. The hook that tells is posted to the main thread, so this
                            // follows it there.
                            App.getSuite().getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (saved) {
                                        setResult(102,new Intent().putExtra("test","test"));
                                        finish();
                                    }
                                }
                            });
                        }
                    }.setBackedListener(mRequestListenDialog));
                    // The avatar upload starts right after the batch is sent, without waiting for
                    // its result, so it runs even if the profile update is refused.
                    if (image != null) {
                        new OldWineFile(App.getSuite().getIcc(), 4, image, "").upload(true);
                        JPushIMManager.get().updateAvatar(image);
                    }
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the image dialog first, so camera and gallery returns reach it; the
        // area result is then handled separately by its request code.
        if (dialog != null) dialog.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0x14 && resultCode == RESULT_OK) {
            provinceCode = data.getStringExtra("province_code");
            cityCode = data.getStringExtra("city_code");
            // The label joins the province node and its city child with a space, using each node's
            // string form.
            ProvinceNode province = SG.getAreaTree().getChild(provinceCode);
            tvSelectArea.setText(province + " " + province.getChild(cityCode));
        }
    }
}
