/*
 * Gives BitmapRA a decoder for Uri keys that opens a new stream through the option's activity
 * content resolver on every call, so BitmapThumb's bounds pass and full decode each read the
 * content from its start.
 */
package lib.android.model.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;

import lib.common.model.cache.LRUCache;
import lib.common.model.resourceaccess.AccessHook;

public abstract class UriBitmapRA extends BitmapRA<Uri>
{
	public UriBitmapRA(LRUCache<Object, Bitmap> memCache)
	{
		super(memCache);
	}

	@Override
	protected BitmapThumb.Decoder getDecoder(final Uri key, final BitmapOption option, AccessHook<Bitmap> hook)
	{
		return new BitmapThumb.Decoder() {
			@Override
			public Bitmap decode(BitmapFactory.Options opts) throws Exception
			{
				InputStream is = option.getActivity().getContentResolver().openInputStream(key);
				try
				{
					return BitmapFactory.decodeStream(is, null, opts);
				}
				finally
				{
					if (is != null)
						is.close();
				}
			}
		};
	}
}
