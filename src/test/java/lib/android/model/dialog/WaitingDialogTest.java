/*
 * Checks the waiting dialog's cancel path: a back press closes it and calls onUserCancel with the
 * tag set last, while dismissing it in code calls nothing.
 */
package lib.android.model.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WaitingDialogTest
{
	@Test
	public void backPressCancelsWithTheLatestTagAndDismissDoesNot()
	{
		final long[] cancelled = {-1};
		WaitingDialog wd = new WaitingDialog()
		{
			@Override
			protected void onUserCancel(long time)
			{
				cancelled[0] = time;
			}
		};
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// Dismissing before anything has been shown must not fail.
		wd.dismiss();
		wd.show(a, "登录", "请稍候");
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		// The tag is set after show and still reaches the cancel callback.
		wd.setTag(7);
		d.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(d.isShowing());
		assertEquals(7, cancelled[0]);

		wd.setTag(8);
		wd.show(a, "登录", "请稍候");
		wd.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Still 7: dismiss does not count as a user cancel, so tag 8 is never reported.
		assertEquals(7, cancelled[0]);
	}
}
