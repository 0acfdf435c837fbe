package lib.common.util;

import java.security.MessageDigest;

public class StringUtil
{
	/**
	 * Digest of src in the charset, as lower-case hex.
	 */
	public static String encrypt(String src, String charset, String algorithm) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance(algorithm).digest(src.getBytes(charset)))
		{
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
