/*
 * Describes an index link that always reports ascending order and never writes. It holds the table
 * config, the index at position txtRecords in the config's data source, an ordered field list, a
 * position value and a range binding that starts as null.
 */
package app.form.edit;

import app.common.SortOrder;
import app.dataview.TableConfig;
import app.db.schema.DbField;
import app.db.schema.Index;
import app.incremental.search.result.RangeProvider;
import app.links.EntryInfo;

import java.util.ArrayList;

public class IndexOrder implements EntryInfo {

	/**
	 * Two fields are always added. The second is the field at lastFieldIndex, or the first field
	 * again when that is -1, so firstFieldId 3 with -1 gives the list [f3, f3].
	 */
	public IndexOrder(TableConfig entry, int txtRecords, int lastFieldIndex, int firstFieldId,
			int positionValue) {
		controller = entry;
		record = entry.getDataSource().getIndexAt(txtRecords);
		fields = new ArrayList<DbField>();
		
		// 1st field and 2nd field should be present
		DbField field1 = entry.getDataSource().fields.get(firstFieldId);
		getEntries().add(field1);
		DbField field2 = null;
		if(lastFieldIndex == -1){
			 field2 = entry.getDataSource().fields.get(firstFieldId);
		}else{
			 field2 = entry.getDataSource().fields.get(lastFieldIndex);
		}
		getEntries().add(field2);
		position = positionValue;
		setBinding(null);
	}

	private RangeProvider binding;
	private Index record;
	private TableConfig controller;
	private ArrayList<DbField> fields;
	private int position;

	public final RangeProvider getBinding() {
		return binding;
	}

	public final void setBinding(RangeProvider binding) {
		this.binding = binding;
	}


	/**
	 * indexOf compares with equals, so a field already present returns its position. A new field
	 * is appended and returns the old size, for example 2 when the list held two entries.
	 */
	public final int findOrAddField(DbField fld) {
		int b = getEntries().indexOf(fld);
		if (b == -1) {
			b = getEntries().size();
			getEntries().add(fld);
		}
		return b;
	}

	@Override
	public final SortOrder getBehavior() {
		return SortOrder.ASCENDING;
	}

	@Override
	public final Index getRecord() {
		return record;
	}

	@Override
	public final TableConfig getSource() {
		return controller;
	}

	@Override
	public final boolean isWriting() {
		return false;
	}

	public final int getPosition() {
		return position;
	}

	@Override
	public final ArrayList<DbField> getEntries() {
		return fields;
	}
}
