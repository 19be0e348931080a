/*
 * STAND-IN for the application server, which can't be had. It is not that server: it answers the
 * client's HTTP protocol on 127.0.0.1 from the XML files of an example application kept in a
 * folder (stubs/server/example), and decides nothing of the application's logic.
 *
 *   handshake 1  GET  ?RICHCLIENT=INITIAL&DATA=<scrambled>       -> handshake1.xml
 *   handshake 2  GET  ?RICHCLIENT=Y&...&RCAUTHENTICATIONREQUEST=Y -> handshake2.xml
 *   requests     POST RICHCLIENT=Y&CTX=..&SESSION=n&DATA=<xml id="MGDATA">..</xml>
 *                     the first one of a context -> initial.xml (initial-<prgname>.xml when the
 *                     example has one for the program handshake 1 named); later ones -> <type>.xml
 *                     for the type of their first command, else the empty MGDATA envelope
 *   upload       POST ?RICHCLIENT=Y&...&TARGETFILE=name (body: the file) -> kept, status byte 0
 *   cached files GET/HEAD any other path, or ?CACHE=name (a plain name: an encrypted id is not
 *                read) -> files/<name>, with Last-Modified
 * An answer to a request with SESSION=n carries the header MgxpaNextSessionCounter: n+1. Texts are
 * scrambled and unscrambled with the client's own StringScrambler (no scrambling when
 * handshake1.xml says ScrambleMessages="N"). Each request, and each client command it carries, is
 * recorded (and printed when run from main). answerNextWith(holding, text) has the next request
 * whose DATA holds the given text (e.g. magicevent="295") answered with that text instead (e.g. an
 * error answer), scrambled as a handshake answer is, and no other request; answerNextWith(text), the
 * next request of any kind. delayNextAnswer(holding, ms) has the next request holding the text
 * answered that much later, as a slow server would. A request takes its answer before it is recorded.
 */
package server;

