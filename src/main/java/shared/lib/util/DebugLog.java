/*
 * Static shortcuts to the logger singleton, so callers need not fetch it themselves.
 */
package shared.lib.util;

import app.common.Logger;

/** The process logger reached through static calls. */
public final class DebugLog {

    public static void writeError(String msg) {
        // The singleton is fetched on each call, not held in a field.
        Logger.getInstance().logError(msg);
    }

    /** Prints the log lines held in the logger's buffer, if it holds any. */
    public static void flush() {
        Logger.getInstance().flushBuffer();
    }
}
