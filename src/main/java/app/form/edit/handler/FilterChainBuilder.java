/*
 * Appends a FilterHandler after every handler the base builder adds, so the filter check runs last
 * and only if all earlier steps passed.
 */
package app.form.edit.handler;

import app.db.cursor.model.BinaryValue;

public class FilterChainBuilder extends ChainBuilder {
	private BinaryValue filter;

	public FilterChainBuilder(BinaryValue filterExpression) {
		setFilter(filterExpression);
	}

	public void setFilter(BinaryValue value) {
		filter = value;
	}

	public BinaryValue getFilter() {
		return filter;
	}

	@Override
	public HandlerChain buildChain() {
		HandlerChain chain = super.buildChain();
		chain.addHandler(new FilterHandler(getFilter()));
		return chain;
	}
}
