/*
 * Fills a record's owned fields from a row of a shared TableCache. applyAttribute binds the cache
 * by its unique id, reusing the response handler's entry for that id or registering a new one.
 * evaluate resolves each owned field's range boundary, sorts the cache by the entry's key and
 * direction, and copies the first matching row into the record. With no match, or with the
 * expression flag off, it falls back to empty values and returns false.
 */
package app.links;

import app.client.ClientManager;
import app.data.view.DataView2;
import app.field.FieldDefinition;
import app.field.FieldTable;
import app.field.Record;
import app.gui.subform.Task;

import java.util.ArrayList;
import java.util.List;

public class CachedRecompute extends TableEntry {
    private String tableIdent;
    private TableCache cachedTable;

    public CachedRecompute(Task currentTask) {
        super(currentTask);
    }

    @Override
    protected void applyAttribute(String name, String value) {
        // cached_table must come before tid, since tid is stored in the cache chosen here.
        if (name.equals("cached_table")) {
            if (ClientManager.getInstance().getResponseHandler().containsEntry(value)) {
                cachedTable = ClientManager.getInstance().getResponseHandler().getEntry(value);
            } else {
                cachedTable = new TableCache(value);
                ClientManager.getInstance().getResponseHandler().addEntry(cachedTable);
            }
        } else if (name.equals("tid")) {
            cachedTable.setTableId(value);
        } else {
            super.applyAttribute(name, value);
        }
    }

    public String getTableIdent() {
        return tableIdent;
    }

    @Override
    public boolean evaluate(Record record) {
        // Owned fields are those whose owner is this entry's id, and the same list feeds both the
        // boundaries and the copy.
        ArrayList<FieldDefinition> targetFields = ((FieldTable) getProject().getDataView().getFieldTable()).fieldsByOwner(id);
        Boundary boundary;

        boolean result = true;

        if (expression.getFlag()) {

            // Boundaries are collected once from the owned fields' locateRange, skipping fields
            // without one, and the list is kept for later calls. Each boundary is still resolved
            // again on every call.
            if (children == null) {
                children = new ArrayList();
                for (int i = 0; i < targetFields.size(); i++) {
                    boundary = targetFields.get(i).locateRange;
                    if (boundary != null) {
                        children.add(boundary);
                        boundary.resolve(false);
                    }
                }
            } else {
                for (int i = 0; i < children.size(); i++) {
                    boundary = children.get(i);
                    boundary.resolve(false);
                }
            }

            cachedTable.sortRecords(key, direction);

            Record cachedRecord = cachedTable.findRecord(children);

            if (cachedRecord != null) {
                applyCachedRecords(record, targetFields, cachedRecord, true);
            } else {
                // The assignment inside the argument both sets result to false and passes false
                // on.
                applyEmptyRecords(record, targetFields, result = false);
            }

        } else {
            applyEmptyRecords(record, targetFields, result = false);
        }

        return result;
    }

    private void applyCachedRecords(Record record, List<FieldDefinition> targetFields, Record cachedRecord, boolean result) {
        FieldDefinition target;
        // The matched row's database position is kept as tableIdent, while the empty path sets it
        // to "#".
        tableIdent = cachedRecord.getDbPos();

        for (int i = 0; i < targetFields.size(); i++) {
            target = targetFields.get(i);

            record.setFieldValue(target.getFieldName(), cachedRecord.getValue(target.cachedFldId), false);
            record.setFieldFlag(target.getFieldName(), (byte) 2);
            target.markDirty(true, false);
        }

        setFieldValue(record, result, true);
    }

    private void applyEmptyRecords(Record record, List<FieldDefinition> targetFields, boolean result) {
        tableIdent = "#";

        copyFieldValues((DataView2) record);

        FieldDefinition record2Field = getRecord2();

        // The record2 field gets "1" or "0" from result, and here it is always "0" because both
        // callers pass false.
        if (record2Field != null) {
            record.setFieldValue(record2Field.getFieldName(), (result ? "1" : "0"), false);
            record2Field.markDirty(true, false);
        }
    }
}
