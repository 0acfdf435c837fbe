/*
 * Checks the text-input popup end to end: it is given a title and an initial text, gets a
 * listener, and is shown over the activity's content view. The test then drives the widgets of the
 * popup Robolectric recorded last.
 */
package com.galleno.android.oldwine.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galleno.android.oldwine.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InforDialogTest
{
	@Test
	public void okGivesTheTrimmedTextAndCancelIsReported()
	{
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// Both callbacks append here, so the final list shows what each one reported and in which
		// order.
		final List<String> got = new ArrayList<String>();
		InforDialog d = new InforDialog(a);
		d.initPop("修改昵称", "老酒");
		d.setBtListener(new InforDialog.onBtClickListener()
		{
			@Override
			public void ok(View v, String string)
			{
				got.add(string);
			}

			@Override
			public void cancle(View v)
			{
				got.add("cancel");
			}
		});
		d.show(a.findViewById(android.R.id.content));
		assertTrue(d.isShow());
		View pop = shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
		EditText et = pop.findViewById(R.id.et_string);
		assertEquals("修改昵称", ((TextView) pop.findViewById(R.id.tv_title)).getText().toString());
		// The initial text is two characters long, so a start of 2 puts the cursor after it.
		assertEquals(2, et.getSelectionStart());
		et.setText("  老酒客 ");
		pop.findViewById(R.id.bt_ok).performClick();
		pop.findViewById(R.id.bt_cancel).performClick();
		// The leading and trailing spaces were stripped before ok received the text, and cancel
		// reported after it.
		assertEquals("[老酒客, cancel]", got.toString());
		d.dismiss();
		assertFalse(d.isShow());
	}
}
