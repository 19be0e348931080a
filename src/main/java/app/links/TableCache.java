/*
 * Holds a cached table as field definitions, keys and a list of records read from the shared
 * client XML reader. readCachedTable reads the cachedTable attributes and then consumes the child
 * tags. It builds a FieldTable from fldh, a LinkKey for each key and a Record for each rec.
 * Lookups go through sortRecords, which registers the table with the response handler on first use
 * and re-sorts only when the key or order changes. findRecord then returns the first record that
 * matches all the boundaries.
 */
package app.links;

import app.client.ClientManager;
import app.command3.HeapSort;
import app.common.Logger;
import app.device.xml.XmlParser;
import app.field.FieldTable;
import app.field.Record;
import app.field.LinkKey;

import java.util.ArrayList;

// behaves like a table- a list of records
public class TableCache {

    /**
     * These start at 0 and the zero char, and sortRecords compares against them to decide whether
     * to sort.
     */
    private int sortKey;
    private String tableId;
    private String tableUniqueId;
    private char sortOrder;
    private FieldTable fields;
    private ArrayList<LinkKey> keys;
    private ArrayList<Record> records;

    private boolean loaded; // true once the table id was registered

    protected TableCache(String uniqueId) {
        tableUniqueId = uniqueId;
        keys = new ArrayList<LinkKey>();
        records = new ArrayList<Record>();
        loaded = false;
    }

    private void setFields(FieldTable fields) {
        this.fields = fields;
    }

    /**
     * Only the first call asks the response handler to load the resident table by unique id. Until
     * then, findRecord returns null.
     */
    private void registerTable() {
        if (!loaded) {
            ClientManager.getInstance().getResponseHandler().loadResidentTable(tableUniqueId);
            loaded = true;
        }
    }

    protected String getTableId() {
        return tableId;
    }

    protected String getTableUniqueId () {
        return tableUniqueId;
    }

    /**
     * Expects the reader just inside "<cachedTable". parseTag returns false only for a null tag
     * name, so reading runs until the reader yields no tag.
     */
    protected void readCachedTable() {
        boolean result = false;
        XmlParser source = ClientManager.getInstance().getXmlReader();
        fillAttributes(source);

        do {
            result = parseTag(source, source.readTagName());
        } while(result);
    }

    public FieldTable getFields() {
        return fields;
    }

    /**
     * The first id is kept. A different later id is logged and ignored, while the same id is
     * accepted silently.
     */
    protected void setTableId(String id) {
        if (tableId == null) {
            tableId = id;
        } else {
            if (!tableId.equals(id)) {
                Logger.getInstance().logErrorDetailed("in TableCache.setTableIdent() already set and table identifier  does not match");
            }
        }
    }

    private void fillAttributes(XmlParser source) {
        //We start after "<cachedTable" and we must finish before ">"
        int closeTagPos = source.getXml().indexOf(">", source.getPosition());
        if (closeTagPos == -1 || closeTagPos >= source.getXml().length()) {
            Logger.getInstance().logErrorDetailed("in TableCache.fillAttributes() out of string bounds");
            return;
        }

        source.skip(source.readText(closeTagPos).indexOf("cachedTable") + "cachedTable".length());
        ArrayList<String> tokens = XmlParser.splitTokensDefault(source.readText(closeTagPos), "\"");

        String name, value;
        for (int i = 0; i < tokens.size(); i += 2) {
            name = tokens.get(i);
            value = tokens.get(i + 1);

            if (name.equals("id")) {
                // The stored id is kept when the read id appears anywhere inside it, e.g. a stored
                // "T12" with a read "12". Otherwise the read id replaces it and the mismatch is
                // logged.
                if (tableUniqueId.indexOf(value) == -1) {
                    tableUniqueId = value;
                    Logger.getInstance().logErrorDetailed("in TableCache.fillAttributes() table unique id does not match");
                }
            } else if (name.equals("name")) {
                // NOP
            } else if (name.equals("tid")) {
                // Unlike setTableId, a differing tid here replaces the stored one.
                if (!tableId.equals(value)) {
                    tableId = value;
                    Logger.getInstance().logErrorDetailed("in TableCache.fillAttributes() table identifier id does not match");
                }
            } else {
                Logger.getInstance().logErrorDetailed("in TableCache.fillAttributes() unrecognized attribute: " + name);
            }
        }

        source.setPosition(closeTagPos + ">".length());
    }

