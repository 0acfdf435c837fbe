/*
 * Checks that the HTML image getter returns a placeholder first, loads the image once through its
 * execute hook, and puts the result into the shown text and into later renders. The subclass
 * records each requested source and keeps the task instead of running it, so the test runs it on a
 * worker thread.
 */
package lib.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HtmlImageGetterTest
{
	private static Drawable image(Spanned s)
	{
		// Takes the drawable of the first image span; text without one would throw here.
		return s.getSpans(0, s.length(), ImageSpan.class)[0].getDrawable();
	}

	@Test
	public void loadsTheImageOnceInTheBackgroundIntoTheShownTextAndTheNextRender() throws Exception
	{
		final ColorDrawable red = new ColorDrawable(Color.RED);
		red.setBounds(0, 0, 20, 10);
		final List<String> asked = new ArrayList<String>();
		final Runnable[] task = new Runnable[1];
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		TextView tv = new TextView(a);
		a.setContentView(tv);
		HtmlImageGetter getter = new HtmlImageGetter(tv)
		{
			@Override
			protected Drawable asyncGet(String source)
			{
				asked.add(source);
				return red;
			}

			@Override
			protected void execute(Runnable r)
			{
				task[0] = r;
			}
		};
		String html = "酒标<img src=\"http://localhost/label.png\">";
		tv.setText(Html.fromHtml(html, getter, null));
		assertNotSame(red, image((Spanned) tv.getText()));
		Thread worker = new Thread(task[0]);
		worker.start();
		worker.join();
		// The update is posted to the main looper, so it only lands once the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(red, image((Spanned) tv.getText()));
		// The object replacement character is the image's slot, so the text around it is
		// unchanged.
		assertEquals("酒标\uFFFC", tv.getText().toString());
		tv.setText(Html.fromHtml(html, getter, null));
		assertSame(red, image((Spanned) tv.getText()));
		// A single entry: the second render got the loaded image without another fetch.
		assertEquals("[http://localhost/label.png]", asked.toString());
	}
}
