package lib.android.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import java.io.File;

public class CommonUtils
{
	/**
	 * Starts or stops the view's loading animation: a frame animation drawable is run itself,
	 * any other image spins endlessly, one turn a second.
	 */
	public static void switchAnimation(ImageView v, boolean start)
	{
		Drawable d = v.getDrawable();
		if (d instanceof AnimationDrawable)
		{
			if (start)
				((AnimationDrawable) d).start();
			else
				((AnimationDrawable) d).stop();
		}
		else if (start)
		{
			RotateAnimation ra = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			ra.setDuration(1000);
			ra.setRepeatCount(Animation.INFINITE);
			ra.setInterpolator(new LinearInterpolator());
			v.startAnimation(ra);
		}
		else
		{
			v.clearAnimation();
		}
	}

	/**
	 * Starts the camera app writing its photo to output.
	 * @return false, starting nothing, when no camera app is installed.
	 */
	public static boolean requestCamera(Activity activity, File output, int requestCode)
	{
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (intent.resolveActivity(activity.getPackageManager()) == null)
			return false;
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
		activity.startActivityForResult(intent, requestCode);
		return true;
	}
}