import app.command3.StringScrambler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppServerStandIn
{
	public static final String EMPTY_ANSWER = "<xml id=\"MGDATA\">\n</xml>";
	private static final String ENVELOPE = "<xml id=\"MGDATA\">";
	private static final String ERROR_PREFIX = "<RIA_ERROR_RESPONSE>";
	private static final Pattern MGDATA = Pattern.compile("<xml id=\"MGDATA\">(.*?)</xml>", Pattern.DOTALL);
	private static final Pattern COMMAND = Pattern.compile("<command\\b[^>]*>");
	private static final Pattern COMMAND_TYPE = Pattern.compile("type=\"([^\"]*)\"");
	private static final Pattern PROGRAM = Pattern.compile("prgname=([^&|]*)");

	/**
	 * A request as received: its parameters (query and form body, decoded), its headers, and its
	 * DATA unscrambled.
	 */
	public static class Request
	{
		public final String method;
		public final String path;
		public final Map<String, String> params;
		public final Map<String, List<String>> headers;
		public final String data;

		Request(String method, String path, Map<String, String> params, Map<String, List<String>> headers, String data)
		{
			this.method = method;
			this.path = path;
			this.params = params;
			this.headers = headers;
			this.data = data;
		}
	}

	private final File appDir;
	private final HttpServer http;
	private final boolean print;
	private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
	private final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, byte[]> uploads = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());
	private final Set<String> startedContexts = Collections.synchronizedSet(new HashSet<String>());
	private final Map<String, String> answers = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	private volatile String delayHolding = "";
	private volatile long nextDelay;
	private volatile String program = "";

	public AppServerStandIn(File appDir, int port) throws IOException
	{
		this(appDir, port, false);
	}

	private AppServerStandIn(File appDir, int port, boolean print) throws IOException
	{
		this.appDir = appDir;
		this.print = print;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
	}

	public void start()
	{
		http.start();
	}

	public void stop()
	{
		http.stop(0);
	}

	public int getPort()
	{
		return http.getAddress().getPort();
	}

	public List<Request> getRequests()
	{
		return new ArrayList<Request>(requests);
	}

	/**
	 * The client commands received, each as its &lt;command .../&gt; tag.
	 */
	public List<String> getCommands()
	{
		return new ArrayList<String>(commands);
	}

	/**
	 * The next request is answered with this text, e.g. "&lt;RIA_ERROR_RESPONSE&gt;&lt;xmlerr&gt;..".
	 */
	public void answerNextWith(String text)
	{
		answerNextWith("", text);
	}

	/**
	 * The next request whose DATA holds the given text is answered with this text; other requests
	 * go on as before.
	 */
	public void answerNextWith(String holding, String text)
	{
		answers.put(holding, text);
	}

	/**
	 * The next request whose DATA holds the given text is answered this many milliseconds after it arrives.
	 */
	public void delayNextAnswer(String holding, long millis)
	{
		delayHolding = holding;
		nextDelay = millis;
	}

	public Map<String, byte[]> getUploads()
	{
		return new LinkedHashMap<String, byte[]>(uploads);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try {
			byte[] body = readAll(exchange.getRequestBody());
			String query = exchange.getRequestURI().getRawQuery();
			Map<String, String> params = parseParams(query);
			boolean upload = params.containsKey("TARGETFILE");
			if (!upload && body.length > 0)
				params.putAll(parseParams(new String(body, StandardCharsets.UTF_8)));

			String data = params.get("DATA");
			if (data != null)
				data = "INITIAL".equals(params.get("RICHCLIENT")) ? unscramble(data) : unscrambleEnvelopes(data);
			Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), params,
					new LinkedHashMap<String, List<String>>(exchange.getRequestHeaders()), data);
			String next = take(String.valueOf(data));
			long delay = String.valueOf(data).contains(delayHolding) ? nextDelay : 0;
			if (delay > 0)
				nextDelay = 0;
			record(request);

			if (params.containsKey("SESSION"))
				exchange.getResponseHeaders().add("MgxpaNextSessionCounter", Long.toString(Long.parseLong(params.get("SESSION")) + 1));

			Thread.sleep(delay);
			if (next != null)
				send(exchange, answer(next, true));
			else if ("INITIAL".equals(params.get("RICHCLIENT")))
			{
				Matcher m = PROGRAM.matcher(String.valueOf(data));
				program = m.find() ? URLDecoder.decode(m.group(1), "UTF-8") : "";
				send(exchange, answer(read("handshake1.xml"), true));
			}
			else if (params.containsKey("CACHE"))
				sendFile(exchange, params.get("CACHE").split("\\|")[0]);
			else if (upload)
			{
				uploads.put(params.get("TARGETFILE"), body);
				exchange.sendResponseHeaders(200, 1);
				exchange.getResponseBody().write(0); // the upload's status, one byte: 0, kept
			}
			else if ("Y".equals(params.get("RCAUTHENTICATIONREQUEST")))
				send(exchange, answer(read("handshake2.xml"), true));
			else if (params.containsKey("RICHCLIENT"))
				send(exchange, answer(nextAnswer(request), false));
			else
				sendFile(exchange, new File(exchange.getRequestURI().getPath()).getName());
		} catch (Exception e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	/** The answer given for the first text the data holds, taken: it answers this request only. */
	private String take(String data)
	{
		synchronized (answers)
		{
			for (String holding : answers.keySet())
				if (data.contains(holding))
					return answers.remove(holding);
		}
		return null;
	}

	private void record(Request request)
	{
		requests.add(request);
		if (request.data == null)
			return;
		Matcher m = COMMAND.matcher(request.data);
		while (m.find())
		{
			commands.add(m.group());
			if (print)
				System.out.println("client command: " + m.group());
		}
	}

	/**
	 * initial.xml (or initial-<program>.xml) for the first request of a context, else the file
	 * named by the type of the request's first command, else the empty envelope.
	 */
	private String nextAnswer(Request request) throws IOException
	{
		String ctx = request.params.get("CTX");
		if (ctx != null && startedContexts.add(ctx))
			return read(new File(appDir, "initial-" + program + ".xml").isFile() ? "initial-" + program + ".xml" : "initial.xml");
		if (request.data != null)
		{
			Matcher m = COMMAND.matcher(request.data);
			if (m.find())
			{
				Matcher type = COMMAND_TYPE.matcher(m.group());
				if (type.find() && new File(appDir, type.group(1) + ".xml").isFile())
					return read(type.group(1) + ".xml");
			}
		}
		return EMPTY_ANSWER;
	}

	/**
	 * Scrambles the inside of the MGDATA envelope (or the whole text when it has none), after a
	 * leading error prefix. Handshake answers are always scrambled; the bare empty envelope never.
	 */
	private String answer(String text, boolean handshake)
	{
		if (!handshake && !isScrambling() || text.equals(EMPTY_ANSWER))
			return text;
		String prefix = text.startsWith(ERROR_PREFIX) ? ERROR_PREFIX : "";
		text = text.substring(prefix.length());
		int start = text.indexOf(ENVELOPE);
		int end = text.lastIndexOf("</xml>");
		if (start == -1 || end < start)
			return prefix + StringScrambler.scramble(text);
		start += ENVELOPE.length();
		return prefix + text.substring(0, start) + StringScrambler.scramble(text.substring(start, end)) + text.substring(end);
	}

	private boolean isScrambling()
	{
		try {
			return !read("handshake1.xml").contains("ScrambleMessages=\"N\"");
		} catch (IOException e) {
			return true;
		}
	}

	private static String unscramble(String text)
	{
		if (text.trim().length() <= 2) // the marker and the terminator of an empty text
			return "";
		return StringScrambler.unscramble(text, 0, text.length() - 1);
	}

	private static String unscrambleEnvelopes(String data)
	{
		StringBuilder sb = new StringBuilder();
		Matcher m = MGDATA.matcher(data);
		while (m.find())
		{
			String inner = m.group(1);
			boolean scrambled = inner.trim().length() > 0 && !inner.trim().startsWith("<");
			sb.append(ENVELOPE).append(scrambled ? unscramble(inner) : inner).append("</xml>");
		}
		return sb.length() > 0 ? sb.toString() : data;
	}

	private void sendFile(HttpExchange exchange, String name) throws IOException
	{
		File file = new File(new File(appDir, "files"), name);
		if (name.isEmpty() || !file.isFile())
		{
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		exchange.getResponseHeaders().add("Last-Modified", format.format(new Date(file.lastModified())));
		byte[] content = Files.readAllBytes(file.toPath());
		if ("HEAD".equals(exchange.getRequestMethod()))
		{
			exchange.sendResponseHeaders(200, -1);
			return;
		}
		exchange.sendResponseHeaders(200, content.length);
		exchange.getResponseBody().write(content);
	}

	private static void send(HttpExchange exchange, String text) throws IOException
	{
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		OutputStream os = exchange.getResponseBody();
		os.write(bytes);
	}

	private String read(String name) throws IOException
	{
		return new String(Files.readAllBytes(new File(appDir, name).toPath()), StandardCharsets.UTF_8).trim();
	}

	private static Map<String, String> parseParams(String text) throws IOException
	{
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (text == null || text.isEmpty())
			return params;
		for (String pair : text.split("&"))
		{
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq == -1 ? pair : pair.substring(0, eq), "UTF-8");
			params.put(name, eq == -1 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return params;
	}

	private static byte[] readAll(InputStream is) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = is.read(buffer)) > 0)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/**
	 * Usage: AppServerStandIn port [appDir] (appDir defaults to stubs/server/example).
	 */
	public static void main(String[] args) throws IOException
	{
		File dir = new File(args.length > 1 ? args[1] : "stubs/server/example");
		AppServerStandIn server = new AppServerStandIn(dir, Integer.parseInt(args[0]), true);
		server.start();
		System.out.println("stand-in application server on 127.0.0.1:" + server.getPort() + " serving " + dir);
	}
}
