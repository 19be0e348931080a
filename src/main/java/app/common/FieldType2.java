/*
 * Maps integer storage-type codes to enum constants in alpha, numeric, boolean, date, time, memo,
 * blob and unicode groups. Each constant registers its code while it is constructed, and fromCode
 * looks it up, returning null for a code with no constant.
 */
package app.common;

import android.util.SparseArray;

public enum FieldType2 {
    ALPHA_STRING(1),
    ALPHA_LSTRING(2),
    ALPHA_ZSTRING(3),

    NUMERIC_SIGNED(4),
    NUMERIC_UNSIGNED(5),
    NUMERIC_FLOAT(6),
    NUMERIC_FLOAT_MS(7),
    NUMERIC_FLOAT_DEC(8),

    NUMERIC_PACKED_DEC(9),
    NUMERIC_NUMERIC(10),
    NUMERIC_CHAR_DEC(11),
    NUMERIC_STRING(12),
    NUMERIC_MAGIC(13),
    NUMERIC_CISAM(14),
    /**
     * Code 30 sits among the numeric types, out of numeric order. Lookups go by code, so
     * fromCode(30) still returns it, but its ordinal does not match its code.
     */
    NUMERIC_EXT_FLOAT(30),

    BOOLEAN_INTEGER(15),
    BOOLEAN_DBASE(16),

    DATE_INTEGER(17),
    DATE_INTEGER_1901(18),
    DATE_STRING(19),
    DATE_YYMD(20),
    DATE_MAGIC(21),
    DATE_MAGIC_1901(22),

    TIME_INTEGER(23),
    TIME_STRING(24),
    TIME_HMSH(25),

    TIME_MAGIC(26),

    MEMO_STRING(27),
    MEMO_MAGIC(28),
    BLOB(29),
    UNICODE_STRING(31),
    UNICODE_ZSTRING(32),
    ANSI_BLOB(33),
    UNICODE_BLOB(34);

    private static SparseArray<FieldType2> lookup;

    private FieldType2(int code) {
        getLookup().put(code, this);
    }

    private static SparseArray<FieldType2> getLookup() {
        if (lookup == null) {
            synchronized (FieldType2.class) {
                if(lookup == null) {
                    lookup = new SparseArray<>();
                }
            }
        }

        return lookup;
    }

    public static FieldType2 fromCode(int code) {
        return getLookup().get(code);
    }
}
