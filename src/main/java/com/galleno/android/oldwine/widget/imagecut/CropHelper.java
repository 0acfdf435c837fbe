package com.galleno.android.oldwine.widget.imagecut;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Square picture cropping through the system's camera, gallery and crop activities. Request code
 * 128 is a camera shot, 127 a finished crop; both write to CropParams.uri.
 */
public class CropHelper {

    private static final int REQUEST_CROP = 127;
    private static final int REQUEST_CAMERA = 128;

    public static Intent buildCaptureIntent(Uri output) {
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output);
    }

    /**
     * Picks a gallery image and crops it into params.uri in one step.
     */
    public static Intent buildCropFromGalleryIntent(CropParams params) {
        return crop(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), params.uri);
    }

    private static Intent crop(Intent intent, Uri output) {
        return intent.putExtra("crop", "true").putExtra("aspectX", 1).putExtra("aspectY", 1)
                .putExtra("outputX", 300).putExtra("outputY", 300).putExtra("scale", true)
                .putExtra("return-data", false).putExtra(MediaStore.EXTRA_OUTPUT, output)
                .putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())
                .putExtra("noFaceDetection", true);
    }

    /**
     * Other request codes and a null handler are ignored. A camera shot goes on to the crop
     * step; anything but RESULT_OK counts as a cancel.
     */
    public static void handleResult(CropHandler handler, int requestCode, int resultCode, Intent data) {
        if (handler == null || (requestCode != REQUEST_CROP && requestCode != REQUEST_CAMERA)) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            handler.onCropCancel();
        } else if (requestCode == REQUEST_CROP) {
            handler.onPhotoCropped(handler.getCropParams().uri);
        } else {
            Uri uri = handler.getCropParams().uri;
            try {
                handler.getContext().startActivityForResult(
                        crop(new Intent("com.android.camera.action.CROP").setDataAndType(uri, "image/*"), uri), REQUEST_CROP);
            } catch (ActivityNotFoundException e) {
                handler.onCropFailed("无法裁剪图片");
            }
        }
    }
}
