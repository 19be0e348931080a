/*
 * Declares checks for enabled and connected states and a hook for reporting errors.
 */
package app.http;

public interface RequestCallback 
{
	boolean isEnabled();
	
	boolean isConnected();
	
	void onError(String error, Exception exception);
}
