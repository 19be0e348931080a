/*
 * Contract for objects that can be refreshed through one no-argument call.
 */
package app.field;

public interface Refreshable {
	public void refresh();
}
