/*
 * Callbacks for the start and the end of a failed-connection period.
 */
package app.client.connection;

/**
 * Told by the server session when a request to the server fails and when a later one succeeds.
 */
public interface ConnectionListener 
{
	void onConnectionLost();

	void onConnectionRestored();
}
