package app.data.view;

public class RecordException extends Exception {

	private Reason reason = Reason.NONE;

	/**
	 * REC_SUFFIX_FAILED gets its own message. Every other reason, NONE included, reads as "bottom"
	 * unless it is TOP.
	 */
	public RecordException(Reason reason) {
		super(reason == Reason.REC_SUFFIX_FAILED ? "Record Suffix Failed" :
			   "Record out of the " + (reason == Reason.TOP ? "top" : "bottom") + " bound of the Data View");

		this.reason = reason;
	}

	/**
	 * Only TOP and BOTTOM count as out of bounds.
	 */
	public final boolean isOutOfBounds() {			
		return (reason == Reason.TOP || reason == Reason.BOTTOM);
	}

	public enum Reason {

		TOP,
		BOTTOM,
		REC_SUFFIX_FAILED,
		NONE
	}
}
