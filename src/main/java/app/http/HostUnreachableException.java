/*
 * Checked exception that execute throws for an unknown host or for a network error the subclass
 * reports as a proxy failure.
 */
package app.http;

/**
 * The server's host could not be resolved or reached, also through a failed proxy. It carries no
 * cause, like ConnectionFailedException.
 */
public class HostUnreachableException extends Exception 
{
	public HostUnreachableException(String message) 
	{
		super(message);
	}
}
