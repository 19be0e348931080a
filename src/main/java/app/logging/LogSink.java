/*
 * Contract for any destination that accepts a message with its log level.
 */
package app.logging;

public interface LogSink
{
	void write(int logLevel, String text);
}
