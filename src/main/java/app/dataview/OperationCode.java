/*
 * Lists the table commands, each bound to a fixed integer code, and registers every constant in a
 * shared code-to-constant map as the constant is constructed.
 */
package app.dataview;

import android.util.SparseArray;

/**
 * Table commands
 */
public enum OperationCode {
    INIT                    (0x00),
    CLEAR                   (0x01),
    PREPARE                 (0x02),
    FIRST_CHUNK             (0x03),
    RECOMPUTE_UNIT          (0x04),
    EXECUTE_LOCAL_UPDATES   (0x05),
    INIT_DATA_CONTROL_VIEWS (0x06),
    FETCH_ALL               (0x07),
    OPEN_TRANSACTION        (0x08),
    CLOSE_TRANSACTION       (0x09),
    SET_TRANSACTION_STATE   (0x0A),
    ADD_USER_RANGE          (0x0B),
    RESET_USER_RANGE        (0x0C),
    DB_DISCONNECT           (0x0D),
    ADD_USER_LOCATE         (0x0E),
    RESET_USER_LOCATE       (0x0F),
    ADD_USER_SORT           (0x10),
    RESET_USER_SORT         (0x11),
    DATAVIEW_TO_DATASOURCE  (0x12),
    DB_DELETE               (0x13),
    SQL_EXECUTE             (0x14),
    ;

    private static SparseArray<OperationCode> byCode;
    /**
     * Enum constants are built before the class's other static fields are initialised, so a field
     * initialiser cannot create the map in time; the first constructor call creates it here, and
     * the field has no initialiser that could reset it afterwards.
     */
    private static SparseArray<OperationCode> getByCode() {
        if (byCode == null) {
            synchronized (OperationCode.class) {
                if (byCode == null) {
                    byCode = new SparseArray<OperationCode>();
                }
            }
        }
        return byCode;
    }

    OperationCode(int c) {
        // Codes must be unique, since a repeated code would replace the earlier constant in the
        // map.
        getByCode().put(c, this);
    }
}
