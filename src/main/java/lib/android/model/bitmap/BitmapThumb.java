/*
 * Decodes a bitmap through a caller-supplied Decoder, subsampling by a power of two to fit
 * optional width and height limits and, when a source path is set, rotating it upright from its
 * EXIF orientation. Setters chain and must come before get or compress. compress re-encodes the
 * result at falling quality until it fits a size limit.
 */
package lib.android.model.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import lib.common.util.ConsoleUtil;

public class BitmapThumb
{
	public interface Decoder
	{
		public Bitmap decode(BitmapFactory.Options opts) throws Exception;
	}

	private Decoder decoder;
	private int width, height;
	private String srcPath;

	public BitmapThumb(Decoder decoder)
	{
		this.decoder = decoder;
	}

	public BitmapThumb limitWidth(int width)
	{
		this.width = width;
		return this;
	}

	public BitmapThumb limitHeight(int height)
	{
		this.height = height;
		return this;
	}

	public BitmapThumb autoRotate(String srcPath)
	{
		this.srcPath = srcPath;
		return this;
	}

	public String getOptionString()
	{
		return String.format("%s*%s*%s", width, height, srcPath != null);
	}

	public Bitmap get() throws Exception
	{
		BitmapFactory.Options opts = new BitmapFactory.Options();
		long ts = System.currentTimeMillis();

		// With a limit set, a bounds-only decode reads the source size first, so the decoder runs
		// twice and must be able to read its source anew each time.
		if (width > 0 || height > 0)
		{
			opts.inJustDecodeBounds = true;
			decoder.decode(opts);
			opts.inJustDecodeBounds = false;

			// Each axis takes its ceiling ratio and the larger wins, e.g. 4000x3000 with both
			// limits 1000 gives 4 and 3, so 4; an unset limit leaves its axis at 0.
			double ws = width > 0 ? Math.ceil(opts.outWidth * 1d / width) : 0;
			double hs = height > 0 ? Math.ceil(opts.outHeight * 1d / height) : 0;
			int ss = (int) (ws > hs ? ws : hs);
			opts.inSampleSize = roundUpSampleSize(ss);
		}

		Bitmap bitmap = decoder.decode(opts);

		if (bitmap != null)
		{
			if (srcPath != null)
			{
				int readPictureDegree = readPictureDegree();
				if (readPictureDegree != 0)
				{
					ConsoleUtil.debug(getClass(), String.format("rotate %s degree", readPictureDegree));
					Matrix m = new Matrix();
					m.postRotate(readPictureDegree); // 旋转angle度
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);// 从新生成图片
				}
			}
			ConsoleUtil.debug(getClass(), String.format("get thumb(%s*%s@%s): %sms(%s)", bitmap.getWidth(), bitmap.getHeight(), opts.inSampleSize, System.currentTimeMillis() - ts, srcPath));
		}

		return bitmap;
	}

	public byte[] compress(int maxKb, Bitmap.CompressFormat format) throws Exception
	{
		long maxSize = 1024 * maxKb;
		Bitmap bitmap = get();

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int options = 90;
		bitmap.compress(format, options, baos);

		if (maxKb > 0)
		{
			// Quality steps down by 15 from 90 (75, 60, down to 0); once 0 still does not fit, the
			// loop stops and returns that last output. A maxKb of 0 or less skips the loop.
			while (baos.size() > maxSize)
			{
				if ((options -= 15) < 0)
					break;

				long ts = System.currentTimeMillis();
				baos.reset();
				bitmap.compress(format, options, baos);
				ConsoleUtil.debug(getClass(), String.format("compress options: %s, size: %s, cost: %sms", options, baos.size(), System.currentTimeMillis() - ts));
			}
		}

		return baos.toByteArray();
	}

	/**
	 * Values up to 2 pass unchanged; larger ones rise to the next power of two, e.g. 3 becomes 4,
	 * 5 becomes 8, and 4 stays 4.
	 */
	private int roundUpSampleSize(int sampleSize)
	{
		if (sampleSize <= 2)
			return sampleSize;

		int shift = 0;
		while (sampleSize > (2 << shift))
			++shift;

		return 2 << shift;
	}

	/**
	 * 读取图片属性：旋转的角度
	 * 
	 * @return degree旋转的角度
	 */
	private int readPictureDegree() throws IOException
	{
		// Only the three plain rotations map to degrees; any other orientation, mirrored ones
		// included, gives 0 and no rotation.
		int degree = 0;

		ExifInterface exifInterface = new ExifInterface(srcPath);
		int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		switch (orientation)
		{
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
		}

		return degree;
	}
}
