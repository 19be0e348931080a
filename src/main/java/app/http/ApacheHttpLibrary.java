/*
 * Implements the HttpLibrary hooks on the Apache HttpClient held by the application's shared
 * requester. createRequest builds a request carrying session, compression, custom and cookie
 * headers and a connection timeout. execute sends that request, turns error statuses into
 * ApacheNetworkException and reads the body into the caller's holder. processResponse logs headers
 * whose names start with "Mg" and forwards the next session counter to HttpSettings. Exceptions
 * raised here use code 101 for network unavailability, and isProxyFailure combines that code with
 * the requester's proxy setting.
 */
package app.http;

import app.common.Logger;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.HttpClientManager;
import com.prirara.java.elemnts.TextUtils;
import com.torrazo.core.CoreApplication;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ApacheHttpLibrary extends HttpLibrary 
{
	/**
	 * Every call reads the requester from the application singleton, so each method sees whatever
	 * g_HttpRequester holds at that moment.
	 */
	private HttpClientManager getHttpRequester()
	{
		return CoreApplication.getInstance().g_HttpRequester;		
	}
	
	@Override
	void throwUnavailable() throws ApacheNetworkException 
	{
		// Code 101 makes isNetworkUnavailable return true on the thrown exception.
		throw new ApacheNetworkException("Network unavailable", 101);
	}

	@Override
	void processResponse(Object responseObject) 
	{
		// Expects an HttpResponse; any other object fails the cast with ClassCastException.
		HttpResponse response = (HttpResponse)responseObject;

		// Headers are only logged and inspected when the response has at least one.
		if(response.getAllHeaders().length > 0 )
		{
			Logger.getInstance().logServer("Incoming Headers : " + formatHeaders(response.getAllHeaders(), true));
			
			String sessionCounter = null;
			if(response != null)
			{
				Header header = response.getFirstHeader("MgxpaNextSessionCounter");
				if(header != null)
					sessionCounter = header.getValue();
			}

			// The counter header must hold a decimal long; a value such as "12a" makes
			// Long.parseLong throw NumberFormatException out of this method.
			if(sessionCounter != null)
				HttpSettings.notifySessionCounter(Long.parseLong(sessionCounter));
		}
	}
	
	@Override
	void processRequest(Object requestObject) 
	{
		HttpRequest  request = (HttpRequest)requestObject;
		if(request != null && request.getAllHeaders().length > 0)
			Logger.getInstance().logServer("Outgoing Headers : " + formatHeaders(request.getAllHeaders(), false));
	}
	
	/**
	 * Builds one "name:value " entry per header, each followed by a space. For incoming headers
	 * only names starting with "Mg" are kept, so Content-Type: text/xml plus
	 * MgxpaNextSessionCounter: 7 gives "MgxpaNextSessionCounter:7 ". For outgoing headers every
	 * header is listed.
	 */
	private StringBuilder formatHeaders(Header[] headersf, boolean incoming)
	{
		String[] names = new String[headersf.length];
		for(int i = 0 ; i < headersf.length ; i++)
			names[i] = headersf[i].getName();
		
		StringBuilder headersString = new StringBuilder();
		for(int i = 0 ; i < headersf.length ; i++)
		{
			if(incoming == false || names[i].startsWith("Mg"))
				headersString.append(String.format("%s:%s ", names[i], headersf[i].getValue()));
		}

		return headersString;
	}
	
	@Override
	String getHost(Object requestObject) 
	{
		// Expects an HttpRequestBase; the host comes from its URI and is null for a relative URI.
		return ((HttpRequestBase)requestObject).getURI().getHost();
	}
	
	@Override
	boolean isAuthRequired(Object responseObject) 
	{
		HttpResponse response = (HttpResponse)responseObject;
		
		// 401 means the origin server wants credentials and 407 means a proxy does; execute
		// exempts both from its error-status exception.
		return response.getStatusLine().getStatusCode() == 401 || response.getStatusLine().getStatusCode() == 407;
	}
	
	@Override
	boolean isProxyFailure(Exception exception) 
	{
		boolean isProxyFailure = false;

		HttpClientManager httpClient = getHttpRequester();
		// Expects an ApacheNetworkException, and other exception types fail the cast. For a
		// network-unavailable exception (code 101) the result depends only on whether the
		// requester has a proxy configured.
		ApacheNetworkException networkException = (ApacheNetworkException)exception;

		if (networkException.toString().equals("Proxy..."))
			isProxyFailure = true;
		else
			if (networkException.isNetworkUnavailable())
				isProxyFailure = httpClient.hasProxy();

		if (isProxyFailure)
			Logger.getInstance().warn("Proxy Server Access Failed");

		return isProxyFailure;
	}
	
	/**
	 * Applies the same header set to all three prepared requests, so whichever one createRequest
	 * selects carries them. The order is session ID, compression level, the "Y" compressed flag
	 * when set, each custom header with its values joined, then a single Cookie header.
	 */
	private void addHeaders(String url, String compressionLevel, boolean compressed, Holder<HttpPost> postWrapper, Holder<HttpGet> getWrapper, Holder<HttpHead> headWrapper)
	{
		postWrapper.value.addHeader("MgxpaRIAglobalUniqueSessionID", HttpSettings.getSessionId());
		getWrapper.value.addHeader("MgxpaRIAglobalUniqueSessionID", HttpSettings.getSessionId());
		headWrapper.value.addHeader("MgxpaRIAglobalUniqueSessionID", HttpSettings.getSessionId());

		postWrapper.value.addHeader("MgxpaCompressionLevel", HttpLibrary.getCompressionLevel());
		getWrapper.value.addHeader("MgxpaCompressionLevel", HttpLibrary.getCompressionLevel());
		headWrapper.value.addHeader("MgxpaCompressionLevel", HttpLibrary.getCompressionLevel());

		if (compressed)
		{
			postWrapper.value.addHeader("MgxpaCompressedMessage", "Y");
			getWrapper.value.addHeader("MgxpaCompressedMessage", "Y");
			headWrapper.value.addHeader("MgxpaCompressedMessage", "Y");
		}
		for(int i = 0 ; i < customHeaders.size() ; i++)
		{
			String name = customHeaders.getName(i);
			postWrapper.value.addHeader(name, customHeaders.getJoinedValues(name));
			getWrapper.value.addHeader(name, customHeaders.getJoinedValues(name));
			headWrapper.value.addHeader(name, customHeaders.getJoinedValues(name));
		}

		if(cookies != null)
		{
			// Each cookie adds "name=value;" and the final semicolon is trimmed, so cookies a=1
			// and b=2 give "a=1;b=2".
			String cookieString = "";
			for(Cookie c : cookies)
				cookieString += String.format("%s=%s;", c.getName(), c.getValue());
			Character[] cookiesTrim = new Character[] {';'};
			cookieString = new String((TextUtils.trimTrailing(cookieString, cookiesTrim)));
			postWrapper.value.addHeader("Cookie", cookieString);
			getWrapper.value.addHeader("Cookie", cookieString);
			headWrapper.value.addHeader("Cookie", cookieString);
		}
	}
	
	@Override
	Object execute(Object requestObject, HttpMethod method, Holder<byte[]> output) throws Exception
	{
		HttpResponse response = null;
		
		// With no client the request is not sent: response stays null, output is left unchanged
		// and null is returned.
		if (getHttpRequester().client != null)
		{			
			getHttpRequester().close();
			getHttpRequester().connect();
			
			response = getHttpRequester().client.execute((HttpUriRequest)requestObject);
			
			// Statuses 400 to 600, other than authentication requests, are raised with code 101,
			// which isProxyFailure counts as a failure when a proxy is set.
			if ((response != null) && ((response.getStatusLine().getStatusCode() >= 400) && (response.getStatusLine().getStatusCode() <= 600)) && !isAuthRequired(response))
				throw new ApacheNetworkException(String.format("HTTP Status Code: %d", response.getStatusLine().getStatusCode()), 101);
		}
		
		// HEAD responses have no body, so output is only filled for other methods; the whole
		// entity stream is read before expired connections are closed.
		if(response != null && method != HttpMethod.HEAD)
			output.value = UrlCodec.readAll(response.getEntity().getContent());
		
		if (getHttpRequester().client != null)
			getHttpRequester().client.getConnectionManager().closeExpiredConnections();

		return response;
	}
	
	
    /**
     * Requires an HttpPost, because the entity is set through that cast. Content-Type is set only
     * when type is non-null, and it replaces any existing value.
     */
    private void setBody(String type, Object body, Object requestObject) throws UnsupportedEncodingException 
    {
    	HttpRequest request = (HttpRequest)requestObject;
    	ByteArrayEntity byteArrayEntity = new ByteArrayEntity(getBodyBytes(body));

    	((HttpPost) request).setEntity(byteArrayEntity);

        if (type != null) 
        	request.setHeader("Content-Type", type);
    }
	
	@Override
	HttpRequest createRequest(String url, int timeout, String appUrl, boolean compressed, HttpMethod method, String type, Object body) 
	{
        // All three method variants are built with the same connection timeout (in milliseconds)
        // and the same headers; only the one matching method is returned.
        HttpPost postRequest = new HttpPost(url);
        HttpGet  getRequest = new HttpGet(url);
        HttpHead headRequest = new HttpHead(url);
        
        HttpParams postParams = postRequest.getParams();
        HttpParams getParams = getRequest.getParams();
        HttpParams headParams = headRequest.getParams();
        
        HttpConnectionParams.setConnectionTimeout(postParams, timeout);
        HttpConnectionParams.setConnectionTimeout(getParams, timeout);
        HttpConnectionParams.setConnectionTimeout(headParams, timeout);
        
        Holder<HttpPost> postWrapper = new Holder<HttpPost>(postRequest);
        Holder<HttpGet> getWrapper = new Holder<HttpGet>(getRequest);
        Holder<HttpHead> headWrapper = new Holder<HttpHead>(headRequest);
        
        addHeaders(appUrl, getCompressionLevel(), compressed, postWrapper, getWrapper, headWrapper);
		
		postRequest = postWrapper.value;
		getRequest = getWrapper.value;
		headRequest = headWrapper.value;
		
		// Chained selection: POST gives the post request, GET the get request and HEAD the head
		// request.
		HttpRequestBase selectedPost = method == HttpMethod.POST ? postRequest : null;
		HttpRequestBase selectedGet = method == HttpMethod.GET ? getRequest : selectedPost;
		HttpRequestBase request = method == HttpMethod.HEAD ? headRequest : selectedGet;

		
        // At BASIC log level the outgoing request is logged. The host shows as "-" while the
        // HttpSettings flag is set, which is its default. The last argument is the GET query
        // length minus one, for example 2 for the query "a=1", and -1 otherwise.
        if (Logger.getInstance().getLevel() == Logger.LogLevel.BASIC)
        	Logger.getInstance().logRiaApache(Logger.MessageType.MESSAGE_LEAVING, HttpSettings.getName(),
                HttpSettings.getLongValue(), appUrl, HttpSettings.getFlag() ? "-" : request.getURI().getHost(), 0, 303, request.getAllHeaders(), request instanceof HttpGet && request.getURI().getQuery() != null ? request.getURI().getQuery().length() - 1 : -1);
        
		// Only POST gets a body; if encoding the body fails, the stack trace is printed and the
		// request is returned without a body.
		if(method == HttpMethod.POST)
		{
			try {
				setBody(type, body, request);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} 	
		}

        return request;
	}

	@Override
	void logResponse(Object requestObject, Object responseObject, String url, long start) 
	{
		HttpResponse response = (HttpResponse) responseObject;

		// Logs only at BASIC level; -1 is passed when there is no entity, and getContentLength
		// itself is negative when the length is unknown.
		if (Logger.getInstance().getLevel() == Logger.LogLevel.BASIC)
			Logger.getInstance().logRiaApache(Logger.MessageType.MESSAGE_ENTERING, HttpSettings.getName(), HttpSettings.getLongValue(), url, HttpSettings.getFlag() ? "-" : getHost(requestObject), start, response.getStatusLine().getStatusCode(), response.getAllHeaders(),
					response.getEntity() != null ? response
							.getEntity().getContentLength() : -1);
	}

	@Override
	boolean isNetworkException(Exception exception) 
	{
		return exception instanceof ApacheNetworkException;
	}

	@Override
	String getLastModified(Object responseObject) 
	{
		// Requires a Last-Modified header, since getFirstHeader returns null when the header is
		// absent.
		return ((HttpResponse)responseObject).getFirstHeader("Last-Modified").getValue();
	}

	@Override
	void throwNetworkError(String message, int code) throws ApacheNetworkException 
	{
		throw new ApacheNetworkException(message, code);
	}

}
