/*
 * Keeps handlers in insertion order, plus a key map for direct calls. process runs the handlers
 * until one returns a non-default result. It always finishes the record afterwards, and applies it
 * only when a step failed. The session must be set before handlers are added, since addHandler
 * copies it into each handler at that moment.
 */
package app.form.edit.handler;

import app.common.CommonUtils;
import app.command3.ClassKey;
import app.data.view.DataView2;
import app.form.edit.EditController;

import java.util.ArrayList;
import java.util.Hashtable;

public class HandlerChain {
	private Hashtable<ClassKey, Handler2> handlersByKey = new Hashtable<ClassKey, Handler2>();
	private ArrayList<Handler2> handlers = new ArrayList<Handler2>();
	private EditController session;

	public final EditController getSession() {
		return session;
	}

	public final void setSession(EditController value) {
		session = value;
	}

	public final void addHandler(Handler2 handler) {
		handlers.add(handler);
		handler.setSession(getSession());
	}

	public final void addKeyedHandler(ClassKey key, Handler2 handler) {
		addHandler(handler);
		CommonUtils.assertTrue(key != null);
		handlersByKey.put(key, handler);
	}

	public final HandlerResult process(DataView2 searchView, boolean doSearch, boolean doLocate, boolean doUpdate) {
		HandlerResult result = new HandlerResult();
		for (Handler2 operation : handlers) {
			// Each step replaces the result, so the value returned comes from the last handler
			// run; with no handlers it stays default.
			result = operation.process(searchView, doSearch, doLocate, doUpdate);
			if (!result.isDefault()) {
				break;
			}
		}
		getSession().finishRecord(searchView);
		if (!result.isDefault()) {
			getSession().applyRecord(searchView);
		}
		return result;
	}

	public final void processKeyed(ClassKey key, DataView2 source) {
		Handler2 handler = handlersByKey.get(key);
		// Keyed handlers run as a locate with update and without search; the key must have been
		// registered through addKeyedHandler.
		handler.process(source, false, true, true);
	}
}
