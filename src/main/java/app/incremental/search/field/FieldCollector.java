/*
 * Wraps each field of the task's data view that is not locked in a FieldAdapter, keeping
 * field-table order, so locked columns never take part in the incremental search.
 */
package app.incremental.search.field;

import app.data.view.FieldsTable;
import app.field.FieldDefinition;
import app.field.FieldTable;
import app.gui.subform.Task;

import java.util.ArrayList;

public class FieldCollector
{
	public final ArrayList<SearchField> collectFields(Task task)
	{
		ArrayList<SearchField> result = new ArrayList<SearchField>();

		FieldsTable fields = (FieldTable) task.getDataView().getFieldsTab();

		int fieldCount = fields.getFieldCount();
		for (int i = 0; i < fieldCount; ++i)
		{
			FieldDefinition field = (FieldDefinition) fields.getField(i);
			if (!field.isLocked())
			{
				FieldAdapter item = new FieldAdapter();
				item.setDelegate(field);
				result.add(item);
			}
		}
		return result;
	}
}
