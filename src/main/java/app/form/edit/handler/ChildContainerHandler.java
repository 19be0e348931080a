/*
 * Abstract marker base for handlers that own child handlers.
 */
package app.form.edit.handler;

public abstract class ChildContainerHandler extends Handler2 {
}
