package app.dataview;

import app.db.cursor.model.BinaryValue;
import app.db.cursor.model.FieldValue;
import app.db.schema.DbField;
import app.form.edit.IndexSetup;
import app.incremental.search.model.SearchMode;
import app.data.view.DcValues;
import app.data.view.ValueParser;
import app.common.BitCounter;
import app.common.FieldType;
import app.common.KeySet;

import com.prirara.java.elemnts.TextUtils;
import com.torrazo.unipaas.management.gui.Picture;
import com.torrazo.unipaas.management.gui.ValueFormatter;

import java.util.ArrayList;
import java.util.EnumSet;

/**
 * Builds DC values from the rows of a table view.
 * The first column gives the displayed values, the second one the values.
 */
public class ColumnBuilder extends ValueParser {

    private IndexSetup view;

    private DbField firstColumn;
    private DbField lastColumn;

    public ColumnBuilder(IndexSetup view) {
        this.view = view;
        firstColumn = (DbField) view.getProvider().getEntries().get(0);
        if (view.getProvider().getEntries().size() > 1) {
            lastColumn = (DbField) view.getProvider().getEntries().get(1);
        }
        else {
            lastColumn = firstColumn;
        }
    }

    // Column and column value lists
    public ArrayList<String> columnNames;
    public ArrayList<String> columnValues;
    public FieldType columnType;
    public ArrayList<Boolean> nullable;

    /**
     * Shared by all instances and started at 268435456, so each DcValues gets the next index from
     * that start.
     */
    static BitCounter DEFAULT_BUFFER = new BitCounter(268435456);

    @Override
    public DcValues newDcValues() {
        // The lists must be filled first, because the DcValues is built from them.
        populateColumns();

        DcValues dcValues = createDcValues(false);
        setIndex(dcValues, DEFAULT_BUFFER.nextValue());
        setValueType(dcValues, columnType);
        setDisplayValues(dcValues, columnNames.toArray(new String[columnNames.size()]));
        setValues(dcValues, columnValues.toArray(new String[columnValues.size()]));
        setBooleanValues(dcValues, nullable.toArray(new Boolean[nullable.size()]));
        return dcValues;
    }

    /**
     * Reads the rows of the view within its range and collects
     * the distinct non-null values of the value column.
     */
    void populateColumns() {
        // Keys already seen, used to drop duplicates of the value column.
        KeySet<FieldValue> filters = new KeySet<FieldValue>();
        columnNames = new ArrayList<String>();
        columnValues = new ArrayList<String>();
        nullable = new ArrayList<Boolean>();
        // Stays NONE when the scan returns no rows.
        columnType = FieldType.NONE;
        boolean forward = true;
        BinaryValue position = new BinaryValue(forward);
        // Scans forward, limited to the view's RANGE ranges. closeQuery is reached only if the loop
        // does not throw; each fetch that succeeds moves to the next row.
        view.seek(false, position, EnumSet.of(SearchMode.RANGE));
        while (view.fetchRecords().isDefault()) {
            columnType = FieldType.fromCode(lastColumn.getKind());
            FieldValue lastValue = view.findRange(lastColumn);

            // Skip null values and duplicates
            if (lastValue.isNullFlag() || filters.contains(lastValue))
                continue;
            nullable.add(false);
            columnValues.add(lastValue.getValue().toString());
            columnNames.add(formatValue(view.findRange(firstColumn)));
            // A copy is stored so the key does not change when the cursor moves on.
            filters.add(lastValue.copy());
        }
        view.closeQuery();
    }

    /**
     * A null shows the column description. Other values are formatted with the column caption and
     * trimmed. Empty text becomes one space so no entry is blank.
     */
    String formatValue(FieldValue object) {
        String value = null;
        if (object.isNullFlag()) {
            value = firstColumn.getDescription();
        }
        else {
            int size = view.getOwner().getView().getCompIdx();
            Picture picture = new Picture(firstColumn.getCaption(), FieldType.fromCode(firstColumn.getKind()), size);
            value = ValueFormatter.getInstance().formatText(object.getValue().toString(), "", picture, size, false).trim();
        }
        return TextUtils.isNullOrEmpty(value) ? " " : value;
    }
}
