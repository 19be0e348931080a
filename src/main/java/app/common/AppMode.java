/*
 * Defines three application modes with codes 1 to 3, which getCode returns. Each constant records
 * itself in a code-keyed table that getLookup builds lazily, because a field initializer would run
 * after the constants and discard their entries.
 */
package app.common;

import android.util.SparseArray;

/**
 * application modes
 *
 */
public enum AppMode {

    OPTIMIZED(1),

    CLIENT(2),

    SERVER(3);

    private static SparseArray<AppMode> lookup;
    private int code;

    private AppMode(int code) {
        this.code = code;

        getLookup().put(code, this);
    }

    private static SparseArray<AppMode> getLookup() {
        if (lookup == null) {
            synchronized (AppMode.class) {
                if(lookup == null) {
                    lookup = new SparseArray<>();
                }
            }
        }

        return lookup;
    }

    public int getCode() {
        return this.code;
    }

}
