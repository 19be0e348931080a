/*
 * Maps codes 82 and 84 to the RECORD and TASK targets. Each constant records its code during
 * construction, so fromCode(82) returns RECORD and an unlisted code returns null.
 */
package app.common;

import android.util.SparseArray;

public enum TargetType {

    RECORD(82),

    TASK(84);

    private static SparseArray<TargetType> lookup;

    private TargetType(int code) {
        getLookup().put(code, this);
    }

    private static SparseArray<TargetType> getLookup() {
        if (lookup == null) {
            synchronized (TargetType.class) {
                if(lookup == null) {
                    lookup = new SparseArray<>();
                }
            }
        }

        return lookup;
    }

    public static TargetType fromCode(int code) {
        return getLookup().get(code);
    }
}
