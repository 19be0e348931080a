/*
 * Maps codes 1 to 6 to input-method action kinds; fromCode returns the matching constant, or null
 * for any other code.
 */
package app.common;

import android.util.SparseArray;

public enum ImeAction{

    DEFAULT(1),
    GO(2),
    NEXT(3),
    PREVIOUS(4),
    SEARCH(5),
    DONE(6);

    private static SparseArray<ImeAction> lookup;

    private ImeAction(int code) {
        getLookup().put(code, this);
    }

    /**
     * The table is created on the first registration, so it exists before the first constant
     * stores its code.
     */
    private static SparseArray<ImeAction> getLookup() {
        if (lookup == null) {
            synchronized (AppMode.class) {
                if(lookup == null) {
                    lookup = new SparseArray<>();
                }
            }
        }


        return lookup;
    }

    public static ImeAction fromCode(int code) {
        return getLookup().get(code);
    }
}
