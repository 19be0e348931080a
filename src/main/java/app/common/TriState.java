/*
 * Three-valued setting with codes 1 to 3 for DEFAULT, YES and NO; fromCode maps a code back to its
 * constant and gives null for anything else.
 */
package app.common;

import android.util.SparseArray;

public enum TriState {
    DEFAULT(1),
    YES(2),
    NO(3);

    private static SparseArray<TriState> lookup;

    private TriState(int code) {
        getLookup().put(code, this);
    }

    private static SparseArray<TriState> getLookup() {
        if (lookup == null) {
            synchronized (AppMode.class) {
                if(lookup == null) {
                    lookup = new SparseArray<>();
                }
            }
        }

        return lookup;
    }

    public static TriState fromCode(int code) {
        return getLookup().get(code);
    }
}
