/*
 * Names the search kinds a range builder can be asked for, each registered by its code as the
 * constants are built.
 */
package app.incremental.search.model;

import android.util.SparseArray;

public enum SearchMode {
    NONE(0),
    RANGE(1),
    LOCATE(2);

    /**
     * It has no initializer on purpose: an initializer would run after the constants and replace
     * the filled map, so getValueMap creates it lazily.
     */
    private static SparseArray<SearchMode> valuesByCode;

    SearchMode(int code) {
        getValueMap().put(code, this);
    }

    private static SparseArray<SearchMode> getValueMap() {
        if (valuesByCode == null) {
            synchronized(SearchMode.class) {
                if (valuesByCode == null)
                    valuesByCode = new SparseArray<>();
            }
        }
        return valuesByCode;
    }
}
