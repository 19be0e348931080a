/*
 * Maps each row operation to a one-character code and back; fromCode gives null for an unknown
 * code.
 */
package app.data.view;

import android.util.SparseArray;

public enum RowOperation {
	UPDATE('u'), INSERT('i'), DELETE('d'), 
	NONE (' ');
	
	private int code;
	private static SparseArray<RowOperation> actionMap;
	private static SparseArray<RowOperation> getActionMap() {
		if  (actionMap == null) {
				synchronized(RowOperation.class)
				{
					if (actionMap == null) {
						actionMap = new SparseArray<RowOperation>();
					}
				}
		}
		return actionMap;
	}
	
	/**
	 * Enum constants are built before static initializers run, so the map is created lazily by the
	 * getter.
	 */
	private RowOperation(int code) {
		this.code = code;
		getActionMap().put(code, this);
	}
	
	public int getCode() {
		return code;
	}
	public static RowOperation fromCode(int code) {
		return getActionMap().get(code);
	}
}
