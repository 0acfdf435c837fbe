/*
 * Exercises the photo entry view's two ways of picking images. Tapping the entry opens a chooser
 * dialog. Its gallery button starts the multi-image selector and its camera button starts an
 * image-capture activity, each for a result. The test feeds each result back through
 * onActivityResult and reads getSelectPath. JUnit builds a new instance for each test, so the
 * activity and entry fields are fresh each time, while the provider's static list is cleared by
 * hand.
 */
package com.galleno.android.oldwine.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.galleno.android.oldwine.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotoEntryTest
{
	private final Activity a = Robolectric.buildActivity(Activity.class).setup().get();
	private final PhotoEntry entry = new PhotoEntry(a, null);

	/** Taps the entry, then the chooser's button; returns the started request. */
	private ShadowActivity.IntentForResult choose(int button)
	{
		entry.performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(button).performClick();
		// The chooser must close itself once one of its buttons is used.
		assertFalse(d.isShowing());
		// Null when nothing was started, which is how the missing-camera case shows up.
		return shadowOf(a).getNextStartedActivityForResult();
	}

	@Test
	public void galleryPickReplacesTheSelectionAndIsOfferedAgain()
	{
		entry.setPhotoNum(3);
		ShadowActivity.IntentForResult r = choose(R.id.choose_by_local);
		assertEquals(PhotoEntry.REQUEST_IMAGE, r.requestCode);
		assertEquals(MultiImageSelectorActivity.class.getName(), r.intent.getComponent().getClassName());
		// The limit set by setPhotoNum reaches the selector; the default of 9 given here would
		// only appear if the extra were absent.
		assertEquals(3, r.intent.getIntExtra("max_select_count", 9));
		assertFalse(r.intent.getBooleanExtra("show_camera", true));
		// With nothing picked yet, no earlier selection is passed.
		assertNull(r.intent.getStringArrayListExtra("default_list"));
		ArrayList<String> picked = new ArrayList<String>(Arrays.asList("/sdcard/a.jpg", "/sdcard/b.jpg"));
		entry.onActivityResult(PhotoEntry.REQUEST_IMAGE, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", picked));
		assertEquals(picked, entry.getSelectPath());
		// Opening the gallery again hands the current selection back as the preselected list.
		assertEquals(picked, choose(R.id.choose_by_local).intent.getStringArrayListExtra("default_list"));
	}

	/** The device's media store as far as the platform calls it for a file:// camera output (targetSdk below 30). */
	public static class Media extends ContentProvider
	{
		/**
		 * Static because the platform, not the test, creates the provider instance; it gathers the
		 * arg of every call so the test can see which file paths went through.
		 */
		static final List<String> scanned = new ArrayList<String>();

		@Override
		public Bundle call(String method, String arg, Bundle extras)
		{
			scanned.add(arg);
			Bundle out = new Bundle();
			// Answers each call with an image content URI whose id is the number of calls so far,
			// e.g. 1 for the first, so no two answers are alike.
			out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, scanned.size()));
			return out;
		}

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			return null;
		}

		@Override
		public String getType(Uri uri)
		{
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			return 0;
		}
	}

	@Test
	public void cameraShotBecomesTheSelectionACancelledOneIsDeletedAndWithoutCameraAToastShows()
	{
		Media.scanned.clear();
		// Before any camera activity is registered, the camera button starts nothing and a toast
		// with the no-camera message shows instead.
		assertNull(choose(R.id.choose_by_camera));
		assertEquals(a.getString(R.string.msg_no_camera), ShadowToast.getTextOfLatestToast());
		ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Shoot");
		shadowOf(a.getPackageManager()).addActivityIfNotPresent(camera);
		IntentFilter f = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		// Implicit intents resolve only to filters carrying the default category, so without it
		// the capture action would still find nothing.
		f.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(a.getPackageManager()).addIntentFilterForActivity(camera, f);
		// Registered under the media store's authority so the call made for the camera output file
		// lands in Media.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		ShadowActivity.IntentForResult r = choose(R.id.choose_by_camera);
		assertEquals(PhotoEntry.REQUEST_CAMERA, r.requestCode);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, r.intent.getAction());
		entry.onActivityResult(PhotoEntry.REQUEST_CAMERA, Activity.RESULT_OK, null);
		// A successful shot with no result data still selects the output file, and its path is the
		// one the provider received.
		assertEquals(Media.scanned, entry.getSelectPath());

		choose(R.id.choose_by_camera);
		// Starting the camera again already made a second provider call, so index 1 is this shot's
		// file, which exists before any result arrives.
		File cancelled = new File(Media.scanned.get(1));
		assertTrue(cancelled.exists());
		entry.onActivityResult(PhotoEntry.REQUEST_CAMERA, Activity.RESULT_CANCELED, null);
		assertFalse(cancelled.exists());
		// A cancelled shot deletes its file and leaves the earlier selection as it was.
		assertEquals(Media.scanned.subList(0, 1), entry.getSelectPath());
	}
}
