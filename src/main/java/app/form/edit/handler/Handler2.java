/*
 * Base of every chain step: process checks a view and returns a result, and the chain stops at any
 * result other than NO_ERROR.
 */
package app.form.edit.handler;

import app.data.view.DataView2;
import app.form.edit.EditController;

public abstract class Handler2 {
	private EditController session;

	public abstract HandlerResult process(DataView2 searchView, boolean doSearch, boolean doLocate, boolean doUpdate);

	public final EditController getSession() {
		return session;
	}

	public final void setSession(EditController session) {
		this.session = session;
	}
}
