/*
 * Loads a bitmap from a relative URL, a file or a Uri into one ImageView through the suite's
 * BitmapLoader base class. While loading and on error, the view shows a placeholder: the face
 * drawable when isHead is set, the default picture otherwise. show then puts the loaded bitmap in.
 */
package com.galleno.android.oldwine.model;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.R;

import java.io.File;

import lib.android.model.suite.AndroidSuite;

public class OWBitmapLoader extends AndroidSuite.BitmapLoader
{
	private boolean isHead;
	private ImageView iv;

	public OWBitmapLoader(Activity activity, String relativeUrl, ImageView iv, boolean isHead)
	{
		// Qualified superclass constructor call, which makes the App suite the enclosing instance
		// of the inner BitmapLoader.
		App.getSuite().super(activity, relativeUrl);
		this.isHead = isHead;
		this.iv = iv;
	}

	public OWBitmapLoader(Activity activity, File file, ImageView iv, boolean isHead)
	{
		App.getSuite().super(activity, file);
		this.isHead = isHead;
		this.iv = iv;
	}

	public OWBitmapLoader(Activity activity, Uri uri, ImageView iv, boolean isHead)
	{
		App.getSuite().super(activity, uri);
		this.isHead = isHead;
		this.iv = iv;
	}

	@Override
	protected void onStartLoading(Bitmap cachedValue)
	{
		// cachedValue is ignored; the placeholder is set each time loading starts.
		iv.setImageResource(isHead ? R.drawable.face : R.drawable.default_pic);
	}

	@Override
	protected void show(Bitmap bmp)
	{
		iv.setImageBitmap(bmp);
	}

	@Override
	protected void onError()
	{
		iv.setImageResource(isHead ? R.drawable.face : R.drawable.default_pic);
	}
}
