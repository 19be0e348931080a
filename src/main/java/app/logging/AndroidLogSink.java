package app.logging;

import android.util.Log;

/** writes a message to the android log */
public class AndroidLogSink implements LogSink
{
	public void write(int priority, String text)
	{
		// Every line goes out under one fixed tag, with the priority passed straight through.
		Log.println(priority,"MAGIC",text);
	}
}
