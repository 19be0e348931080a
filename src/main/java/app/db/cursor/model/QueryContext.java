/*
 * Holds per-query state for one cursor: its CursorOptions, start and end value lists, key ranges,
 * join type, row spec and filter. The constructor sizes both value lists to the option columns, so
 * position i in each list belongs to column i.
 */
package app.db.cursor.model;

import app.db.schema.DbField;

import java.util.ArrayList;
import java.util.List;

public class QueryContext {
    private FieldValueList startValues;
    private ArrayList<KeyRange> ranges;
    private FieldValueList endValues;
    private CursorOptions options;
    private JoinType joinType;
    public RowSpec rowSpec;
    public String filter;



    /**
     * options must already have its columns set, since the loop reads getColumns.
     */
    public QueryContext(CursorOptions options) {
        this.options = options;
        startValues = new FieldValueList();
        ranges = new ArrayList<>();
        List<FieldValue> paramList = new ArrayList<>();
        endValues = new FieldValueList();
        for (DbField field : this.options.getColumns()) {
            startValues.addItem(new FieldValue());
            endValues.addItem(new FieldValue());
        }
    }


    public void setOptions(CursorOptions options) {
        this.options = options;
    }

    public JoinType getJoinType() {
        return joinType;
    }

    public CursorOptions getOptions() {
        return options;
    }

    public ArrayList<KeyRange> getRanges() {
        return ranges;
    }


    public void setJoinType(JoinType joinType) {
        this.joinType = joinType;
    }

    public FieldValueList getStartValues() {
        return startValues;
    }

    /**
     * Matches by reference, not by equals: with columns a, b, c the call for b gives 1, and a
     * column not in the list gives -1.
     */
    public int indexOfColumn(DbField column) {
        for (int i = 0; i < options.getColumns().size(); i++) {
            if (column == options.getColumns().get(i))
                return i;
        }
        return -1;
    }
}
