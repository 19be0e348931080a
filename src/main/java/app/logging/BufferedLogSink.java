/*
 * Buffers each write in a LogBuffer; the held sink is only handed out by getSink. finish prints
 * any buffered entries and then clears them, and flush only clears them. execute, run as a Task,
 * asserts the buffer is empty before calling the dispose callback.
 */
package app.logging;

import app.command3.Task;
import app.common.CommonUtils;
import app.common.LogBuffer;

public class BufferedLogSink implements LogSink, Task
{
	public static interface DisposeCallback
	{
		void onDispose();
	}
	
	public LogSink sink;
	DisposeCallback callback;
	
	LogBuffer buffer = new LogBuffer();
	
	public BufferedLogSink(LogSink sink, DisposeCallback callback)
	{
		this.sink = sink;
		this.callback = callback;
	}
	
	public void write(int logLevel, String text) 
	{
		buffer.addEntry(logLevel,text);
	}

	public void flush()
	{
		buffer.clearEntries();	
	}
	
	public void finish()
	{
		if(buffer.entryCount() > 0)
			buffer.printEntries();	
		
		flush();
	}

	public LogSink getSink()
	{
		return sink;
	}

	@Override
	public void execute()
	{
		CommonUtils.assertWithMessage("Messages must be discarded or flushed before invoking Dispose.",buffer.entryCount() == 0);

		if(callback!=null)
			callback.onDispose();
		
		callback = null;
	}


}
