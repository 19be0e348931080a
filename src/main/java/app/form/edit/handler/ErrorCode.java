package app.form.edit.handler;

import android.util.SparseArray;

/**
 * Each constant registers itself by its numeric code.
 */
public enum ErrorCode {
	NO_ERROR(0), LOCATE_FAILED(1), RANGE_FAILED(2);

	private ErrorCode(int code) {
		getCodes().put(code, this);
	}

	private static SparseArray<ErrorCode> codes;

	// Created lazily because the enum constructors run before static field initializers
	private static SparseArray<ErrorCode> getCodes() {
		if (codes == null) {
			synchronized (ErrorCode.class) {
				if (codes == null)
					codes = new SparseArray<ErrorCode>();
			}
		}
		return codes;
	}

}
