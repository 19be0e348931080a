/*
 * Holds a task table's settings: its table, access mode and table-name index. They come either
 * from the two-argument constructor or from a property list. readProperties joins each property's
 * values and hands them to applyProperty. The data source identifier is resolved to a table
 * through the session's loader.
 */
package app.dataview;

import app.client.ClientManager;
import app.db.schema.DataSourceId;
import app.db.schema.Table;
import app.common.AccessMode;
import app.common.CommonUtils;
import app.common.IntParser;
import app.common.TextUtils;
import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.NamedValues;
import com.prirara.java.elemnts.NamedValuesList;

public class TableConfig {
    private AccessMode accessMode;
    private int tableNameIndex;
    private Table dataSource;

    public TableConfig() {
    }

    public TableConfig(Table source, AccessMode access) {
        dataSource = source;
        accessMode = access;
    }

    public AccessMode getAccessMode() {
        return accessMode;
    }

    public Table getDataSource() {
        return dataSource;
    }

    public boolean hasDataSource() {
        return dataSource != null;
    }

    public int getTableNameIndex() {
        return tableNameIndex;
    }

    public void readProperties(NamedValuesList list) {
        for (NamedValues p : list) {
            String name = p.getName();
            String value = list.getJoinedValues(name);
            applyProperty(name, value);
        }
    }

    /**
     * Returns false for an unknown name and leaves every field unchanged; it is protected, so a
     * subclass can handle more names.
     */
    protected boolean applyProperty(String name, String value) {
        if (name.equals("tableNameExp")) {
            Holder<Integer> h = new Holder<Integer>(0);
            // The holder starts at 0, so 0 is the result whenever parsing leaves it untouched.
            IntParser.tryParseInt(value, h);
            tableNameIndex = h.value;
        }
        else if (name.equals("access")) {
            // Only the first character selects the mode, so an empty value throws
            // StringIndexOutOfBoundsException.
            accessMode = AccessMode.fromCode(value.charAt(0));
        }
        else if (name.equals("dataSourceIdentifier")) {
            parseDataSourceIdentifier(value);
        }
        else return false;

        return true;
    }

    // The identifier is "major,minor"
    private void parseDataSourceIdentifier(String value) {
        // With "12,3" this gives major 12 and minor 3. Parts after the second are ignored, and the
        // assertion requires at least two.
        String[] split = TextUtils.splitBy(value, ",");
        CommonUtils.assertTrue(split.length > 1);

        Holder<Integer> h = new Holder<Integer>(0);
        IntParser.tryParseInt(split[0], h);
        int major = h.value;

        // The holder is reset before the second parse, so a failed minor parse cannot inherit the
        // major value.
        h.value = 0;
        IntParser.tryParseInt(split[1], h);
        int minor = h.value;
        DataSourceId id = new DataSourceId();
        id.setMajor(major);
        id.setMinor(minor);
        dataSource = ClientManager.getInstance().getStateHolder().getSession().getDbhLoader().getTable(id);
    }
}
