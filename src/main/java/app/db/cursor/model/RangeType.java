/*
 * Names the three kinds of range boundary with codes 0 to 2; BoundaryValue.hashCode reads the code
 * through getCode.
 */
package app.db.cursor.model;

import android.util.SparseArray;

public enum RangeType {
    RANGE_NO_VAL(0), RANGE_PARAM(1), RANGE_MIN_MAX(2);

    private int code;

    private static SparseArray<RangeType> byCode;

    private RangeType(int code) {
        this.code = code;
        getByCode().put(code, this);
    }

    /**
     * Made on first use, as the constants are constructed before static field initializers run.
     */
    private static SparseArray<RangeType> getByCode() {
        if (byCode == null) {
            synchronized (RangeType.class) {
                if (byCode == null) {
                    byCode = new SparseArray<>();
                }
            }
        }
        return byCode;
    }

    public int getCode() {
        return code;
    }

}
