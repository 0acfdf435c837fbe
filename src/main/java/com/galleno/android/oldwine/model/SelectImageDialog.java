/*
 * Offers a dialog for picking an image either from the camera or from local storage, and the
 * constructor chosen fixes the mode. In the first mode a photo or a gallery image goes through a
 * crop flow, and the cropped uri reaches onCropResult. In the second mode the camera writes to a
 * temporary file and a multi-image selector handles local picks, and the results reach
 * onCameraResult or onSelectResult. The hosting activity must forward its onActivityResult here,
 * because every launched activity reports back to that activity. Codes 1 and 2 belong to the
 * second mode, and any other code goes to the crop helper.
 */
package com.galleno.android.oldwine.model;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.widget.imagecut.CropHandler;
import com.galleno.android.oldwine.widget.imagecut.CropHelper;
import com.galleno.android.oldwine.widget.imagecut.CropParams;

import java.io.File;
import java.util.ArrayList;

import lib.android.util.CommonUtils;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;
import me.nereo.multi_image_selector.utils.FileUtils;

public abstract class SelectImageDialog extends Dialog {

    /**
     * Set only by the first constructor; the second constructor leaves it null.
     */
    private CropHandler handler;

    /**
     * 【抽象】裁剪回调
     *
     * @param uri 被裁剪后的图像uri
     */
    protected abstract void onCropResult(Uri uri);

    /**
     * 【抽象】选择回调
     *
     * @param pathL 被选择的图片结果
     */
    protected abstract void onSelectResult(ArrayList<String> pathL);

    /**
     * 【抽象】照相回调
     *
     * @param file 照相的临时文件
     */
    protected abstract void onCameraResult(File file);

    /**
     * The temporary camera file from the second mode's camera button. onActivityResult hands it to
     * onCameraResult on success and deletes it otherwise; only the latest file is held.
     */
    private File tmpFile;

    public SelectImageDialog(final Activity context) {
        super(context, R.style.MyDialogStyle);

        // One CropParams object is shared by the handler and the camera button. The capture intent
        // and the crop handler therefore work on the same parameters, including the uri given to
        // the camera.
        final CropParams cropParams = new CropParams();

        handler = new CropHandler() {
            @Override
            public void onPhotoCropped(Uri uri) {
                // After a successful crop, the result is delivered and the dialog is then
                // cancelled. A failed or cancelled crop leaves the dialog open.
                onCropResult(uri);
                cancel();
            }

            @Override
            public void onCropFailed(String message) {
            }

            @Override
            public void onCropCancel() {
            }

            @Override
            public CropParams getCropParams() {
                return cropParams;
            }

            @Override
            public Activity getContext() {
                return context;
            }
        };

        View.OnClickListener camera = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = CropHelper.buildCaptureIntent(cropParams.uri);
                // Codes 128 and 127 fall to the default branch of onActivityResult, which hands
                // them to CropHelper.handleResult along with the handler.
                context.startActivityForResult(intent, 128);
            }
        };

        View.OnClickListener local = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = CropHelper.buildCropFromGalleryIntent(cropParams);
                context.startActivityForResult(intent, 127);
            }
        };

        init(camera, local);
    }

    public SelectImageDialog(final Activity context, final ArrayList<String> selectedPath, final int maxNum) {
        super(context, R.style.MyDialogStyle);

        View.OnClickListener camera = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before launching, so it is gone when the camera returns.
                // requestCamera gets code 2, which matches the camera branch of onActivityResult,
                // and a false return only shows the no-camera toast.
                cancel();
                tmpFile = FileUtils.createTmpFile(context);
                if (!CommonUtils.requestCamera(context, tmpFile, 2)) {
                    Toast.makeText(context, R.string.msg_no_camera, Toast.LENGTH_SHORT).show();
                }
            }
        };

        View.OnClickListener local = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
                Intent intent = new Intent(context, MultiImageSelectorActivity.class);
                intent.putExtra("show_camera", false);
                intent.putExtra("max_select_count", maxNum);
                // 1 为多选，0 为单选
                intent.putExtra("select_count_mode", maxNum > 1 ? 1 : 0);
                // The earlier selection is passed only when it is non-empty, so the selector opens
                // with those images already chosen.
                if (null != selectedPath && selectedPath.size() > 0) {
                    intent.putExtra("default_list", selectedPath);
                }
                // Code 1 matches the selection branch of onActivityResult.
                context.startActivityForResult(intent, 1);
            }
        };

        init(camera, local);
    }

    private void init(View.OnClickListener camera, View.OnClickListener local) {
        setContentView(R.layout.dialog_choose_img);
        setCanceledOnTouchOutside(true);

        View.OnClickListener cancel = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        };

        // The outside area and the cancel button both just cancel the dialog.
        findViewById(R.id.other_view).setOnClickListener(cancel);
        findViewById(R.id.dialog_cancel).setOnClickListener(cancel);
        findViewById(R.id.choose_by_camera).setOnClickListener(camera);
        findViewById(R.id.choose_by_local).setOnClickListener(local);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1://选择图片后

                if (resultCode == Activity.RESULT_OK) {
                    // The selector returns its chosen paths under "select_result". A result other
                    // than RESULT_OK delivers nothing.
                    ArrayList<String> paths = data.getStringArrayListExtra("select_result");
                    onSelectResult(paths);
                }
                break;
            case 2://照相后
                if (resultCode == Activity.RESULT_OK) {
                    if (null != tmpFile) {
                        onCameraResult(tmpFile);
                    }
                } else {
                    // 如果没有正常的照片，直接把临时文件删除吧
                    if (null != tmpFile && tmpFile.exists()) {
                        tmpFile.delete();
                    }
                }
                break;
            default:
                // Any other code, including the crop flow's 127 and 128, goes to the crop helper,
                // which reports back through the handler.
                CropHelper.handleResult(handler, requestCode, resultCode, data);
                break;
        }
    }
}
