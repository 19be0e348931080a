/*
 * Tracks whether an entry state's condition holds. For a RECORD condition isActive checks it
 * directly; otherwise it returns the flag cached by refresh, which tests only a TASK condition.
 */
package app.form.edit.handler;

import app.common.TargetType;
import app.links.EntryState;

public class StateTracker {
	private EntryState state;

	private boolean ready;

	private void setReady(boolean value) {
		ready = value;
	}

	private boolean isReady() {
		return ready;
	}

	public final TargetType getItemType() {
		return getState().getEvalCondition();
	}

	public final EntryState getState() {
		return state;
	}

	public final boolean isActive() {
		return getItemType() == TargetType.RECORD ? checkType(TargetType.RECORD)
				: isReady();
	}

	public final void setState(EntryState value) {
		state = value;
	}

	public final void refresh() {
		setReady(checkType(TargetType.TASK));
	}

	/**
	 * A state whose condition is of a different type always passes; a matching type passes only
	 * when the state has an expression.
	 */
	public final boolean checkType(TargetType targetType) {
		return getItemType() == targetType ? getState().hasExpression() : true;
	}
}
