/*
 * Builds a post form from a category grid, a title, content and images, and sends the checked data
 * to the publish-finish screen. The category rows are created from the app's category list in
 * onCreate, before the other views are looked up. The row listener stores the tapped category in a
 * shared field that both exitCheck and the publish branch of onClick read. As on the invitation
 * form, both back paths go through exitCheck, and image results are forwarded to the grid.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.common.Helper;
import com.galleno.android.oldwine.model.Publisher;
import com.galleno.android.oldwine.widget.CategoryRow;
import com.galleno.android.oldwine.widget.Head;
import com.galleno.android.oldwine.widget.PublishImageSelecter;

import java.util.ArrayList;
import java.util.List;

import lib.common.model.json.JSONArray;
import lib.common.model.json.JSONObject;

public class PublishPostActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout categoryLayout;
    /**
     * Every category row created, kept so that a tap in any row can reset the style of all rows.
     */
    private List<CategoryRow> rowList;
    /**
     * The tapped category view; it stays null until a category is tapped, and its Integer tag is
     * passed to publishPost.
     */
    private TextView selectedCategoryView;
    private PublishImageSelecter grid;
    private EditText etTitle;
    private EditText etContent;
    private boolean isPublish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_post);
        rowList = new ArrayList<CategoryRow>();
        categoryLayout = (LinearLayout) findViewById(R.id.post_pager_classify);

        initCategory();
        grid = (PublishImageSelecter) findViewById(R.id.post_pager_grid);
        findViewById(R.id.tv_publish).setOnClickListener(this);
        etTitle = (EditText) findViewById(R.id.et_title);
        etTitle.setCursorVisible(false);
        etTitle.setOnClickListener(this);
        etContent = (EditText) findViewById(R.id.et_content);

        Head head = (Head) findViewById(R.id.head);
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

    private boolean exitCheck() {
        // A chosen category counts as unsaved input along with images, title and content. In that
        // case the user must confirm in the dialog, and the method returns false.
        if (!isPublish && (grid.getSelectedPath().length() > 0
                || selectedCategoryView != null ||
                !TextUtils.isEmpty(etTitle.getText()) ||
                !TextUtils.isEmpty(etContent.getText()))) {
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

    /**
     * Lays the categories out three per row: a new row starts at every index divisible by 3. Seven
     * categories give rows at indexes 0, 3 and 6, and the last row gets only slot 0. Nothing is
     * built when the suite returns no category array.
     */
    private void initCategory() {
        JSONArray mJs = App.getSuite().getCategories();
        if (mJs != null) {
            CategoryRow currentRow = null;
            for (int i = 0; i < mJs.length(); i++) {
                if (i % 3 == 0) {
                    currentRow = new CategoryRow(this);
                    // Each row's listener records the tapped view first, then calls
                    // setDefaultStyle on every row in rowList.
                    currentRow.setListener(new CategoryRow.ClickTextListener() {
                        @Override
                        public void click(View selectedView) {
                            selectedCategoryView = (TextView) selectedView;
                            for(CategoryRow tv :rowList){
                                tv.setDefaultStyle();
                            }
                        }
                    });
                    categoryLayout.addView(currentRow);
                    rowList.add(currentRow);
                }
                JSONObject obj = mJs.getJSONObject(i);
                // i % 3 picks the slot within the current row. The row always exists here, because
                // index 0 creates one before any category is placed.
                currentRow.setCategory(i % 3, obj.getInt("c_id"), obj.getString("c_name"));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        grid.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_publish:
                // The category is checked before the login check, so a missing category is
                // reported even for a user who is not logged in.
                if (selectedCategoryView == null) {
                    App.getInfoHandler().showMessage("请选择分类");
                } else if (Helper.loginCheck(this)) {
                    String title = Helper.emptyCheck(etTitle, "标题");
                    if (title == null)
                        break;
                    String content = Helper.emptyCheck(etContent, "内容");
                    if (content == null)
                        break;
                    // 选择图片
                    if (grid.getSelectedPath().length() == 0) {
                        App.getInfoHandler().showMessage("请选择图片");
                        break;
                    }
                    // 成功之后
                    Publisher p = Publisher.publishPost((Integer) selectedCategoryView.getTag(),
                            title, content, grid.getSelectedPath());
                    // The posts endpoint tag and the serialized request go to the finish screen,
                    // and this form closes.
                    startActivity(new Intent(this, PublishFinishActivity.class).putExtra("publish_tag", "posts/publish").putExtra("publish_data", p.getData().toString()));
                    finish();
                }
                break;
            case R.id.et_title:
                etTitle.setCursorVisible(true);
                break;
        }
    }

    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
}
