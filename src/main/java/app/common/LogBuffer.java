/*
 * Collects log entries in memory and writes them to Logcat under the tag "MAGIC" on request;
 * printing leaves the list intact.
 */
package app.common;

import android.util.Log;

import java.util.ArrayList;

// ログのバッファ（Logcatへ出力）
public class LogBuffer {

	ArrayList<LogEntry> entries = new ArrayList<>();

	public void addEntry(int level, String message) {
		entries.add(new LogEntry(level, message));
	}

	public void printEntries() {
		for (LogEntry entry : entries) {
			// level is passed as the Logcat priority, so it needs to be an android.util.Log level
			// constant.
			Log.println(entry.level, "MAGIC", entry.message);
		}
	}

	public int entryCount() {
		return entries.size();
	}

	public void clearEntries() {
		entries.clear();
	}

	public class LogEntry {
		int level;
		String message;
		public LogEntry(int level, String message) {
			this.level = level;
			this.message = message;
		}
	}
}