    private boolean parseTag(XmlParser source, String tagName) {
        if (tagName == null) {
            return false;
        }

        // A new fldh replaces any earlier FieldTable. Each key and rec tag adds one LinkKey or
        // Record built against this cache.
        if (tagName.equals("fldh")) {
            setFields(new FieldTable());
            getFields().populateFields();
        } else if (tagName.equals("key")) {
            LinkKey key = new LinkKey(this);
            key.load();
            keys.add(key);
        } else if (tagName.equals("records")) {
            // Only the opening records tag is skipped here; its rec children are then read one by
            // one.
            source.setPosition(source.getXml().indexOf(">", ClientManager.getInstance().getXmlReader().getPosition()) + 1);
        } else if (tagName.equals("/records")) {
            source.skipTagEnd();
        } else if (tagName.equals("/cachedTable")) {
            source.skipTagEnd();
        } else if (tagName.equals("rec")) {
            Record record = new Record(this);
            record.fillInnerData();
            records.add(record);
        }

        return true;
    }

    public int getSortKey() {
        return sortKey;
    }

    /**
     * A linear search that returns the first key with the given id, or null if none matches.
     */
    public LinkKey findKey(int keyId) {
        int i;
        for (i = 0; i < keys.size(); i++) {
            if (keys.get(i).getId() == keyId) {
                return keys.get(i);
            }
        }
        return null;
    }

    protected void sortRecords(int key, char order) {
        int j;

        if (!loaded) {
            registerTable();
        }

        //If the sort key/sort order hasn't changed then we don't need to resort it
        if ((key != sortKey) || (order != sortOrder)) {
            sortOrder = order;
            sortKey = key;

            // The list is copied to an array, sorted with HeapSort, reversed for 'D' and written
            // back, so findRecord scans in the new order. Any order other than 'D' keeps
            // HeapSort's order.
            Record[] items = new Record[records.size()];

            for (j = 0; j < records.size(); j++) {
                items[j] = records.get(j);
            }

            HeapSort.sort(items);

            if (sortOrder == 'D') {
                reverse(items);
            }

            for (j = 0; j < records.size(); j++) {
                records.set(j, items[j]);
            }
        }
    }

    protected Record findRecord(ArrayList<Boundary> criteria) {
        int i;
        Record record;

        // No criteria means the first record in the current order, which after sortRecords is the
        // first in the sorted order. An empty cache gives null.
        boolean hasCriteria = (criteria.size() == 0) ? false : true;

        if (!loaded) {
            return null;
        }

        if (!hasCriteria) {
            if (records.size() != 0) {
                return records.get(0);
            } else {
                return null;
            }
        }

        // Records are scanned in order and the first match wins, so the sort decides which of
        // several matches is returned.
        for (i = 0; i < records.size(); i++) {
            record = records.get(i);
            if (matchesCriteria(record, criteria)) {
                return record;
            }
        }

        return null;
    }

    /**
     * Every boundary must match, and the first one that fails returns false at once.
     */
    private static boolean matchesCriteria(Record record, ArrayList<Boundary> criteria) {
        int i;
        Boundary c;
        boolean result;

        result = false;

        for (i = 0; i < criteria.size(); i++) {
            c = criteria.get(i);

            // Each boundary reads the record's value and null flag at its own index.
            if (!c.matches(record.getValue(c.getIndex()), record.isNullValue(c.getIndex()))) {
                return result;
            }
        }
        result = true;

        return result;
    }

    /**
     * start walks down from the last index while end walks up from 0, swapping length/2 pairs. For
     * example, with 5 elements index 0 swaps with 4 and 1 with 3, and index 2 stays in place.
     */
    protected void reverse(Object[] obj) {
        // Reverses the elements of an array.

        int start;
        int end;
        Object element;

        start = obj.length-1;
        end = 0;

        for (int c = 0; c < obj.length / 2; c++) {
            element = obj[end];
            obj[end] = obj[start];
            obj[start] = element;
            start--;
            end++;
        }
    }
}
