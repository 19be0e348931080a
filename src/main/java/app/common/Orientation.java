/*
 * Maps codes 1 to 3 to NO, PORTRAIT and LANDSCAPE. Each constant registers its code during
 * construction, and fromCode returns the match, or null.
 */
package app.common;

import android.util.SparseArray;

public enum Orientation {

    NO(1),
    PORTRAIT(2),
    LANDSCAPE(3);

    private static SparseArray<Orientation> lookup;

    private Orientation(int code) {
        getLookup().put(code, this);
    }

    private static SparseArray<Orientation> getLookup() {
        if (lookup == null) {
            synchronized (AppMode.class) {
                if(lookup == null) {
                    lookup = new SparseArray<>();
                }
            }
        }
        return lookup;
    }

    public static Orientation fromCode(int code) {
        return getLookup().get(code);
    }

}
