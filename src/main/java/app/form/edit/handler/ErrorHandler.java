/*
 * Evaluates an expression as a late chain step and flags a range failure when it yields false.
 */
package app.form.edit.handler;

import app.common.CommonUtils;
import app.common.FieldType;
import app.data.view.DataView2;
import app.expression.Expression;

public class ErrorHandler extends Handler2 {
	private Expression source;
	private ErrorCode errorCode;
	
	public ErrorHandler(Expression source) {
		CommonUtils.assertTrue(source != null);
		this.source = source;
	}

	private Expression getSource() {
		return source;
	}

	public void setErrorCode(ErrorCode value) {
		errorCode = value;
	}

	@Override
	public HandlerResult process(DataView2 searchView, boolean doSearch, boolean doLocate, boolean doUpdate) {
		HandlerResult result = new HandlerResult();
		// Without a search the expression is not evaluated and the result stays default.
		if (!doSearch)
			return result;
		// The boolean evaluation happens only when hasValue is false, and a false outcome marks
		// the result RANGE_FAILED.
		if (!getSource().hasValue() && !getSource().evaluate(FieldType.BOOLEAN).getBoolValue()) {
			result.setErrorCode(ErrorCode.RANGE_FAILED);
		}
		return result;
	}
}
