package com.galleno.android.oldwine.widget.imagecut;

import android.app.Activity;
import android.net.Uri;

/**
 * Receives the outcome of CropHelper.handleResult.
 */
public interface CropHandler {

    void onPhotoCropped(Uri uri);

    void onCropFailed(String message);

    void onCropCancel();

    CropParams getCropParams();

    /**
     * Starts the crop step after a camera shot.
     */
    Activity getContext();
}
