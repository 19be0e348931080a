/*
 * Describes a data source definition: its name, owner, row type, description, flags and size, a
 * DataSourceId, and public lists of fields, indexes and loose index segments. Segments refer to
 * DbField objects held in fields, and copy rebuilds that link by field number on the cloned
 * fields. getPrimaryIndex finds and caches the index whose type equals the table's number. hasFlag
 * and setFlag read and write single bits of flags through TableFlag.
 */
package app.db.schema;

import android.util.SparseArray;

import java.util.ArrayList;

public class Table implements Cloneable {
    private char rowType;
    private String name;
    private char delimiter;
    /**
     * Segments, both in indexes and in the loose list, point at DbField objects in this list; copy
     * relinks them by field number.
     */
    public ArrayList<DbField> fields;
    public ArrayList<Index> indexes;
    /**
     * Segments kept apart from any index; copy relinks them to fields the same way as index
     * segments.
     */
    public ArrayList<IndexSegment> segments;
    private String owner;
    private String description;
    private int flags;
    private int number;
    private int size;
    private DataSourceId sourceId;
    /**
     * Set by getPrimaryIndex on its first match and returned from then on, even if indexes or
     * number change later; copy resets it.
     */
    private Index primaryIndexCache;

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * All three lists start empty and sourceId starts as (0,0), so a fresh table has no null
     * collections.
     */
    public Table() {
        super();
        fields = new ArrayList<DbField>();
        indexes = new ArrayList<Index>();
        segments = new ArrayList<IndexSegment>();
        sourceId = new DataSourceId();
    }

    public String getOwner() {
        return owner;
    }

    public String getDescription() {
        return description;
    }

    public DataSourceId getSourceId() {
        return sourceId;
    }

    public String getName() {
        return name;
    }

    public int getNumber() {
        return number;
    }

    public Index getPrimaryIndex() {
        // Scans in list order and keeps the first index whose type equals this table's number. If
        // none matches, it returns null and caches nothing, so the next call scans again. Example:
        // with number 3 and indexes of types 1, 3, 3, the second index is returned.
        if (primaryIndexCache == null) {
            for (Index index : indexes) {
                if (getNumber() == index.getType()) {
                    primaryIndexCache = index;
                    break;
                }
            }
        }
        return primaryIndexCache;
    }

    public char getRowType() {
        return rowType;
    }

