/*
 * Opens a GET connection with the given headers and wraps it in HttpResponse, whose constructor
 * fetches the response code, so the request runs and is timed there.
 */
package lib.common.model.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class Https
{
	/**
	 * @param headers request headers, or null.
	 */
	public static HttpResponse get(String url, Map<String, String> headers) throws IOException
	{
		long start = System.currentTimeMillis();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		if (headers != null)
		{
			for (Map.Entry<String, String> h : headers.entrySet())
			{
				conn.setRequestProperty(h.getKey(), h.getValue());
			}
		}
		return new HttpResponse(conn, start);
	}
}
