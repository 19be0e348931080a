/*
 * Lists cursor option flags whose codes are powers of two, except CURSOR_LOCK, whose 7 is the sum
 * of UPDATE, DELETE and INSERT; CursorOptions.hasFlag reports CURSOR_LOCK whenever any of those
 * three is set.
 */
package app.db.cursor.model;

import android.util.SparseArray;

public enum CursorFlag {
    UPDATE(1), DELETE(2), INSERT(4),
    CURSOR_LOCK(7), KEY_CHECK(8), START_POS(16),
    READ_BLOBS(32), DIR_REVERSED(64), CURSOR_LINK(128),
    LOCATE_CURSOR(256), DUMMY_FETCH(512 ),
    SYNC_DATA(1024),
    PRE_LOAD_VIEW_ARR_FETCH(2048), CLIENT_LINK_GET_CURR(4096);

    private static SparseArray<CursorFlag> byCode;

    private CursorFlag(int code) {
        getByCode().put(code, this);
    }

    private static SparseArray<CursorFlag> getByCode() {
        if (byCode == null) {
            synchronized (CursorFlag.class) {
                if (byCode == null) {
                    byCode = new SparseArray<>();
                }
            }
        }
        return byCode;
    }
}
