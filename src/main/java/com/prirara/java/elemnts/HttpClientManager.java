/*
 * Wraps one Apache HttpClient. connect builds it with a 5000 ms connection timeout and a
 * thread-safe connection manager that registers http on port 80 and https on 443, then replaces
 * the client field. close shuts that manager down and sets client to null. closeInBackground runs
 * close on an AsyncTask worker and blocks the caller until it ends. hasProxy reads the client's
 * default-proxy parameter, so connect must run first.
 */
package com.prirara.java.elemnts;

import android.os.AsyncTask;

import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class HttpClientManager
{
	public HttpClient client = null;
	
	public void close()
	{
		if(client != null)
		{
			// Closes expired connections and those idle for 30 seconds or more before shutting the
			// manager down; a repeat call does nothing because client is then null.
			client.getConnectionManager().closeExpiredConnections();
			client.getConnectionManager().closeIdleConnections(30,TimeUnit.SECONDS);
			client.getConnectionManager().shutdown();			
		}
		
		client = null;
	}	
	
	public void connect()
	{
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params,5000);	
		
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();		
		schemeRegistry.register(new Scheme("https", sf, 443)); 
		
		ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params,schemeRegistry);
			
		client = new DefaultHttpClient(manager,params);
	}
	
	public boolean hasProxy()
	{
		return (client.getParams().getParameter(ConnRoutePNames.DEFAULT_PROXY) != null);	
	}
	
	private class CloseClientTask extends AsyncTask<String, String, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			HttpClientManager.this.close();
			return null;
		}		
	}
	
	
	public void closeInBackground()
	{
		AsyncTask task = new CloseClientTask();			
		try
		{
			task.execute(new String[0]).get();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
	}
}
