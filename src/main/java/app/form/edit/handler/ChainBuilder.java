/*
 * Builds a HandlerChain from the query plan by walking its columns in order. Just before the
 * column where a plan node's link begins, it inserts a SearchGroupHandler keyed by that node's
 * sorter. Every column then gets a RecordRangeHandler, which goes to its group when the column is
 * modified and to the chain otherwise. Both the environment and the plan must be set before
 * buildChain runs.
 */
package app.form.edit.handler;

import app.command3.ClassKey;
import app.command3.ClassKeys;
import app.dataview.RowController;
import app.expression.Expression;
import app.form.edit.QueryPlan;
import app.form.edit.RecordEditor;
import app.gui.subform.Task;
import app.incremental.search.field.SearchField;
import com.prirara.java.elemnts.Holder;

import java.util.Hashtable;

public class ChainBuilder {
	private QueryPlan plan;

	private RowController environment;

	/**
	 * Group handlers registered by buildChain, so addField can find a modified column's parent by
	 * its position key. Entries stay across calls to buildChain.
	 */
	Hashtable<ClassKey, SearchGroupHandler> operations = new Hashtable<ClassKey, SearchGroupHandler>();

	public final void setEnvironment(RowController value) {
		environment = value;
	}

	public final RowController getEnvironment() {
		return environment;
	}
	
	public final QueryPlan getPlan() {
		return plan;
	}

	public final void setPlan(QueryPlan value) {
		plan = value;
	}

	public HandlerChain buildChain() {
		HandlerChain chain = new HandlerChain();
		chain.setSession(getEnvironment().getCursorState());
		// The holder starts at -1 because nextOperationIndex increments before the lookup, so the
		// first node tried is 0.
		Holder<Integer> index = new Holder<Integer>(-1);
		Integer nextOperationField = nextOperationIndex(index);
		int startIndex = index.value;
		for (int i = 0; i < getPlan().getColumns().size(); i++) {
			// Example: if node 0 links after field 2, columns 0 and 1 go straight into the chain,
			// and the group handler is added just before column 2.
			if (nextOperationField != null && nextOperationField.equals(i)) {
				SearchGroupHandler handler = new SearchGroupHandler();
				// startIndex is the node position that produced nextOperationField, so this is the
				// same node whose link field matched.
				handler.setOperation((RecordEditor) getPlan().getNodesByColumn().get(startIndex));
				ClassKey searchKey = ClassKeys.keyForQuery(handler.getOperation().getSorter());
				chain.addKeyedHandler(searchKey, handler);
				operations.put(searchKey, handler);
				// The next lookup tries node startIndex + 1. When no such node exists it returns
				// null and no more groups are added.
				index = new Holder<Integer>(startIndex);
				nextOperationField = nextOperationIndex(index);
				startIndex = index.value;
			}
			addField(chain, (SearchField) getPlan().getColumns().get(i));
		}
		// Added after every group and range handler, so it runs only if all of them returned a
		// default result.
		addErrorHandler(chain, 638, ErrorCode.RANGE_FAILED);
		return chain;
	}

	// Advances the holder and returns the field index of the operation at that position, if any
	private Integer nextOperationIndex(Holder<Integer> startIndex) {
		startIndex.value = startIndex.value + 1;
		if (getPlan().getNodesByColumn().containsKey(startIndex.value)) {
			return ((RecordEditor) getPlan().getNodesByColumn().get(startIndex.value)).getSorter().getLinkBeginAfterField();
		}
		return null;
	}

	private void addField(HandlerChain chain, SearchField pos) {
		boolean keyed = isKeyed(pos);
		if (pos.isModified()) {
			ClassKey key = ClassKeys.keyForCode(pos.getPosition());
			(operations.get(key)).addChild(createRangeHandler(pos, keyed));
		} else {
			chain.addHandler(createRangeHandler(pos, keyed));
		}
	}

	/**
	 * Subclasses override this to widen or narrow which range handlers are marked found.
	 */
	protected boolean isKeyed(SearchField descriptor) {
		return descriptor.getValue() != null && descriptor.isSearchable() && descriptor.isModified();
	}

	/**
	 * Descending is set only for searchable, required, incomplete fields, and RecordRangeHandler
	 * then disables the field instead of refreshing it.
	 */
	protected RecordRangeHandler createRangeHandler(SearchField descriptor, boolean isFound) {
		RecordRangeHandler handler = new RecordRangeHandler();
		handler.setField(descriptor);
		handler.setFound(isFound);
		handler.setDescending(descriptor.isSearchable() && !descriptor.isComplete() && descriptor.isRequired());
		return handler;
	}

	protected void addErrorHandler(HandlerChain chain, int eventCode, ErrorCode errorCode) {
		Task task = getPlan().getSession();
		if (task.hasUserEvent(eventCode)) {
			Expression source = task.getExpression(task.findUserEvent(eventCode).getReturnExp());
			if (source != null) {
				ErrorHandler handler = new ErrorHandler(source);
				handler.setErrorCode(errorCode);
				chain.addHandler(handler);
			}
		}
	}
}
