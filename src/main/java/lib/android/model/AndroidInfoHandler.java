/*
 * Sends user messages to toasts posted on the context's main looper. Log lines go to Logcat under
 * a class's simple name, filtered by the level set with setLevel.
 */
package lib.android.model;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import lib.common.entity.InfoHandler;

/**
 * Shows messages as toasts (from any thread) and logs.
 * Level: below 1 nothing is logged, from 1 errors and exceptions, from 4 also debug lines.
 */
public class AndroidInfoHandler extends InfoHandler
{
	private static final int ERROR = 1, DEBUG = 4;

	private Context ctx;
	private Handler handler;
	/**
	 * Starts at 0, so nothing is logged until setLevel raises it.
	 */
	private int level;

	public AndroidInfoHandler(Context ctx)
	{
		this.ctx = ctx;
		handler = new Handler(ctx.getMainLooper());
	}

	public void setLevel(int level)
	{
		this.level = level;
	}

	@Override
	public void showMessage(String msg)
	{
		toast(msg, Toast.LENGTH_SHORT);
	}

	public void showError(String msg)
	{
		toast(msg, Toast.LENGTH_LONG);
	}

	public void debug(Class<?> c, String msg)
	{
		if (level >= DEBUG)
			Log.d(c.getSimpleName(), msg);
	}

	public void error(Class<?> c, String msg)
	{
		if (level >= ERROR)
			Log.e(c.getSimpleName(), msg);
	}

	public void handleException(Exception e)
	{
		// The tag is this handler's class name, not the class that threw.
		if (level >= ERROR)
			Log.e(getClass().getSimpleName(), String.valueOf(e), e);
	}

	private void toast(final String msg, final int duration)
	{
		// Posting lets worker threads ask for a toast; it shows once the main thread reaches this
		// task.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(ctx, msg, duration).show();
			}
		});
	}
}
