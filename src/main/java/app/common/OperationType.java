/*
 * Maps operation codes, which are character values, to query, write, create and two join kinds.
 * Since a char widens to int, fromCode('W') returns WRITE, and a code with no constant returns
 * null.
 */
package app.common;

import android.util.SparseArray;

public enum OperationType {
    QUERY(82), // R
    WRITE(87), // W
    CREATE(65), // A
    IJOIN(74), // J
    OJOIN(79); // O

    private static SparseArray<OperationType> lookup;

    private OperationType(int code) {
        getLookup().put(code, this);
    }

    private static SparseArray<OperationType> getLookup() {
        if (lookup == null) {
            synchronized (OperationType.class) {
                if(lookup == null) {
                    lookup = new SparseArray<>();
                }
            }
        }

        return lookup;
    }

    public static OperationType fromCode(int code) {
        return getLookup().get(code);
    }
}