    @Override
    public String toString() {
        return "{Data Source Def: \"" + name + "\" on \"" + owner + "\" ("
                + sourceId.getMajor() + "," + sourceId.getMinor() + ")}";
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    /**
     * Any position outside 0..size-1, negatives included, gives null rather than an exception.
     */
    public Index getIndexAt(int number) {
        if (number >= 0 && number < indexes.size()) {
            return indexes.get(number);
        } else {
            return null;
        }
    }

    public void ignoreDelimiter(char c) {
        // intentionally does nothing
    }

    public void setDelimiter(char delimiter) {
        this.delimiter = delimiter;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setRowType(char rowType) {
        this.rowType = rowType;
    }

    /**
     * Example: flags 0x401 make ACCESS_READ_ONLY_MASK and FILE_TYPE_TABLE_MASK true, and
     * ACCESS_READ_WRITE_MASK and FILE_TYPE_VIEW_MASK false. A null argument throws
     * NullPointerException.
     */
    public boolean hasFlag(TableFlag tableFlag) {
        switch (tableFlag) {
            case ACCESS_READ_ONLY_MASK:
                return (flags & 0x01) != 0;
            case ACCESS_READ_WRITE_MASK:
                return (flags & 0x01) == 0;
            case DEFAULT_NAME_MASK:
                return (flags & 0x02) != 0;
            case CHECK_EXIST_MASK:
                return (flags & 0x04) != 0;
            case UNIQUE_KEY_MASK:
                return (flags & 0x10) != 0;
            case UNUSABLE_MASK:
                return (flags & 0x20) != 0;
            case GT_PED_MASK:
                return (flags & 0x40) != 0;
            case VIRTUAL_MASK:
                return (flags & 0x80) != 0;
            case MODIFIED_MASK:
                return (flags & 0x100) != 0;
            case HINT_MASK:
                return (flags & 0x200) != 0;
            case FILE_TYPE_TABLE_MASK:
                return (flags & 0x400) != 0;
            case FILE_TYPE_VIEW_MASK:
                return (flags & 0x400) == 0;
            case BINARY_TABLE_MASK:
                return (flags & 0x800) != 0;
        }
        return false;
    }

    /**
     * Read-write and view clear the bits that read-only and table set; every other constant only
     * sets its bit, so clearing one needs setFlags.
     */
    public void setFlag(TableFlag tableFlag) {
        switch (tableFlag) {
            case ACCESS_READ_ONLY_MASK:
                flags |= 0x01;
                break;
            case ACCESS_READ_WRITE_MASK:
                flags &= ~0x01;
                break;
            case DEFAULT_NAME_MASK:
                flags |= 0x02;
                break;
            case CHECK_EXIST_MASK:
                flags |= 0x04;
                break;
            case UNIQUE_KEY_MASK:
                flags |= 0x10;
                break;
            case UNUSABLE_MASK:
                flags |= 0x20;
                break;
            case GT_PED_MASK:
                flags |= 0x40;
                break;
            case VIRTUAL_MASK:
                flags |= 0x80;
                break;
            case MODIFIED_MASK:
                flags |= 0x100;
                break;
            case HINT_MASK:
                flags |= 0x200;
                break;
            case FILE_TYPE_TABLE_MASK:
                flags |= 0x400;
                break;
            case FILE_TYPE_VIEW_MASK:
                flags &= ~0x400;
                break;
            case BINARY_TABLE_MASK:
                flags |= 0x800;
                break;
        }

    }

    public char getDelimiter() {
        return delimiter;
    }

    /**
     * Deep copy of fields, then indexes, then loose segments. Fields must be copied first because
     * segment fields are looked up again in clone.fields by field number. The clone still shares
     * sourceId with the source; its primary index cache is cleared so it is found again among the
     * clone's own indexes.
     */
    public Object copy() throws CloneNotSupportedException {
        Table clone = (Table) this.clone();
        clone.primaryIndexCache = null;
        clone.fields = new ArrayList<DbField>();
        // Fields are copied in order, so positions in clone.fields match those in the source.
        for (int i = 0; i < this.fields.size(); i++) {
            DbField field = (DbField) this.fields.get(i).copy();
            clone.fields.add(field);
        }
        clone.indexes = new ArrayList<Index>();
        for (int i = 0; i < this.indexes.size(); i++) {
            Index index = (Index) this.indexes.get(i).copy();
            // IndexSegment.copy cleared the copied segment's field, so the number is taken from
            // the source segment at the same position j.
            for (int j = 0; j < index.segments.size(); j++) {
                IndexSegment s = index.segments.get(j);
                for (DbField f : clone.fields) {
                    // If no cloned field has that number, the segment keeps a null field; a source
                    // segment with a null field throws NullPointerException here.
                    if (f.getNumber() == this.indexes.get(i).segments.get(j).getField().getNumber()) {
                        s.setField(f);
                        break;
                    }
                }
            }
            clone.indexes.add(index);
        }
        clone.segments = new ArrayList<IndexSegment>();
        for (int i = 0; i < this.segments.size(); i++) {
            IndexSegment segment = (IndexSegment) this.segments.get(i).copy();
            // Same relinking as for index segments: the first cloned field with a matching number
            // wins, and none leaves the field null.
            for (DbField f : clone.fields) {
                if (f.getNumber() == this.segments.get(i).getField().getNumber()) {
                    segment.setField(f);
                    break;
                }
            }
            clone.segments.add(segment);
        }
        return clone;
    }

    /**
     * As in the other flag enums, the codes are stored in byCode, but hasFlag and setFlag use
     * their own bit masks.
     */
    public enum TableFlag {
        ACCESS_READ_ONLY_MASK(0x00),
        ACCESS_READ_WRITE_MASK(0x01),
        DEFAULT_NAME_MASK(0x02),
        CHECK_EXIST_MASK(0x03),
        UNIQUE_KEY_MASK(0x04),
        UNUSABLE_MASK(0x05),
        GT_PED_MASK(0x06),
        VIRTUAL_MASK(0x07),
        MODIFIED_MASK(0x08),
        HINT_MASK(0x09),
        FILE_TYPE_TABLE_MASK(0x0a),
        FILE_TYPE_VIEW_MASK(0x0b),
        BINARY_TABLE_MASK(0x0c);

        private static SparseArray<TableFlag> byCode;

        private static SparseArray<TableFlag> getByCode() {
            if (TableFlag.byCode == null) {
                synchronized (TableFlag.class) {
                    if (TableFlag.byCode == null) {
                        TableFlag.byCode = new SparseArray<TableFlag>();
                    }
                }
            }
            return TableFlag.byCode;
        }

        TableFlag(int code) {
            getByCode().put(code, this);
        }
    }
}
