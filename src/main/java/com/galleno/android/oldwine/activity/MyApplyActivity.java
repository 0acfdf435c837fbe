/*
 * Collects a real name, phone number, optional shop address and up to four photos for a personal
 * or a store certification request, submits them through ApplyHelper and then hands over to the
 * MyApplying screen. A click on one of the four image views sets imageType and opens a single
 * shared SelectImageDialog. The dialog's gallery and camera callbacks read imageType to decide
 * which File field and preview get the picture. onActivityResult forwards results to that dialog,
 * and post() reads the radio buttons to decide which fields are required.
 */
package com.galleno.android.oldwine.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.common.Helper;
import com.galleno.android.oldwine.common.LocationManager;
import com.galleno.android.oldwine.common.OWImages;
import com.galleno.android.oldwine.model.ApplyHelper;
import com.galleno.android.oldwine.model.SelectImageDialog;

import java.io.File;
import java.util.ArrayList;

import lib.common.model.json.JSONObject;

/**
 * 我要认证页面
 *
 */
public class MyApplyActivity extends BaseActivity implements View.OnClickListener {

	private EditText etName, etTel, etAddress; // 姓名 电话 地址
	private ImageView ivFace, ivId, ivStoreFace, ivStoreId; // 个人头像 个人身份证 店铺门头
															// 店铺证件
	private TextView tvPost;// 提交审核按钮
	private RadioButton rtnPerson, rtnStore; // 个人认证 店铺认证

	private LinearLayout layoutStore;

	private String tel, name, address;// 信息的三个参数
	private TextView tvTip;
	/**
	 * Photo slot the next dialog result fills: 1 personal face, 2 ID, 3 store front, 4 store
	 * document; onClick sets it just before calling selectPicture.
	 */
	private int imageType;
	/**
	 * Created on the first selectPicture call and reused afterwards, so its callbacks always read
	 * the current imageType.
	 */
	private com.galleno.android.oldwine.model.SelectImageDialog dialog;
	/**
	 * Shared profile object from the App suite; post() writes the submitted name, phone and
	 * accredited=3 straight into it.
	 */
	private JSONObject myinfo;

