/*
 * Builds a multipart/form-data body in memory, part by part, and posts it in one go from
 * getResponse, which appends the closing boundary and hands the connection to HttpResponse.
 */
package lib.common.model.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * A multipart/form-data POST; parts are collected in memory and sent by getResponse().
 */
public class MultipartForm
{
	private String url;
	private String charset;
	/**
	 * A random boundary per form, so it is unlikely to appear inside part data.
	 */
	private String boundary = "----" + UUID.randomUUID();
	private ByteArrayOutputStream body = new ByteArrayOutputStream();

	public MultipartForm(String url, String charset)
	{
		this.url     = url;
		this.charset = charset;
	}

	public MultipartForm addText(String name, String value) throws IOException
	{
		addPart("form-data; name=\"" + name + "\"", value.getBytes(charset));
		return this;
	}

	public MultipartForm addBytes(String name, byte[] data, String fileName) throws IOException
	{
		addPart("form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream", data);
		return this;
	}

	private void addPart(String disposition, byte[] data) throws IOException
	{
		// Each part is a delimiter line, its header lines and a blank line, then the raw bytes
		// followed by CRLF.
		body.write(("--" + boundary + "\r\nContent-Disposition: " + disposition + "\r\n\r\n").getBytes(charset));
		body.write(data);
		body.write("\r\n".getBytes(charset));
	}

	/** Performs the POST. */
	public HttpResponse getResponse() throws IOException
	{
		long start = System.currentTimeMillis();
		byte[] end = ("--" + boundary + "--\r\n").getBytes(charset);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		// The exact length, body plus closing delimiter, lets the connection stream the body
		// without buffering or chunking.
		conn.setFixedLengthStreamingMode(body.size() + end.length);
		OutputStream out = conn.getOutputStream();
		body.writeTo(out);
		out.write(end);
		out.close();
		return new HttpResponse(conn, start);
	}
}
