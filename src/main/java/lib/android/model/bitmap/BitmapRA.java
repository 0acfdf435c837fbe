/*
 * Keeps decoded bitmaps in a shared LRU cache and, on a miss, decodes through a BitmapThumb built
 * around the decoder a subclass supplies. The same diyThumb call shapes both the cache key and the
 * decode, so each key names exactly the bitmap decoded with those settings.
 */
package lib.android.model.bitmap;

import android.graphics.Bitmap;

import lib.common.model.cache.LRUCache;
import lib.common.model.resourceaccess.AccessHook;
import lib.common.model.resourceaccess.ResourceAccess;

public abstract class BitmapRA<K> extends ResourceAccess<K, Bitmap, BitmapOption>
{
	private LRUCache<Object, Bitmap> cache;

	public BitmapRA(LRUCache<Object, Bitmap> cache)
	{
		this.cache = cache;
	}

	@Override
	protected Bitmap softGet(K key, BitmapOption option)
	{
		return cache.get(cacheKey(key, option));
	}

	@Override
	protected Bitmap generate(K key, BitmapOption option, AccessHook<Bitmap> hook) throws Exception
	{
		BitmapThumb bt = new BitmapThumb(getDecoder(key, option, hook));
		option.diyThumb(bt);
		return bt.get();
	}

	@Override
	protected void cache(K key, BitmapOption option, Bitmap value)
	{
		cache.put(cacheKey(key, option), value);
	}

	/**
	 * The key with the size limits and rotation the option sets, so each is cached apart.
	 */
	private String cacheKey(K key, BitmapOption option)
	{
		// A thumb with no decoder works here because only its settings string is read; calling get
		// on it would need a decoder.
		BitmapThumb bt = new BitmapThumb(null);
		option.diyThumb(bt);
		return key + "@" + bt.getOptionString();
	}

	protected abstract BitmapThumb.Decoder getDecoder(final K key, final BitmapOption option, final AccessHook<Bitmap> hook);
}
