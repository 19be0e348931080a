/*
 * Describes one key part of an index: the field it covers, an order value, and two flag bits for
 * direction and length. hasFlag and setFlag pair the SegmentFlag constants on bits 0x01 and 0x02.
 * copy drops the field link so that Table.copy can point the copy at the cloned table's field.
 */
package app.db.schema;

import android.util.SparseArray;

public class IndexSegment implements Cloneable {

    private DbField field;
    private int order;
    private int flags;

    public IndexSegment() {

    }

    public DbField getField() {
        return field;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setField(DbField dBField) {
        field = dBField;
    }

    /**
     * Bit 0x01 set means descending and clear means ascending. Bit 0x02 set means
     * SEG_LEN_FIELD_MASK and clear means SEG_LEN_CHANGED. Example: flags 0x01 reads as descending
     * and length changed.
     */
    public boolean hasFlag(SegmentFlag segmentFlag) {
        switch (segmentFlag) {
            case SEG_DIR_ASCENDING_MASK: return (flags & 0x01) == 0;
            case SEG_DIR_DESCENDING_MASK: return (flags & 0x01) != 0;
            case SEG_LEN_FIELD_MASK: return (flags & 0x02) != 0;
            case SEG_LEN_CHANGED: return (flags & 0x02) == 0;
            default:
                return false;
        }
    }

    /**
     * Each call sets or clears exactly one bit, so choosing one side of a pair cancels the other.
     */
    public void setFlag(SegmentFlag segmentFlag) {
        switch (segmentFlag) {
            case SEG_DIR_ASCENDING_MASK: flags &= ~0x01;
            break;
            case SEG_DIR_DESCENDING_MASK: flags |= 0x01;
            break;
            case SEG_LEN_FIELD_MASK: flags |= 0x02;
            break;
            case SEG_LEN_CHANGED: flags &= ~0x02;
            break;
        }
    }

    public Object copy() throws CloneNotSupportedException {
        IndexSegment clone = (IndexSegment) this.clone();
        // Without this the copy would keep pointing at the source table's field; the caller must
        // set a field again.
        clone.setField(null);
        return clone;
    }

    public enum SegmentFlag {
        SEG_DIR_DESCENDING_MASK(0x00),
        SEG_DIR_ASCENDING_MASK(0x01),
        SEG_LEN_FIELD_MASK(0x02),
        SEG_LEN_CHANGED(0x03);

        private static SparseArray<SegmentFlag> byCode;

        /**
         * Created lazily for the same reason as in Index.IndexFlag: the constructors call this
         * during enum initialization.
         */
        private static SparseArray<SegmentFlag> getByCode() {
            if (SegmentFlag.byCode == null) {
                synchronized (SegmentFlag.class) {
                    if (SegmentFlag.byCode == null) {
                        SegmentFlag.byCode = new SparseArray<SegmentFlag>();
                    }
                }
            }
            return SegmentFlag.byCode;
        }

        SegmentFlag(int code) {
            getByCode().put(code, this);
        }
    }
}
