/*
 * Runs the download dialog against a local HTTP server and checks resuming, error codes and write
 * failures. show runs the download on a new thread and counts and posts each main-thread update to
 * the main looper. It then polls until a listener or the exception hook fills the shared result
 * slot. The tests check the bytes written, the dialog's state and message, and the update counter.
 */
package lib.android.model.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;

import lib.common.model.http.Download;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadDialogTest
{
	/** A caller's Download over HttpURLConnection. */
	private static class UrlDownload extends Download
	{
		/**
		 * Set by doGet; the status, body and header getters all read this connection, so doGet has
		 * to run first.
		 */
		private HttpURLConnection c;
		private Map<String, String> headers = new HashMap<String, String>();

		UrlDownload(String url, long startPos, OutputStream out)
		{
			super(url, startPos, out);
		}

		@Override
		protected void doGet(String url) throws IOException
		{
			c = (HttpURLConnection) new URL(url).openConnection();
			// Headers are applied only when doGet opens the connection, so setHeader must be
			// called before doGet for a header to be sent.
			for (Map.Entry<String, String> h : headers.entrySet())
				c.setRequestProperty(h.getKey(), h.getValue());
		}

		@Override
		protected void release()
		{
			headers.clear();
		}

		@Override
		protected int getStatusCode() throws IOException
		{
			return c.getResponseCode();
		}

		@Override
		protected InputStream getInputStream() throws IOException
		{
			return c.getInputStream();
		}

		@Override
		protected void setHeader(String name, String value)
		{
			headers.put(name, value);
		}

		@Override
		protected String getHeader(String name)
		{
			return c.getHeaderField(name);
		}
	}

	/**
	 * One slot for the outcome: the string "finish", the HTTP code from onError, or the
	 * IOException; null means the download is still running.
	 */
	private final Object[] result = new Object[1];
	/**
	 * Counts every main-thread update across all shows; only its change over time is checked.
	 */
	private final AtomicInteger updates = new AtomicInteger();
	/**
	 * A daemon timer, so it cannot keep the JVM alive after the tests.
	 */
	private final Timer timer = new Timer(true);

	/** Shows the dialog for the download as a caller does, and waits for its result. */
	private ProgressDialog show(String url, long from, OutputStream out) throws Exception
	{
		result[0] = null;
		// Each show builds a new activity for the dialog.
		new DownloadDialog(timer)
		{
			@Override
			protected void execute(Runnable task)
			{
				new Thread(task).start();
			}

			@Override
			protected void runInMainThread(Runnable task)
			{
				updates.incrementAndGet();
				new Handler(Looper.getMainLooper()).post(task);
			}

			@Override
			protected void handleException(IOException e)
			{
				result[0] = e;
			}
		}.show(Robolectric.buildActivity(Activity.class).setup().get(), "更新", "下载中", new UrlDownload(url, from, out),
				new DownloadDialog.DownloadResultListener()
				{
					@Override
					public void onFinish()
					{
						result[0] = "finish";
					}

					@Override
					public void onError(int httpCode)
					{
						result[0] = httpCode;
					}
				});
		ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Gives up after ten seconds, leaving the result null so the assertions that follow fail.
		until(System.currentTimeMillis() + 10000, result);
		return pd;
	}

	private static void until(long deadline, Object[] result) throws Exception
	{
		while (result[0] == null && System.currentTimeMillis() < deadline)
		{
			// Idling runs what the worker posted, such as progress and the final callback.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// One more idle runs anything posted just before the result was set.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void resumesAPartialFileShowingProgressThenReportsTheResult() throws Exception
	{
		final byte[] body = new byte[1048576];
		new Random(1).nextBytes(body);
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		http.createContext("/app.apk", ex -> {
			String range = ex.getRequestHeaders().getFirst("Range");
			// A "bytes=N-" header yields N, e.g. 262144 in this test; the reply is then 206 with
			// the remaining bytes and a matching Content-Range.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-", "$1"));
			if (range != null)
				ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
			ex.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
			ex.getResponseBody().write(body, from, body.length - from);
			ex.close();
		});
		http.start();
		String base = "http://localhost:" + http.getAddress().getPort() + "/";
		try
		{
			File file = File.createTempFile("app", ".apk");
			// The file starts with the first quarter of the body, 262144 of 1048576 bytes, and its
			// length becomes the start position.
			Files.write(file.toPath(), Arrays.copyOf(body, 262144));
			ProgressDialog pd = show(base + "app.apk", file.length(), new FileOutputStream(file, true));
			assertEquals("finish", result[0]);
			assertArrayEquals(body, Files.readAllBytes(file.toPath()));
			assertFalse(pd.isShowing());
			// Progress cannot fall below the quarter already on disk: 262144 / 1048576 = 25%.
			assertTrue(pd.getProgress() >= 25);
			// The message ends with the total size, 1048576 bytes shown as 1.00M.
			assertTrue(String.valueOf(shadowOf(pd).getMessage()), shadowOf(pd).getMessage().toString().endsWith("/1.00M"));

			// No context matches this path, so the server answers 404 and onError receives that
			// code.
			show(base + "missing.apk", 0, new ByteArrayOutputStream());
			assertEquals(404, result[0]);
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
		finally
		{
			http.stop(0);
		}
	}

	@Test
	public void getsTheWholeFileWhateverRangeOrLengthTheServerAnswersAndClosesOnAFailedWrite() throws Exception
	{
		final byte[] body = new byte[1048576];
		new Random(2).nextBytes(body);
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		http.createContext("/app.apk", ex -> {
			// no Range support; the length only when asked with ?length
			ex.sendResponseHeaders(200, ex.getRequestURI().getQuery() == null ? 0 : body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		http.start();
		String url = "http://localhost:" + http.getAddress().getPort() + "/app.apk";
		try
		{
			File file = File.createTempFile("app", ".apk");
			Files.write(file.toPath(), Arrays.copyOf(body, 262144));
			// The server ignores the range and sends the whole body with 200, yet the file must
			// equal the body, so the prefix already held is not written twice.
			show(url + "?length", file.length(), new FileOutputStream(file, true));
			assertEquals("finish", result[0]);
			assertArrayEquals(body, Files.readAllBytes(file.toPath()));

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Here there is neither a range nor a length, and every byte must still arrive.
			show(url, 0, out);
			assertEquals("finish", result[0]);
			assertArrayEquals(body, out.toByteArray());

			// Every write to /dev/full fails, so the output error is expected to reach
			// handleException and close the dialog.
			ProgressDialog pd = show(url + "?length", 0, new FileOutputStream("/dev/full"));
			assertSame(IOException.class, result[0].getClass());
			assertFalse(pd.isShowing());
			// After a short wait the counter must stay still for over a second, so no further
			// updates are scheduled once the download has failed.
			Thread.sleep(100);
			int seen = updates.get();
			Thread.sleep(1200);
			assertEquals(seen, updates.get());
		}
		finally
		{
			http.stop(0);
		}
	}
}
