/*
 * Runs a record editor's lookup for a linked group and checks the range handlers attached to it.
 * process tries to locate a record unless the link mode is CREATE or the editor has no record. It
 * checks the children's ranges when searching, then applies the sorter's state with the found and
 * locate flags. Children take the session current at addChild time, so the group must already be
 * in the chain.
 */
package app.form.edit.handler;

import app.common.OperationType;
import app.data.view.DataView2;
import app.db.cursor.model.BinaryValue;
import app.db.session.DatabaseError;
import app.form.edit.RecordEditor;
import app.incremental.search.model.SearchMode;

import java.util.ArrayList;
import java.util.EnumSet;

public class SearchGroupHandler extends ChildContainerHandler {
	private ArrayList<RecordRangeHandler> children = new ArrayList<RecordRangeHandler>();
	private RecordEditor operation;

	public final void setOperation(RecordEditor value) {
		operation = value;
	}

	public final RecordEditor getOperation() {
		return operation;
	}

	/**
	 * Seeks in locate mode, then reads records until one passes every child's process or
	 * nextRecord reports an error. The query is closed either way, and the return value tells
	 * whether the loop ended without error.
	 */
	private boolean locateRecord(DataView2 view, boolean needUpdate) {
		DatabaseError error = new DatabaseError();
		HandlerResult result = new HandlerResult();
		error = getOperation().seek(false, new BinaryValue(true), EnumSet.of(SearchMode.LOCATE));
		while (error.isDefault()) {
			error = getOperation().nextRecord(view);
			if (error.isDefault()) {
				result = locateChildren(view, needUpdate);
				if (result.isDefault())
					break;
			}
		}
		getOperation().closeQuery();
		return error.isDefault();
	}

	@Override
	public HandlerResult process(DataView2 searchView, boolean doSearch, boolean doLocate, boolean doUpdate) {
		HandlerResult result = new HandlerResult();
		boolean found = false;
		if (getOperation().getSorter().getLinkMode() != OperationType.CREATE && getOperation().hasRecord()) {
			found = locateRecord(searchView, doLocate);
		}
		// When no record was found, the sorter's state is applied to the view before the children
		// are range-checked.
		if (!found) {
			getSession().applyState(getOperation().getSorter(), searchView);
		}
		if (doSearch) {
			result = checkChildren(searchView);
		}
		getSession().applyState(getOperation().getSorter(), searchView, found, doLocate);
		return result;
	}

	private HandlerResult locateChildren(DataView2 searchView, boolean needUpdate) {
		HandlerResult result = new HandlerResult();
		for (int i = 0; i < children.size() && result.isDefault(); i++) {
			result = children.get(i).process(searchView, false, needUpdate, false);
		}
		return result;
	}

	private HandlerResult checkChildren(DataView2 searchView) {
		HandlerResult result = new HandlerResult();
		for (int i = 0; i < children.size() && result.isDefault(); i++) {
			result = children.get(i).rangeCheck();
		}
		return result;
	}

	public void addChild(Handler2 handler) {
		children.add((RecordRangeHandler) (handler));
		handler.setSession(getSession());
	}
}
