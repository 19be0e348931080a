/*
 * Carries the settings of one cursor: mode, selected columns, flag set, key and descending flags,
 * fetch size and limit, plus binary start, end and current-row positions. A QueryContext sizes its
 * value lists from the column list here, so columns must be set before one is built. The flag
 * helpers all work on one EnumSet that only resetFlags creates.
 */
package app.db.cursor.model;

import app.common.SortOrder;
import app.db.schema.Annotation;
import app.db.schema.DbField;
import app.db.schema.Table;

import java.util.EnumSet;
import java.util.List;

public class CursorOptions {
    /**
     * The three positions start as zero values, so they can be read before anything is set.
     */
    private BinaryValue startValue = new BinaryValue(true);
    private BinaryValue endValue = new BinaryValue(true);
    private BinaryValue dbPos = new BinaryValue(true);
    public String filter;
    public Annotation keyDatabase;
    public app.db.schema.Index query;
    public SortOrder listener;
    public Table table;

    private CursorMode mode;
    private List<DbField> columns;
    /**
     * Stays null until resetFlags runs, so addFlag, removeFlag, setFlag and hasFlag depend on that
     * call coming first.
     */
    private EnumSet<CursorFlag> flags;
    private int limit;
    private List<Boolean> keyFlags;
    private List<Boolean> descFlags;
    private int fetchSize;


    public void setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
    }

    public void setColumns(List<DbField> columns) {
        this.columns = columns;
    }

    public CursorMode getMode() {
        return mode;
    }

    public List<Boolean> getDescFlags() {
        return descFlags;
    }

    public List<DbField> getColumns() {
        return columns;
    }

    public List<Boolean> getKeyFlags() {
        return keyFlags;
    }

    public int getFetchSize() {
        return fetchSize;
    }

    public BinaryValue getEndValue() {
        return endValue;
    }

    public void setStartValue(BinaryValue startValue) {
        this.startValue = startValue;
    }

    public BinaryValue getStartValue() {
        return startValue;
    }

    public void setEndValue(BinaryValue endValue) {
        this.endValue = endValue;
    }

    public void setMode(CursorMode mode) {
        this.mode = mode;
    }

    public void addFlag(CursorFlag flag) {
        flags.add(flag);
    }

    /**
     * Replaces the whole set with the single given flag, so every earlier flag is dropped.
     */
    public void resetFlags(CursorFlag flag) {
        flags = EnumSet.of(flag);
    }


    /**
     * CURSOR_LOCK is answered from the other flags rather than from the set: a set holding only
     * DELETE gives true for it.
     */
    public boolean hasFlag(CursorFlag flag) {
        if (flag == CursorFlag.CURSOR_LOCK) {
            return flags.contains(CursorFlag.UPDATE)
                    || flags.contains(CursorFlag.DELETE)
                    || flags.contains(CursorFlag.INSERT);
        }
        return flags.contains(flag);
    }

    public int getLimit() {
        return limit;
    }

    public void setKeyFlags(List<Boolean> keyFlags) {
        this.keyFlags = keyFlags;
    }


    public void setListener(SortOrder listener) {
        this.listener = listener;
    }

    public void setDescFlags(List<Boolean> descFlags) {
        this.descFlags = descFlags;
    }


    public void removeFlag(CursorFlag flag) {
        flags.remove(flag);
    }

    public void setFlag(CursorFlag flag, boolean set) {
        if (set) {
            addFlag(flag);
        } else {
            removeFlag(flag);
        }
    }

    /**
     * The position (row key) of the row last fetched or inserted.
     */
    public BinaryValue getDbPos() {
        return dbPos;
    }

    /**
     * Sets the row position that the next update, delete, refresh or locate works on.
     */
    public void setDbPos(BinaryValue dbPos) {
        this.dbPos = dbPos;
    }

    /**
     * Clears the row position before a new row is written.
     */
    public void clearValues() {
        // Marks the existing object zero in place rather than replacing it, so any other holder of
        // the same BinaryValue sees the change; its byte array is left as it was.
        dbPos.setZero();
    }

    /**
     * Counts the columns whose isBlob is true; setColumns must have run first.
     */
    public int getBlobCount() {
        int count = 0;
        for (DbField column : columns) {
            if (column.isBlob()) {
                count++;
            }
        }
        return count;
    }
}
