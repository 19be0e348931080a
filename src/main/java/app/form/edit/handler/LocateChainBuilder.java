/*
 * Treats any searchable field with a value as keyed, modified or not, and adds a locate error
 * handler after the base chain's handlers.
 */
package app.form.edit.handler;

import app.incremental.search.field.SearchField;

public class LocateChainBuilder extends ChainBuilder {
	@Override
	protected boolean isKeyed(SearchField descriptor) {
		return descriptor.isSearchable() && descriptor.getValue() != null;
	}

	@Override
	public HandlerChain buildChain() {
		HandlerChain chain = super.buildChain();
		addErrorHandler(chain, 634, ErrorCode.LOCATE_FAILED);
		return chain;
	}
}
