/*
 * Pairs UrlBitmapRA with a UrlLv2FileRA made from the given file hash mapper and the "jpg"
 * argument, and turns each file medium into a bitmap by decoding it with the given options,
 * returning null when the file is absent.
 */
package lib.android.model.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import lib.common.model.FileHashMapper;
import lib.common.model.cache.LRUCache;
import lib.common.model.resourceaccess.UrlLv2FileRA;

public abstract class UrlFileBitmapRA extends UrlBitmapRA<File>
{
	public UrlFileBitmapRA(LRUCache<Object, Bitmap> cache, FileHashMapper fileHashMapper, int downloadingCacheLimit)
	{
		super(cache, new UrlLv2FileRA(fileHashMapper, "jpg"), downloadingCacheLimit);
	}

	@Override
	protected Bitmap getBitmap(File medium, BitmapFactory.Options options)
	{
		return (medium.exists()) ? BitmapFactory.decodeFile(medium.getAbsolutePath(), options) : null;
	}
}
