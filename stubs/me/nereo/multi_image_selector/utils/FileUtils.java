// Stand-in for the multi-image-selector library: file helpers.
package me.nereo.multi_image_selector.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils {
	/** A new (not yet created) jpg file for a camera shot: in the external Pictures dir, else in the cache dir. */
	public static File createTmpFile(Context context) {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !dir.isDirectory() && !dir.mkdirs())
			dir = context.getCacheDir();
		String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		return new File(dir, "multi_image_" + time + ".jpg");
	}
}
