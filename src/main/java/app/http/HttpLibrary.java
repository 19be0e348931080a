/*
 * Resolves a URL against the base URL and sends it through abstract hooks that a subclass
 * implements. The body comes back through the Holder that the subclass's execute fills. The
 * private send fixes the order of the hooks, the public execute wraps send in a retry loop steered
 * by the single listener, and getCacheKey makes one HEAD call without retrying. Failures leave as
 * one of two checked exceptions that are thrown without being declared.
 */
package app.http;

import app.common.DateUtils;
import app.common.NetworkState;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.NamedValuesList;

import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Sends the client's requests through one HTTP library (OkHttp or Apache httpclient, chosen by
 * HttpLibraryFactory). The subclass builds, runs and reads the library's own request and response
 * objects; this class runs the request, hands errors to the listener and retries while the
 * listener asks for it.
 */
public abstract class HttpLibrary 
{
	private static final String COMPRESSION_LEVEL = "NONE";
	private static final String PLATFORM_ID = "Android";

	/**
	 * Headers added to every request (putEntry), by name.
	 */
	protected NamedValuesList customHeaders = new NamedValuesList();
	/**
	 * Never assigned in this class, so it stays null until something else sets it.
	 */
	protected List<Cookie> cookies;

	/**
	 * With no listener, the first failure is thrown at once and is never retried.
	 */
	private RequestCallback listener;
	/**
	 * Null means every URL is used exactly as given.
	 */
	private String baseUrl;

	/**
	 * The compression level announced in the MgxpaCompressionLevel header: the client sends and
	 * expects plain messages.
	 */
	public static String getCompressionLevel()
	{
		return COMPRESSION_LEVEL;
	}

	public static String getPlatformId()
	{
		return PLATFORM_ID;
	}

	/**
	 * A String body is sent as UTF-8, a byte[] body as it is.
	 */
	protected static byte[] getBodyBytes(Object body) throws UnsupportedEncodingException
	{
		if (body instanceof byte[])
			return (byte[]) body;
		// A null body fails here with NullPointerException, since toString is called on it.
		return body.toString().getBytes("UTF-8");
	}

	public static int getPayloadSize(Object payload)
	{
		try {
			return getBodyBytes(payload).length;
		} catch (UnsupportedEncodingException e) {
			// The Java platform requires UTF-8 support, so this return is not reached in practice.
			// A null payload still throws, since only the encoding error is caught.
			return 0;
		}
	}

	public void setBaseUrl(String baseUrl)
	{
		this.baseUrl = baseUrl;
	}

	/**
	 * The listener is told of each failed request and decides whether it is sent again. There is
	 * one listener: a new one replaces the old.
	 */
	public void addListener(RequestCallback listener)
	{
		this.listener = listener;
	}

	public RequestCallback getListener()
	{
		return listener;
	}

	/**
	 * Adds a header, sent with every later request; a second entry of the same name replaces the
	 * first.
	 */
	public void putEntry(String name, String value)
	{
		customHeaders.setValue(name, value);
	}

	/**
	 * The cache key of a file: its Last-Modified time, asked for by a HEAD request, as the cache
	 * keeps dates (dd/MM/yyyy HH:mm:ss, FileUtil.setLastModified2). Null when the request fails or
	 * the server sends none.
	 */
	public String getCacheKey(String url)
	{
		try {
			// Calls send directly rather than execute, so a failed HEAD request is neither
			// reported to the listener nor repeated.
			String modified = getLastModified(send(resolve(url), HttpMethod.HEAD, null, null, new Holder<byte[]>(null)));
			// Locale.US lets English day and month names parse whatever the device locale is. A
			// parse failure also lands in the catch and gives null.
			return modified == null ? null : DateUtils.formatDate(
					new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(modified), "dd/MM/yyyy HH:mm:ss");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * GET (no payload) or POST (the payload, of the given content type) and return the response
	 * body. A failed request goes to the listener; while the listener is enabled and connected it
	 * is sent again, else ConnectionFailedException or HostUnreachableException is thrown.
	 */
	public byte[] execute(String url, Object payload, String contentType, boolean binary) throws UnsupportedEncodingException
	{
		String fullUrl = resolve(url);
		// Any non-null payload makes a POST, even an empty string or an empty array.
		HttpMethod method = payload == null ? HttpMethod.GET : HttpMethod.POST;

		while (true)
		{
			try {
				// A fresh Holder for each attempt keeps bytes left by a failed try from being
				// returned.
				Holder<byte[]> output = new Holder<byte[]>(null);
				send(fullUrl, method, contentType, payload, output);
				return output.value;
			} catch (Exception e) {
				if (listener != null)
				{
					listener.onError(fullUrl, e);
					// There is no attempt limit: the loop repeats as long as the listener answers
					// true to both checks.
					if (listener.isEnabled() && listener.isConnected())
						continue;
				}
				// sneakyThrow always throws, so this throw only tells the compiler that the branch
				// ends. The checked exception escapes undeclared, so callers must catch Exception
				// to see it.
				throw HttpLibrary.<RuntimeException>sneakyThrow(toConnectionError(e));
			}
		}
	}

	private String resolve(String url)
	{
		if (baseUrl != null && url.indexOf("://") == -1)
			return baseUrl + url;
		return url;
	}

	private Object send(String url, HttpMethod method, String contentType, Object body, Holder<byte[]> output) throws Exception
	{
		// Checked before any request is built; throwUnavailable has to throw, or sending goes on
		// while offline.
		if (!NetworkState.isOnline())
			throwUnavailable();

		// The same URL fills both url and appUrl, and compressed is false to match the NONE
		// compression level.
		Object request = createRequest(url, HttpSettings.getTimeout(), url, false, method, contentType, body);
		processRequest(request);
		// The clock starts after processRequest, so the logged time covers only execute.
		long start = System.currentTimeMillis();
		Object response = execute(request, method, output);
		if (response == null)
			throwNetworkError("No response", 101);
		logResponse(request, response, url, start);
		processResponse(response);
		// Checked after processResponse, so that hook runs even for a response that is then
		// rejected.
		if (isAuthRequired(response))
			throwNetworkError("Authentication required", 101);
		// getCacheKey reads headers from this object, while execute ignores it and uses the
		// Holder.
		return response;
	}

	private Exception toConnectionError(Exception e)
	{
		// && binds tighter than ||, so an UnknownHostException is enough on its own, while other
		// errors need both subclass checks. Everything else becomes ConnectionFailedException, and
		// only the message is kept.
		if (e instanceof UnknownHostException || isNetworkException(e) && isProxyFailure(e))
			return new HostUnreachableException(e.getMessage());
		return new ConnectionFailedException(e.getMessage());
	}

	// throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * These hooks are package-private, so implementations must be in app.http.
	 */
	abstract void throwUnavailable() throws Exception;

	abstract void processResponse(Object responseObject);

	abstract void processRequest(Object requestObject);

	abstract String getHost(Object requestObject);

	abstract boolean isAuthRequired(Object responseObject);

	abstract boolean isProxyFailure(Exception exception);

	abstract Object execute(Object requestObject, HttpMethod method, Holder<byte[]> output) throws Exception;

	abstract Object createRequest(String url, int timeout, String appUrl, boolean compressed, HttpMethod method, String type, Object body);

	abstract void logResponse(Object requestObject, Object responseObject, String url, long start);

	abstract boolean isNetworkException(Exception exception);

	abstract String getLastModified(Object responseObject);

	abstract void throwNetworkError(String message, int code) throws Exception;
}
