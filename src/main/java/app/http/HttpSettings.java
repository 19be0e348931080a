/*
 * Holds static, application-wide hooks that the HTTP code reads through static getters, and each
 * hook is read again on every call. When a provider is null the getters fall back to defaults: a
 * timeout of 5000, an empty name and session ID, a long value of 0 and a flag of true. Without a
 * listener, notifyProgress and notifySessionCounter do nothing.
 */
package app.http;

public final class HttpSettings 
{
	public interface ProgressListener { void onProgress(long readSoFar, long readTotal); }
	public interface TimeoutProvider { int getValue(); }
	public interface LongProvider { long getValue(); }
	public interface StringProvider {String getValue(); }
	public interface FlagProvider { boolean isEnabled(); }
	public interface SessionIdProvider { String getValue(); }
	public interface SessionCounterListener { void onSessionCounter(long counter); }
	
	public static ProgressListener progressListener;
	public static TimeoutProvider timeoutProvider;
	public static StringProvider stringProvider;
	public static LongProvider longProvider;
	public static FlagProvider flagProvider;
	public static SessionIdProvider sessionIdProvider;
	public static SessionCounterListener sessionCounterListener;
	
	public static void notifyProgress(long readSoFar, long readTotal)
	{
		if(progressListener != null)
			progressListener.onProgress(readSoFar, readTotal);
	}
	
	public static int getTimeout()
	{
		return timeoutProvider != null ? timeoutProvider.getValue() : 5000;
	}

	public static String getName()
	{
		return stringProvider != null ? stringProvider.getValue() : "";
	}
	
	public static long getLongValue()
	{
		return longProvider != null ? longProvider.getValue() : 0;
	}
	
	/**
	 * With no provider the flag is true, which makes both loggers print "-" instead of the host.
	 */
	public static boolean getFlag()
	{
		return flagProvider != null ? flagProvider.isEnabled() : true;
	}	

	public static String getSessionId()
	{
		return sessionIdProvider != null ? sessionIdProvider.getValue() : "";
	}
	
	public static void notifySessionCounter(long counter)
	{
		if(sessionCounterListener != null)
			sessionCounterListener.onSessionCounter(counter);
	}
}
