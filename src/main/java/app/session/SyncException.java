/*
 * Checked exception carrying only a message; fetchBytes raises it when a cached file cannot be
 * read.
 */
package app.session;

public class SyncException extends Exception {

    public SyncException(String message) {
        super(message);
    }

}
