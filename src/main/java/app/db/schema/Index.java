/*
 * Describes one table index: a name, an integer type, a bit set of flags and an ordered list of
 * key segments. hasFlag and setFlag map each IndexFlag constant to one fixed bit of flags, and
 * paired constants such as duplicate and unique read and write the same bit in opposite senses.
 * copy gives an independent segment list whose segments have no field yet, and Table.copy fills
 * those in. Table.getPrimaryIndex picks the index whose type equals the table's number.
 */
package app.db.schema;

import android.util.SparseArray;

import java.util.ArrayList;

public class Index implements Cloneable {
    private String name;
    private int type;
    private int flags;
    /**
     * Public and mutable; copy keeps the segments in the same order.
     */
    public ArrayList<IndexSegment> segments;

    public Index() {
        segments = new ArrayList<IndexSegment>();
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Example: with flags 0x05, DUPLICATE_KEY_MODE_MASK and KEY_RANGE_FULL are true,
     * UNIQUE_KEY_MODE_MASK and KEY_RANGE_QUICK are false, and TWO_WAY_KEY_MASK is true because bit
     * 0x02 is clear. A null argument throws NullPointerException at the switch.
     */
    public boolean hasFlag(IndexFlag indexFlag) {
        switch (indexFlag) {
            case DUPLICATE_KEY_MODE_MASK:
                return (flags & 0x01) != 0;
            case UNIQUE_KEY_MODE_MASK:
                return (flags & 0x01) == 0;
            case ONE_WAY_KEY_MASK:
                return (flags & 0x02) != 0;
            case TWO_WAY_KEY_MASK:
                return (flags & 0x02) == 0;
            case KEY_RANGE_FULL:
                return (flags & 0x04) != 0;
            case KEY_RANGE_QUICK:
                return (flags & 0x04) == 0;
            case KEY_TYPE_VIRTUAL:
                return (flags & 0x08) != 0;
            case KEY_TYPE_REAL:
                return (flags & 0x08) == 0;
            case KEY_CLUSTERED_MASK:
                return (flags & 0x10) != 0;
            case KEY_DROP_REINDEX:
                return (flags & 0x20) != 0;
            case KEY_HINT_MASK:
                return (flags & 0x40) != 0;
            case KEY_SORT_MAGIC_MASK:
                return (flags & 0x80) != 0;
            case KEY_VALID_MASK:
                return (flags & 0x100) != 0;
            case KEY_SORT_MASK:
                return (flags & 0x200) != 0;
            case KEY_PRIMARY_MASK:
                return (flags & 0x400) != 0;
            case KEY_SYSTEM_PRIMARY_MASK:
                return (flags & 0x800) != 0;
            case MAGIC_KEY_MASK:
                return (flags & 0x1000) != 0;
        }
        // Reached only for a constant the switch does not list; every current constant returns
        // earlier.
        return false;
    }

    /**
     * Choosing one side of a pair overwrites the other: UNIQUE_KEY_MODE_MASK clears bit 0x01 and
     * so cancels DUPLICATE_KEY_MODE_MASK. Single-sided flags such as KEY_PRIMARY_MASK can only be
     * set here; clearing them takes setFlags.
     */
    public void setFlag(IndexFlag indexFlag) {
        switch (indexFlag) {
            case DUPLICATE_KEY_MODE_MASK:
                flags |= 0x01;
                break;
            case UNIQUE_KEY_MODE_MASK:
                flags &= ~0x01;
                break;
            case ONE_WAY_KEY_MASK:
                flags |= 0x02;
                break;
            case TWO_WAY_KEY_MASK:
                flags &= ~0x02;
                break;
            case KEY_RANGE_FULL:
                flags |= 0x04;
                break;
            case KEY_RANGE_QUICK:
                flags &= ~0x04;
                break;
            case KEY_TYPE_VIRTUAL:
                flags |= 0x08;
                break;
            case KEY_TYPE_REAL:
                flags &= ~0x08;
                break;
            case KEY_CLUSTERED_MASK:
                flags |= 0x10;
                break;
            case KEY_DROP_REINDEX:
                flags |= 0x20;
                break;
            case KEY_HINT_MASK:
                flags |= 0x40;
                break;
            case KEY_SORT_MAGIC_MASK:
                flags |= 0x80;
                break;
            case KEY_VALID_MASK:
                flags |= 0x100;
                break;
            case KEY_SORT_MASK:
                flags |= 0x200;
                break;
            case KEY_PRIMARY_MASK:
                flags |= 0x400;
                break;
            case KEY_SYSTEM_PRIMARY_MASK:
                flags |= 0x800;
                break;
            case MAGIC_KEY_MASK:
                flags |= 0x1000;
                break;
        }
    }

    public Object copy() throws CloneNotSupportedException {
        Index clone = (Index) this.clone();
        // A new list is needed because the shallow clone would otherwise share the original's
        // list. Each copied segment comes back with a null field, so a caller must relink fields
        // before the segments are used.
        clone.segments = new ArrayList<IndexSegment>();
        for (int i = 0; i < this.segments.size(); i++) {
            IndexSegment seg = (IndexSegment) this.segments.get(i).copy();
            clone.segments.add(seg);
        }
        return clone;
    }

    /**
     * The codes given to the constants are not bit values; hasFlag and setFlag use their own masks
     * in the switch and do not read these codes.
     */
    public enum IndexFlag {
        DUPLICATE_KEY_MODE_MASK(0x00),
        UNIQUE_KEY_MODE_MASK(0x01),
        ONE_WAY_KEY_MASK(0x02),
        TWO_WAY_KEY_MASK(0x03),
        KEY_RANGE_FULL(0x04),
        KEY_RANGE_QUICK(0x05),
        KEY_TYPE_VIRTUAL(0x06),
        KEY_TYPE_REAL(0x07),
        KEY_CLUSTERED_MASK(0x08),
        KEY_DROP_REINDEX(0x09),
        KEY_HINT_MASK(0x0a),
        KEY_SORT_MAGIC_MASK(0x0b),
        KEY_VALID_MASK(0x0c),
        KEY_SORT_MASK(0x0d),
        KEY_PRIMARY_MASK(0x0e),
        KEY_SYSTEM_PRIMARY_MASK(0x0f),
        MAGIC_KEY_MASK(0x10);

        private static SparseArray<IndexFlag> byCode;
        /**
         * Created lazily because the constructors run during enum class initialization, before a
         * static initializer for byCode could run; byCode has no initializer, so the map built
         * here is not reset afterwards.
         */
        private static SparseArray<IndexFlag> getByCode() {
            if(IndexFlag.byCode == null) {
                synchronized (IndexFlag.class) {
                    if(IndexFlag.byCode == null) {
                        IndexFlag.byCode = new SparseArray<>();
                    }
                }
            }
            return IndexFlag.byCode;
        }
        IndexFlag(int i) {
            // Registers each constant under its code as the constant is constructed.
            IndexFlag.getByCode().put(i, this);
        }
    }
}
