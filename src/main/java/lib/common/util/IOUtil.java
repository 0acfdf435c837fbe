package lib.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtil
{
	/**
	 * Copies in to out, then flushes and closes both.
	 */
	public static void transferStream(InputStream in, OutputStream out) throws IOException
	{
		try
		{
			byte[] buf = new byte[8 * 1024];
			for (int n; (n = in.read(buf)) > 0;)
			{
				out.write(buf, 0, n);
			}
			out.flush();
		}
		finally
		{
			in.close();
			out.close();
		}
	}
}
