/*
 * Names the cursor modes, each registered under its integer code in a shared map as it is
 * constructed.
 */
package app.db.cursor.model;

import android.util.SparseArray;

public enum CursorMode {
    ONLINE(1), BATCH(2), UNKNOWN(3);

    private static SparseArray<CursorMode> byCode;

    private CursorMode(int code) {
        getByCode().put(code, this);
    }

    /**
     * The map is made on first use because enum constants are built before static field
     * initializers run; an initializer on byCode would replace the filled map.
     */
    private static SparseArray<CursorMode> getByCode() {
        if (byCode == null) {
            synchronized (CursorMode.class) {
                if (byCode == null) {
                    byCode = new SparseArray<>();
                }
            }
        }
        return byCode;
    }

}
