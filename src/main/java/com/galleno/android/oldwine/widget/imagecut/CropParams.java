package com.galleno.android.oldwine.widget.imagecut;

import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * Where one crop session writes its picture: a file:// Uri, new for every instance so a cached
 * bitmap of an earlier crop is never shown instead.
 */
public class CropParams {

    /**
     * Camera output and crop output (square JPEG).
     */
    public Uri uri;

    public CropParams() {
        File dir = new File(Environment.getExternalStorageDirectory(), "OldWine");
        dir.mkdirs();
        uri = Uri.fromFile(new File(dir, "crop_" + System.currentTimeMillis() + ".jpg"));
    }
}