	/**
	 * Each photo field stays null until a picture is picked for its slot, and post() treats null
	 * as missing.
	 */
	private File imageFaceFile;
	private File imageIdFile;
	private File imageStoreFace;
	private File imageStoreId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_my_apply);
		// Location is requested on entry so that a store application can check isLocationValid at
		// submit time.
		LocationManager.get().getLocation(false); // 去定位

		init();
	}

	private void init() {
		etName = (EditText) findViewById(R.id.et_name);
		etTel = (EditText) findViewById(R.id.et_tel);
		etAddress = (EditText) findViewById(R.id.et_address);
		ivFace = (ImageView) findViewById(R.id.tv_face_pic);
		ivId = (ImageView) findViewById(R.id.tv_id_pic);
		ivStoreFace = (ImageView) findViewById(R.id.tv_store_face);
		ivStoreId = (ImageView) findViewById(R.id.tv_store_id);
		tvPost = (TextView) findViewById(R.id.tv_post);
		rtnPerson = (RadioButton) findViewById(R.id.btn_person);
		rtnStore = (RadioButton) findViewById(R.id.btn_store);
		tvTip = (TextView) findViewById(R.id.tip);
		layoutStore = (LinearLayout) findViewById(R.id.layout_store);

		ivFace.setOnClickListener(this);
		ivId.setOnClickListener(this);
		tvPost.setOnClickListener(this);
		ivStoreFace.setOnClickListener(this);
		ivStoreId.setOnClickListener(this);
		rtnPerson.setOnClickListener(this);
		rtnStore.setOnClickListener(this);

		// Prefills name and phone from the cached profile; empty values leave the inputs blank.
		myinfo = App.getSuite().getMyInfo();
		name = myinfo.getString("real_name");
		tel = myinfo.getString("phone");

		if (!TextUtils.isEmpty(name)) {
			etName.setText(name);
		}

		if (!TextUtils.isEmpty(tel)) {
			etTel.setText(tel);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_person:// 普通认证
			// Personal mode hides the address field, the store photo block and the tip; any values
			// already entered stay in place but are neither checked nor sent in this mode.
			etAddress.setVisibility(View.GONE);

			layoutStore.setVisibility(View.GONE);
			tvTip.setVisibility(View.GONE);
			break;
		case R.id.btn_store:// 店铺认证
			etAddress.setVisibility(View.VISIBLE);
			layoutStore.setVisibility(View.VISIBLE);
			tvTip.setVisibility(View.VISIBLE);
			break;
		case R.id.tv_face_pic:
			imageType = 1;
			selectPicture();
			break;
		case R.id.tv_id_pic:
			imageType = 2;
			selectPicture();
			break;
		case R.id.tv_store_face:
			imageType = 3;
			selectPicture();
			break;
		case R.id.tv_store_id:
			imageType = 4;
			selectPicture();
			break;
		case R.id.tv_post:
			post();
			break;
		}
	}

	private void post() {
		// The three inputs are read again and trimmed, so entries made only of spaces count as
		// empty.
		name = etName.getText().toString().trim();
		tel = etTel.getText().toString().trim();
		address = etAddress.getText().toString().trim();

		// 查看手机号码是否正确
		boolean checkTel = Helper.isMobileNO(tel);

		// The phone format is checked before either mode, and a failure here stops all further
		// validation.
		if (!checkTel) {
			App.getInfoHandler().showError("手机号码格式不正确。");
			return;
		}

		// 普通申请
		if (rtnPerson.isChecked()) {
			// Personal mode needs name, phone, ID photo and face photo; address and store photos
			// go to ApplyHelper as null, with false as the last flag.
			if (TextUtils.isEmpty(tel) || TextUtils.isEmpty(name)
					|| imageIdFile == null || imageFaceFile == null) {
				App.getInfoHandler().showError("信息填写不完整.请重新填写。");
			} else {
				// 有这些信息,提交申请
				myinfo.put("accredited", 3);
				// The cached profile is updated before ApplyHelper.apply, so the pending screen
				// and later screens read the new name and phone from it.
				myinfo.put("real_name", name);
				myinfo.put("phone", tel);
				ApplyHelper.apply(name, tel, null, imageIdFile, imageFaceFile,
						null, null, false);
				// Closes this form and opens the pending screen, which shows the nick from the
				// same profile.
				finish();

				Intent intent = new Intent(this, MyApplying.class);
				startActivity(intent);
			}
		}

		// 店铺申请
		if (rtnStore.isChecked()) {

			// Store mode refuses to submit without a valid location from the request started in
			// onCreate.
			if (!LocationManager.get().isLocationValid()) {
				App.getInfoHandler().showError("获取当前定位失败，无法进行认证。");
				return;
			}

			// Store mode also requires the address and both store photos; true as the last
			// argument marks a store application.
			if (TextUtils.isEmpty(tel) || TextUtils.isEmpty(name)
					|| TextUtils.isEmpty(address) || imageIdFile == null
					|| imageFaceFile == null || imageStoreFace == null
					|| imageStoreId == null) {
				App.getInfoHandler().showError("信息填写不完整.请重新填写。");
			} else {
				myinfo.put("accredited", 3);
				myinfo.put("real_name", name);
				myinfo.put("phone", tel);
				ApplyHelper.apply(name, tel, address, imageIdFile,
						imageFaceFile, imageStoreId, imageStoreFace, true);
				finish();

				Intent intent = new Intent(this, MyApplying.class);
				startActivity(intent);

			}
		}
	}

	// 弹出选择下拉框,注册点击回调方法
	private void selectPicture() {

		if (this.dialog == null) {
			this.dialog = new SelectImageDialog(this, null, 1) {

				@Override
				protected void onSelectResult(ArrayList<String> selectedPath) {
					// Only exactly one selected path is accepted; any other count leaves all
					// fields and previews unchanged.
					if (selectedPath.size() != 1)
						return;

					ImageView iv = null;
					// imageType is always 1 to 4 here because only the four image clicks open the
					// dialog, so one branch always sets iv.
					if (imageType == 1) {
						imageFaceFile = new File(selectedPath.get(0));
						iv = ivFace;

					} else if (imageType == 2) {
						imageIdFile = new File(selectedPath.get(0));
						iv = ivId;

					} else if (imageType == 3) {
						imageStoreFace = new File(selectedPath.get(0));
						iv = ivStoreFace;
					} else if (imageType == 4) {
						imageStoreId = new File(selectedPath.get(0));
						iv = ivStoreId;
					}
					OWImages.showFile(MyApplyActivity.this, iv, new File(
							selectedPath.get(0)), false, false);
				}

				@Override
				protected void onCameraResult(File tmpFile) {
					// Same routing as the gallery case, but the camera's temporary file itself is
					// kept as the photo to upload.
					ImageView iv = null;
					if (imageType == 1) {
						imageFaceFile = tmpFile;
						iv = ivFace;
					} else if (imageType == 2) {
						imageIdFile = tmpFile;
						iv = ivId;
					} else if (imageType == 3) {
						imageStoreFace = tmpFile;
						iv = ivStoreFace;
					} else if (imageType == 4) {
						imageStoreId = tmpFile;
						iv = ivStoreId;
					}
					OWImages.showFile(MyApplyActivity.this, iv, tmpFile, true,
							false);
				}

				@Override
				protected void onCropResult(Uri uri) {
				}
			};
		}
		this.dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result goes to the dialog so its camera or gallery callback can fire; before the
		// first selectPicture call there is no dialog and results are dropped.
		if (this.dialog != null)
			this.dialog.onActivityResult(requestCode, resultCode, data);
	}
}
