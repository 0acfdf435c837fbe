package lib.android.model.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import lib.common.model.cache.LRUCache;
import lib.common.model.resourceaccess.AccessHook;
import lib.common.model.resourceaccess.UrlLv2RA;

/**
 * Bitmaps of urls, decoded from the medium (e.g. a file) the level-2 accessor keeps for each url.
 * <p>
 * A medium missing while offline is not downloaded: the load is kept (the newest
 * downloadingCacheLimit ones) and retried by {@link #flushTasks()}.
 */
public abstract class UrlBitmapRA<M> extends BitmapRA<String>
{
	private UrlLv2RA<M> lv2;
	private int downloadingCacheLimit;
	private LinkedList<UrlDecoder> pending = new LinkedList<UrlDecoder>();

	public UrlBitmapRA(LRUCache<Object, Bitmap> cache, UrlLv2RA<M> lv2, int downloadingCacheLimit)
	{
		super(cache);
		this.lv2 = lv2;
		this.downloadingCacheLimit = downloadingCacheLimit;
	}

	@Override
	protected BitmapThumb.Decoder getDecoder(String url, BitmapOption option, AccessHook<Bitmap> hook)
	{
		return new UrlDecoder(url, option, hook);
	}

	/** Loads again the bitmaps kept while offline. */
	public void flushTasks()
	{
		List<UrlDecoder> tasks;
		synchronized (pending)
		{
			tasks = new ArrayList<UrlDecoder>(pending);
			pending.clear();
		}
		for (UrlDecoder d : tasks)
			get(d.url, d.option, d.hook);
	}

	/**
	 * @return the bitmap of the medium, null if it holds none.
	 */
	protected abstract Bitmap getBitmap(M medium, BitmapFactory.Options options);

	protected abstract boolean isConnected();

	/**
	 * Fetches the medium once (downloading it on the calling thread if needed) and decodes it on
	 * every call.
	 */
	private class UrlDecoder implements BitmapThumb.Decoder, AccessHook<M>
	{
		private String url;
		private BitmapOption option;
		private AccessHook<Bitmap> hook;
		private boolean fetched;
		private M medium;
		private Exception error;

		UrlDecoder(String url, BitmapOption option, AccessHook<Bitmap> hook)
		{
			this.url = url;
			this.option = option;
			this.hook = hook;
		}

		@Override
		public Bitmap decode(BitmapFactory.Options opts) throws Exception
		{
			if (!fetched)
			{
				fetched = true;
				lv2.get(url, null, this);
				if (error != null)
					throw error;
			}
			return medium == null ? null : getBitmap(medium, opts);
		}

		@Override
		public boolean onStartGenerate(M m)
		{
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			if (m != null)
				getBitmap(m, bounds);
			if (bounds.outWidth > 0)
			{
				medium = m;
				return false;
			}
			if (isConnected())
				return true;
			synchronized (pending)
			{
				pending.add(this);
				if (pending.size() > downloadingCacheLimit)
					pending.removeFirst();
			}
			return false;
		}

		@Override
		public boolean onStartCache(M m)
		{
			medium = m;
			return true;
		}

		@Override
		public void onException(Exception e)
		{
			error = e;
		}
	}
}
