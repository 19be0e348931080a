package app.form.edit;

import android.util.SparseArray;

/**
 * Each constant registers its code in a shared lookup table while it is being constructed.
 */
public enum InsertPosition {
    BEFORE(66),
    AFTER(65);

    private static SparseArray<InsertPosition> lookup;

    private int code;

    /**
     * The constructor for the enumeration.
     * 
     * @param type
     *            the numeric code.
     */
    private InsertPosition(int type) {
        this.code = type;
        InsertPosition.registry().put(type,this);
    }

    /**
     * Fetch the internal value.
     * 
     */
    public int getCode() {
        return code;
    }
    
    /**
	 * This method fetches or builds the internal code lookup table.
	 */
	private static SparseArray<InsertPosition> registry() {

		if (lookup == null) {
			synchronized (InsertPosition.class) {
				if (lookup == null) {
					lookup = new SparseArray<InsertPosition>();
				}
			}
		}

		return lookup;
	}
}
