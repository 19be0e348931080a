/*
 * Names transaction actions with codes 1, 4, 8 and 16, and maps an integer code back to its
 * constant through fromCode.
 */
package app.db.cursor.model;

import android.util.SparseArray;

public enum TransactionAction {
    OPEN_READ(1), OPEN_WRITE(4), COMMIT(8), ABORT(16);

    private static SparseArray<TransactionAction> byCode;
    private int code;

    private TransactionAction(int code) {
        this.code = code;
        getByCode().put(code, this);
    }

    private static SparseArray<TransactionAction> getByCode() {
        if (byCode == null) {
            synchronized (TransactionAction.class) {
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

    /**
     * Only those four codes resolve; any other, such as 2, yields null.
     */
    public static TransactionAction fromCode(int code) {
        return getByCode().get(code);
    }
}
