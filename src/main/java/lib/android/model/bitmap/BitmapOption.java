/*
 * Declares two hooks: one given a BitmapThumb, one returning an Activity.
 */
package lib.android.model.bitmap;

import android.app.Activity;

public interface BitmapOption
{
	void diyThumb(BitmapThumb bt);

	Activity getActivity();
}
