/*
 * One handler step's outcome. Its error code starts at the first enum constant, NO_ERROR, so a
 * fresh result counts as default, and both its resolved text and its value expose that code.
 */
package app.form.edit.handler;

import app.command3.ConfigNode;

public class HandlerResult extends ConfigNode {
	private ErrorCode errorCode = ErrorCode.values()[0];
	public final void setErrorCode(ErrorCode value) {
		errorCode = value;
	}
	@Override
	public String getResolved() {
		return getErrorCode().toString();
	}
	@Override
	public boolean isDefault() {
		return getErrorCode() == ErrorCode.NO_ERROR;
	}
	public final ErrorCode getErrorCode() {
		return errorCode;
	}
	@Override
	public Object getValue() {
		return getErrorCode();
	}
}
