/*
 * Names the join roles a cursor can have, each registered under its integer code as it is
 * constructed.
 */
package app.db.cursor.model;

import android.util.SparseArray;

public enum JoinType {
    REGULAR(1), JOIN(2), PART_OF_JOIN(3), MAIN_PART_OF_JOIN(4), PART_OF_OUTER(5);

    private static SparseArray<JoinType> byCode;

    private JoinType(int code) {
        getByCode().put(code, this);
    }

    /**
     * Created on first use since the constants are built before any static initializer for this
     * field could run.
     */
    private static SparseArray<JoinType> getByCode() {
        if (byCode == null) {
            synchronized (JoinType.class) {
                if (byCode == null) {
                    byCode = new SparseArray<>();
                }
            }
        }
        return byCode;
    }

}
