// Stand-in for the app's back-end server: the HTTP front (multipart batches, picture files) and the operator's console.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import lib.common.model.json.JSONObject;

/**
 * Usage: {@code java -cp <classes> backend.BackendServer [port]} (default 8080), then type operator commands; or in-process:
 * {@code new BackendServer(0)}, {@code start()}, {@code getPort()}, {@code getStore()}, {@code stop()}.
 */
public class BackendServer
{
	private static final Pattern NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\""), BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
	private final Store store = new Store();
	private final HttpServer http;
	private final ExecutorService executor = Executors.newCachedThreadPool();

	public BackendServer(int port) throws IOException
	{
		http = HttpServer.create(new InetSocketAddress(port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(executor);
	}

	public void start()
	{
		http.start();
	}

	public void stop()
	{
		http.stop(0);
		executor.shutdownNow();
	}

	public int getPort()
	{
		return http.getAddress().getPort();
	}

	public Store getStore()
	{
		return store;
	}

	/** POST (any path): a batch; GET /files/<pic_id>.jpg: a stored picture; GET /share/<type>/<id>: a shared item's text. */
	private void handle(HttpExchange ex) throws IOException
	{
		try
		{
			String path = ex.getRequestURI().getPath(), host = ex.getRequestHeaders().getFirst("Host");
			String base = "http://" + (host != null ? host : "localhost:" + getPort());
			if ("POST".equals(ex.getRequestMethod()))
			{
				Map<String, byte[]> form = multipart(ex.getRequestBody().readAllBytes(), ex.getRequestHeaders().getFirst("Content-Type"));
				JSONObject resp;
				synchronized (store)
				{
					try
					{
						resp = new Api(store, base, form.get("file_pic")).run(new String(form.get("text"), StandardCharsets.UTF_8));
					}
					catch (RuntimeException e)
					{
						resp = new JSONObject().put("ret_code", 400).put("err", "bad batch: " + e).put("data", new lib.common.model.json.JSONArray());
					}
				}
				send(ex, 200, "application/json; charset=UTF-8", resp.toString().getBytes(StandardCharsets.UTF_8));
				return;
			}
			byte[] body = null;
			String type = "text/plain; charset=UTF-8";
			synchronized (store)
			{
				if (path.matches("/files/\\d{1,9}\\.jpg") && store.pics.containsKey(Integer.parseInt(path.replaceAll("\\D", ""))))
				{
					body = store.pics.get(Integer.parseInt(path.replaceAll("\\D", ""))).jpeg;
					type = "image/jpeg";
				}
				else if (path.matches("/share/[123]/\\d{1,9}"))
				{
					Store.Item it = store.item(path.charAt(7) - '0', Long.parseLong(path.substring(9)));
					if (it != null)
						body = (it.title + "\n\n" + it.content).getBytes(StandardCharsets.UTF_8);
				}
			}
			if (body != null)
				send(ex, 200, type, body);
			else
				send(ex, 404, type, "not found".getBytes(StandardCharsets.UTF_8));
		}
		finally
		{
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
	}

	/** The fields of a multipart/form-data body by name (empty when it is not one). */
	static Map<String, byte[]> multipart(byte[] body, String contentType)
	{
		Map<String, byte[]> parts = new HashMap<>();
		Matcher b = BOUNDARY.matcher(contentType == null ? "" : contentType);
		if (!b.find())
			return parts;
		byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1), blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, delimiter, 0);
		while (at >= 0)
		{
			int start = at + delimiter.length + 2, next = indexOf(body, delimiter, start), headersEnd = indexOf(body, blank, start);
			if (next < 0 || headersEnd < 0 || headersEnd > next)
				break;
			Matcher n = NAME.matcher(new String(body, start, headersEnd - start, StandardCharsets.UTF_8));
			if (n.find())
				parts.put(n.group(1), Arrays.copyOfRange(body, headersEnd + 4, next - 2));
			at = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from)
	{
		outer:
		for (int i = from; i <= data.length - pattern.length; i++)
		{
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}

	/** Runs one operator command and says what it did; null for exit. */
	String command(String line) throws IOException
	{
		String[] w = line.trim().split("\\s+");
		String rest = line.trim().substring(w[0].length()).trim();
		switch (w[0])
		{
		case "cate":
			return rest.isEmpty() ? "usage: cate <name>" : "category c_id " + store.addCategory(rest) + ": " + rest;
		case "ad":
			if (rest.startsWith("http://") || rest.startsWith("https://"))
				return "ad " + store.addAd(rest, 0) + ": " + rest;
			if (!Files.isRegularFile(Paths.get(rest)))
				return "usage: ad <picture url | local jpeg file>";
			int pic = store.addPicture(Files.readAllBytes(Paths.get(rest)));
			return "ad " + store.addAd(null, pic) + ": /files/" + pic + ".jpg";
		case "verify":
			if (w.length == 4 && w[2].equals("ok") && w[3].matches("[23]"))
				return store.verify(Integer.parseInt(w[1]), Integer.parseInt(w[3]));
			if (w.length == 3 && w[2].equals("no") && w[1].matches("\\d+"))
				return store.verify(Integer.parseInt(w[1]), null);
			return "usage: verify <u_id> ok <2|3>  |  verify <u_id> no";
		case "official":
			return w.length == 4 && w[1].matches("\\d+") ? store.setOfficial(Integer.parseInt(w[1]), w[2], w[3])
					: "usage: official <u_id> <alipay account> <weixinpay account>";
		case "ban":
		case "unban":
			return w.length == 2 && w[1].matches("\\d+") ? store.setBanned(Integer.parseInt(w[1]), w[0].equals("ban")) : "usage: " + w[0] + " <u_id>";
		case "users":
			return store.describeUsers();
		case "exit":
			return null;
		default:
			return "commands: cate <name> | ad <url|file> | verify <u_id> ok <2|3> | verify <u_id> no | official <u_id> <alipay> <weixinpay>"
					+ " | ban <u_id> | unban <u_id> | users | exit";
		}
	}

	public static void main(String[] args) throws IOException
	{
		BackendServer server = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		server.start();
		System.out.println("Back-end stand-in listening on http://localhost:" + server.getPort() + "/ (all interfaces)");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null; )
		{
			if (line.isBlank())
				continue;
			String out = server.command(line);
			if (out == null)
			{
				server.stop();
				return;
			}
			System.out.println(out);
		}
		// Without a console (stdin closed) it keeps serving until the process is ended.
	}
}
