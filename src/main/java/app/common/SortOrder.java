/*
 * Maps character codes to sort directions: fromCode('A') gives ASCENDING, fromCode('D') gives
 * DESCENDING, and any other code gives null. Each constant registers itself while it is
 * constructed.
 */
package app.common;

import android.util.SparseArray;

public enum SortOrder {
    ASCENDING(65), // 'A'

    DESCENDING(68); // 'D'

    private static SparseArray<SortOrder> lookup;

    private SortOrder(int code) {
        getLookup().put(code, this);
    }

    private static SparseArray<SortOrder> getLookup() {
        if (lookup == null) {
            synchronized (SortOrder.class) {
                if(lookup == null) {
                    lookup = new SparseArray<>();
                }
            }
        }

        return lookup;
    }

    public static SortOrder fromCode(int code) {
        return getLookup().get(code);
    }
}
