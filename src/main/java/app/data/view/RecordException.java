/*
 * Signals a record outside the data view's top or bottom bound or a failed record suffix;
 * isNoRecord is true only for the TOP and BOTTOM reasons.
 */
package app.data.view;

public class RecordException extends Exception {

	private Type reason = Type.NONE;

	public RecordException(Type reason) {
		super(reason == Type.REC_SUFFIX_FAILED ? "Record Suffix Failed" :
			   "Record out of the " + (reason == Type.TOP ? "top" : "bottom") + " bound of the Data View");

		this.reason = reason;
	}

	public final boolean isNoRecord() {			
		return (reason == Type.TOP || reason == Type.BOTTOM);
	}

	public enum Type {

		TOP,
		BOTTOM,
		REC_SUFFIX_FAILED,
		NONE
	}
}
