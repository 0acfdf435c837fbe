/*
 * Gives BitmapRA a decoder for File keys that decodes the file at its absolute path; each call
 * reads the file anew, so BitmapThumb's bounds pass and full pass both work.
 */
package lib.android.model.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import lib.common.model.cache.LRUCache;
import lib.common.model.resourceaccess.AccessHook;

public abstract class FileBitmapRA extends BitmapRA<File>
{
	public FileBitmapRA(LRUCache<Object, Bitmap> cache)
	{
		super(cache);
	}

	@Override
	protected BitmapThumb.Decoder getDecoder(final File key, BitmapOption option, AccessHook<Bitmap> hook)
	{
		return new BitmapThumb.Decoder() {
			@Override
			public Bitmap decode(BitmapFactory.Options opts) throws Exception
			{
				return BitmapFactory.decodeFile(key.getAbsolutePath(), opts);
			}
		};
	}
}
