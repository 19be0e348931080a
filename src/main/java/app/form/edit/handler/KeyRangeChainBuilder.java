/*
 * Appends a KeyRangeHandler for one field and start bound after the handlers the base builder
 * adds, so the key check runs last.
 */
package app.form.edit.handler;

import app.incremental.search.field.SearchField;

public class KeyRangeChainBuilder extends ChainBuilder {
	private SearchField field;
	private String value;

	public KeyRangeChainBuilder(SearchField key, String startBound) {
		field = key;
		value = startBound;
	}

	@Override
	public HandlerChain buildChain() {
		HandlerChain chain = super.buildChain();
		chain.addHandler(new KeyRangeHandler(field, value));
		return chain;
	}
}
