package lib.common.model.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

import lib.common.util.IOUtil;

/**
 * A connection whose response code has arrived.
 */
public class HttpResponse
{
	private HttpURLConnection conn;
	private int code;
	private long elapsed;

	HttpResponse(HttpURLConnection conn, long startMillis) throws IOException
	{
		this.conn = conn;
		code      = conn.getResponseCode();
		elapsed   = System.currentTimeMillis() - startMillis;
	}

	public HttpURLConnection getConnection()
	{
		return conn;
	}

	/** 2xx response code. */
	public boolean isSuccess()
	{
		return code / 100 == 2;
	}

	/** Reads the whole body. */
	public String getString(String charset) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		IOUtil.transferStream(conn.getInputStream(), out);
		return out.toString(charset);
	}

	/** From the start of the request to the response code. */
	public long getElapsedTimeMillis()
	{
		return elapsed;
	}
}
