/*
 * Checked exception that execute throws once retrying stops, for any failure not classed as
 * host-unreachable.
 */
package app.http;

/**
 * A request that could not be completed. It carries no cause, so the session that wraps it finds
 * it as the cause of its own exception.
 */
public class ConnectionFailedException extends Exception 
{
	public ConnectionFailedException(String message) 
	{
		super(message);
	}
}
