/*
 * Implements the HttpLibrary hooks on OkHttp, using the application's shared OkHttpClient.
 * createRequest starts from a builder that carries session, compression, custom and cookie
 * headers, then adds the URL and either a POST body, a HEAD marker, or nothing for GET. execute
 * sends the request synchronously, raises error statuses as OkHttpNetworkException with code 101
 * and reads the body into the caller's holder. processResponse logs headers whose names start with
 * "Mg" and forwards the next session counter to HttpSettings.
 */
package app.http;

import app.common.Logger;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.TextUtils;
import com.torrazo.core.CoreApplication;

import java.io.UnsupportedEncodingException;
import java.net.Proxy;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpLibrary extends HttpLibrary 
{

	/**
	 * Produces "name:value " pairs from OkHttp Headers by index. For incoming headers only names
	 * starting with "Mg" are kept; for outgoing headers every header is listed.
	 */
	private StringBuilder formatHeaders(Headers headers, boolean incoming)
	{
		String[] names = new String[headers.size()];
		for(int i = 0 ; i < headers.size() ; i++)
			names[i] = headers.name(i);
		
		StringBuilder headersString = new StringBuilder();
		for(int i = 0 ; i < headers.size() ; i++)
		{
			if(incoming == false || names[i].startsWith("Mg"))
				headersString.append(String.format("%s:%s ", names[i], headers.value(i)));
		}

		return headersString;
	}	
	
	private OkHttpClient getClient()
	{
		return CoreApplication.getInstance().g_OkhttpClient;
	}	

	@Override
	protected void throwUnavailable() throws OkHttpNetworkException 
	{
		throw new OkHttpNetworkException("Network unavailable", 101);
	}

	@Override
	public void processResponse(Object responseObject) 
	{
		Response response = (Response)responseObject;

		// Only a response with headers is inspected; a non-numeric counter value makes
		// Long.parseLong throw NumberFormatException.
		if(response.headers().size() > 0)
		{
			Logger.getInstance().logServer("Incoming Headers : " + formatHeaders(response.headers(), true));

			String sessionCounter = null;
			if(response != null)
				sessionCounter = response.header("MgxpaNextSessionCounter");
			if(sessionCounter != null)
				HttpSettings.notifySessionCounter(Long.parseLong(sessionCounter));
		}		
	}

	@Override
	void processRequest(Object requestObject) 
	{
		Request request = (Request)requestObject;
		if(request != null && request.headers().size() > 0)
		{
			Logger.getInstance().logServer("Outgoing Headers : " + formatHeaders(request.headers(), false));
		}		

	}

	@Override
	String getHost(Object requestObject) 
	{
		Request request = (Request)requestObject;
		return request.url().host();
	}

	@Override
	boolean isAuthRequired(Object responseObject) 
	{
		Response response = (Response)responseObject;
		return response.code() == 401 || response.code() == 407;
	}

	@Override
	boolean isProxyFailure(Exception exception) 
	{
		OkHttpClient httpClient = getClient();
		// Expects an OkHttpNetworkException; other exception types fail the cast.
		OkHttpNetworkException networkException = (OkHttpNetworkException)exception;

		// && binds tighter than ||, so this is true for the "Proxy..." string, or for a
		// network-unavailable exception when the client's proxy is non-null and not DIRECT. A null
		// or DIRECT proxy counts as no proxy.
		boolean isProxyFailure = networkException.toString().equals("Proxy...") || networkException.isNetworkUnavailable() && httpClient.proxy() != null && httpClient.proxy().type() != Proxy.Type.DIRECT;

		if(isProxyFailure)
			Logger.getInstance().warn("Proxy Server Access Failed");

		return isProxyFailure;
	}

	/**
	 * Returns a builder without a URL, so callers must set one before build. The order is session
	 * ID, compression level, the "Y" compressed flag when set, custom headers with joined values,
	 * then one Cookie header. Cookies a=1 and b=2 give "a=1;b=2", with the trailing semicolon
	 * trimmed.
	 */
	private Request.Builder buildHeaders(boolean compressed)
	{
		Request.Builder requestBuilder = new Request.Builder().addHeader("MgxpaRIAglobalUniqueSessionID", HttpSettings.getSessionId()).addHeader("MgxpaCompressionLevel", HttpLibrary.getCompressionLevel());

		if (compressed)
			requestBuilder = requestBuilder.addHeader("MgxpaCompressedMessage", "Y");

		for(int i = 0 ; i < customHeaders.size() ; i++)
		{
			String name = customHeaders.getName(i);
			requestBuilder.addHeader(name, customHeaders.getJoinedValues(name));
		}

		if(cookies != null)
		{
			String cookieString = "";
			for(Cookie c : cookies)
				cookieString += String.format("%s=%s;", c.getName(), c.getValue());
			Character[] cookiesTrim = new Character[] {';'};
			requestBuilder = requestBuilder.addHeader("Cookie", new String((TextUtils.trimTrailing(cookieString, cookiesTrim))));
		}		
		return requestBuilder;
	}

	@Override
	Object execute(Object requestObject, HttpMethod method, Holder<byte[]> output) throws Exception
	{
		OkHttpClient httpClient = getClient();
		// OkHttp's execute runs the call synchronously on the caller's thread.
		Response response = httpClient.newCall((Request)requestObject).execute();

		// Statuses 400 to 600, other than authentication requests, are raised with code 101, the
		// same code as network unavailable, so isProxyFailure can treat them as proxy failures.
		if ((response != null) && ((response.code() >= 400) && (response.code() <= 600)) && !isAuthRequired(response))
			throwNetworkError(String.format("HTTP Status Code: %d", response.code()), 101);

		// HEAD responses carry no body, so only other methods fill output; readAll consumes the
		// body stream and closes it when reading succeeds.
		if(response != null && method != HttpMethod.HEAD)
			output.value = UrlCodec.readAll(response.body().byteStream());

		return response;
	}

	/**
	 * A null type leaves mediaType null and adds no Content-Type header. If the body bytes cannot
	 * be encoded, the stack trace is printed and null is returned instead of a request.
	 */
	private Request buildPost(Request.Builder requestBuilder, String type, String url, Object body)
	{
		MediaType mediaType = null;

		if(type != null)
		{
			mediaType = MediaType.parse(type);
			requestBuilder.addHeader("Content-Type", type);
		}

		try {
			return requestBuilder.url(url).post(RequestBody.create(mediaType, getBodyBytes(body))).build();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}	
		return null;
	}

	@Override
	protected Object createRequest(String url, int timeout, String appUrl, boolean compressed, HttpMethod method, String type, Object body) 
	{
		Request.Builder requestBuilder = buildHeaders(compressed);

		// POST goes through buildPost. Any other method builds a GET, or a HEAD when method is
		// HEAD.
		if(method == HttpMethod.POST)
		{
			return buildPost(requestBuilder, type, url, body);
		}
		else
		{
			requestBuilder = requestBuilder.url(url);
			if (method == HttpMethod.HEAD)
				requestBuilder.head();
			return requestBuilder.build();
		}
	}

	@Override
	void logResponse(Object requestObject, Object responseObject, String url, long start) 
	{
		Response response = (Response) responseObject;
		// Logs only at BASIC level; the host is "-" while the HttpSettings flag is set, and
		// contentLength is -1 when the length is unknown.
		if (Logger.getInstance().getLevel() == Logger.LogLevel.BASIC) 
			Logger.getInstance().logRiaOkHttp(Logger.MessageType.MESSAGE_ENTERING, HttpSettings.getName(), HttpSettings.getLongValue(), url, HttpSettings.getFlag() ? "-"	: getHost(requestObject), start, response.code(), response.headers(), response.body().contentLength());
	}

	@Override
	boolean isNetworkException(Exception exception) 
	{
		return exception instanceof OkHttpNetworkException;
	}

	@Override
	String getLastModified(Object responseObject) 
	{
		// Returns null when the response has no Last-Modified header.
		return ((Response)responseObject).header("Last-Modified");
	}

	@Override
	void throwNetworkError(String message, int code) throws OkHttpNetworkException 
	{
		throw new OkHttpNetworkException(message, code);
	}

}
