/*
 * Robolectric tests of AndroidSuite's image loading and shutdown. The `show` helper starts a
 * BitmapLoader the way a screen would, then runs the main looper until the loader reports a bitmap
 * or an error. The `jpeg` helper builds the test images. The tests check three things: a download
 * cut off half way leaves no cached file, an https address is answered from a file already in the
 * cache, and one file shown at two width limits gives two bitmaps of different widths. A fourth
 * test checks that `release` ends the executor at once.
 */
package lib.android.model.suite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidSuiteTest
{
	/**
	 * The suite's `newIccInstance` gives null and its `onDisconnect` does nothing, so these tests
	 * exercise only the image and executor parts of the suite.
	 */
	private AndroidSuite suite = new AndroidSuite(RuntimeEnvironment.getApplication())
	{
		@Override
		protected AndroidIcc newIccInstance()
		{
			return null;
		}

		@Override
		public void onDisconnect()
		{
		}
	};

	/**
	 * `setup()` takes the Robolectric activity through create, start and resume, so the loader is
	 * handed a running activity.
	 */
	private Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** Loads the image as a screen does, and waits for the bitmap shown or "error". */
	private Object show(String src, int widthLimit) throws Exception
	{
		// A one-slot array lets the anonymous loader's callbacks hand a result back to this
		// method. Null means nothing has been reported yet.
		final Object[] shown = new Object[1];
		// `BitmapLoader` is an inner class, so it is created through `suite.new` and is bound to
		// this suite. A width limit of 0 is used where the full size is expected, as in the
		// 200-pixel check below.
		suite.new BitmapLoader(activity, src)
		{
			@Override
			protected void onStartLoading(Bitmap value)
			{
			}

			@Override
			protected void show(Bitmap value)
			{
				shown[0] = value;
			}

			@Override
			protected void onError()
			{
				shown[0] = "error";
			}
		}.limitWidth(widthLimit).load();
		// Polls for up to 10 seconds. Idling the main looper runs the callbacks the loader posts
		// from its worker, and the sleep gives that worker time to progress. On timeout the method
		// returns null, which fails the callers' assertions.
		long end = System.currentTimeMillis() + 10000;
		while (shown[0] == null && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return shown[0];
	}

	/**
	 * Builds a square JPEG of size × size pixels at quality 90. Only its dimensions matter to the
	 * tests.
	 */
	private static byte[] jpeg(int size)
	{
		Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xff993333);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	@Test
	public void urlImagesKeepNoBrokenDownloadAndASecureAddressShowsItsImage() throws Exception
	{
		final byte[] image = jpeg(200);
		// Port 0 lets the system choose a free port, which is read back below through
		// `getAddress()`. A backlog of 0 asks for the system default.
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		http.createContext("/cut.jpg", ex -> {
			// the connection drops half way through the body
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(image, 0, image.length / 2);
			ex.getResponseBody().flush();
			throw new IOException("connection lost");
		});
		http.start();
		try
		{
			suite.initUrlImageLoader(Files.createTempDirectory("images").toFile());
			String cut = "http://localhost:" + http.getAddress().getPort() + "/cut.jpg";
			// With `true` the call must try the download and surface the IOException. With `false`
			// it only gives the cache file's path, and that file must not exist, so no partial
			// download is left behind.
			assertThrows(IOException.class, () -> suite.getImageFileByUrl(cut, true));
			assertFalse(suite.getImageFileByUrl(cut, false).exists());
			assertEquals("error", show(cut, 0));
			assertFalse(suite.getImageFileByUrl(cut, false).exists());

			// Nothing is expected to answer on port 1. The image is written straight into this
			// address's cache file, so the width of 200 proves the loader decoded the cached
			// bytes.
			String secure = "https://localhost:1/wine.jpg";
			Files.write(suite.getImageFileByUrl(secure, false).toPath(), image);
			assertEquals(200, ((Bitmap) show(secure, 0)).getWidth());
		}
		finally
		{
			http.stop(0);
		}
	}

	@Test
	public void aFileShownAtTwoSizesIsCachedApart() throws Exception
	{
		File file = File.createTempFile("wine", ".jpg");
		Files.write(file.toPath(), jpeg(40));
		// The 40-pixel image is scaled down to 10 under a limit of 10. Under a limit of 100 it
		// keeps its own width of 40, not the 10-pixel copy from the first call, so each width
		// limit has its own cache entry.
		assertEquals(10, ((Bitmap) show(file.getPath(), 10)).getWidth());
		assertEquals(40, ((Bitmap) show(file.getPath(), 100)).getWidth());
	}

	@Test
	public void releaseStopsThePoolAtOnce() throws Exception
	{
		// The executor is started first. The test expects it to be terminated immediately after
		// `release`, with no waiting.
		suite.onStartUp();
		suite.release();
		assertTrue(suite.getExecutor().isTerminated());
	}
}
