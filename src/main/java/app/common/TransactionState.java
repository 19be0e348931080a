package app.common;

import android.util.SparseArray;

/**
* 
* Enum for Transaction State
*
*/
public enum TransactionState {
	DEFERRED('D'),
	NESTED_DEFFERED('N'),
	PHYSICAL('P'),
	WITHIN_ACTIVE_TRANS('W'),
	NONE('O');
	
	private static SparseArray<TransactionState> codeMap;
	private int code;

	/**
	 * Registers the char code, e.g. 'D' as 68, so fromCode can look up the constant.
	 */
	TransactionState(int value) {
		this.code = value;
		getCodeMap().put(code, this);
	}
	
	static private SparseArray<TransactionState> getCodeMap() {
		if (codeMap == null) {
			synchronized (TransactionState.class) {
				if (codeMap == null) {
					codeMap = new SparseArray<TransactionState>();
				}
			}
		}

		return codeMap;
	}
	
	public int getCode() {
		return code;
	}

	/** A deferred transaction, nested or not: its changes reach the data only when it ends. */
	public boolean isDeferred() {
		return this == DEFERRED || this == NESTED_DEFFERED;
	}
	
	/**
	 * Returns null for a code that matches no constant.
	 */
	static public TransactionState fromCode(int code) {
		return getCodeMap().get(code);
	}
}
