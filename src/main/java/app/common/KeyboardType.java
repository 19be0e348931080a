/*
 * Maps codes 1 to 7 to on-screen keyboard kinds. Each constant records its code in a lazily built
 * table during construction, and fromCode returns the constant, or null for unknown codes.
 */
package app.common;

import android.util.SparseArray;

public enum KeyboardType {
    DEFAULT(1),
    NUMERIC(2),
    URL(3),
    NUMBERPAD(4),
    PHONEPAD(5),
    NAMEPHONEPAD(6),
    EMAIL(7);

    private static SparseArray<KeyboardType> lookup;

    private KeyboardType(int code) {
        getLookup().put(code, this);
    }

    private static SparseArray<KeyboardType> getLookup() {
        if (lookup == null) {
            synchronized (AppMode.class) {
                if(lookup == null) {
                    lookup = new SparseArray<>();
                }
            }
        }

        return lookup;
    }

    public static KeyboardType fromCode(int code) {
        return getLookup().get(code);
    }

}
