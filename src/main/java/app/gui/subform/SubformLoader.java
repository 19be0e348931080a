/*
 * Builds, for a task's form, one IndexOrder for each control that ControlList.isReady accepts and
 * whose source table resolves to a loaded table, and returns them in control order. Each entry
 * opens its table for reading, takes its fetch count, filter and order from control properties,
 * and gets range conditions built from the control's ranges. A task without a form yields an empty
 * list.
 */
package app.gui.subform;

import app.client.ClientManager;
import app.common.AccessMode;
import app.common.Filter2;
import app.data.query.FormControl;
import app.db.schema.DataSourceId;
import app.db.schema.Table;
import app.dataview.TableConfig;
import app.form.edit.IndexOrder;
import app.incremental.search.model.SearchCondition;
import app.incremental.search.result.ConditionResults;
import app.incremental.search.result.RangeProvider;
import app.links.BoundaryDefinition;
import app.links.EntryInfo;

import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.ControlList;
import com.torrazo.unipaas.management.gui.Form;

import java.util.ArrayList;
import java.util.List;

public class SubformLoader {
    public static List<EntryInfo> collectSubforms(Task mgTask) {
        List<EntryInfo> subforms = new ArrayList<>();
        Form form = mgTask.getForm();
        if (form != null) {
            Filter2<ControlBase> filter = new Filter2<ControlBase>() {
                @Override
                public boolean accept(ControlBase control) {
                    return ControlList.isReady(control);
                }
            };
            for (ControlBase control : form.getControlList().filter(filter)) {
                DataSourceId dataSourceId = new DataSourceId();
                // The source table's control index and instance number together identify the table
                // to the session's loader.
                dataSourceId.setMajor(control.getSourceTable().getCtlIndex());
                dataSourceId.setMinor(control.getSourceTable().getInstanceNumber());

                Table table = ClientManager.getInstance().getStateHolder().getSession().getDbhLoader().getTable(dataSourceId);
                // Controls whose table cannot be found are skipped without an entry.
                if (table != null) {
                    TableConfig tableConfig = new TableConfig(table, AccessMode.READ);
                    // Properties 445, 444 and 443 hold one-based numbers turned into zero-based
                    // indexes, so a stored 1 becomes 0 and a stored 0 becomes -1.
                    int rowsToFetch = control.getProp(445).getValueInt() - 1;
                    int filterExpressionId = control.getProp(444).getValueInt() - 1;
                    int orderId = control.getProp(443).getValueInt() - 1;
                    IndexOrder entryInfo = new IndexOrder(
                            tableConfig, rowsToFetch, filterExpressionId, orderId, control
                            .getLayoutIndex());
                    entryInfo.setBinding(buildRowList(
                            ((FormControl) control).getRanges(),
                            mgTask, entryInfo));
                    subforms.add(entryInfo);
                }
            }
        }
        return subforms;
    }

    private static RangeProvider buildRowList(Iterable<BoundaryDefinition> ranges,
                                          Task mgTask, IndexOrder entry) {

        Table table = entry.getSource().getDataSource();
        ArrayList<SearchCondition> conditions = new ArrayList<>();

        if (ranges != null) {
            for (BoundaryDefinition range : ranges) {
                SearchCondition condition = new SearchCondition();
                // Range field numbers are one-based; the table field found is then replaced by the
                // matching field in the entry's own list, which findOrAddField adds when absent.
                condition.setDataValue(table.fields.get(range.getField() - 1));
                condition.setDataValue(entry.getEntries().get(entry.findOrAddField(condition.getDataValue())));
                // Each range gives only a lower bound, evaluated against the task and the entry's
                // table config, and no condition is reversed.
                condition.setLowerBound(range.toBoundary(
                        mgTask, entry.getSource()));
                condition.setReversed(false);
                conditions.add(condition);
            }
        }
        // Null ranges give a provider with no conditions.
        return new ConditionResults(conditions);
    }

}
