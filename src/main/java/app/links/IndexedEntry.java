package app.links;

import app.command.element.CommandFactory;
import app.command.element.RecomputeUnitCommand;
import app.command3.ClassKeys;
import app.command3.ConfigValue;
import app.common.OperationType;
import app.common.SortOrder;
import app.db.schema.DbField;
import app.db.schema.Index;
import app.db.schema.Table;
import app.dataview.TableConfig;
import app.field.FieldDefinition;
import app.field.Record;
import app.gui.subform.Task;
import com.prirara.java.elemnts.Holder;

import java.util.ArrayList;
import java.util.List;

/**
 * Link entry bound to one table configuration of the task; its record comes from a key or a key
 * expression.
 */
public class IndexedEntry extends TableEntry implements EntryState 
{

    // the current list of fields for the table entry
    List<DbField> fieldList;
	// the current record for the table entry
    Index selectedRecord;
    // record returned instead of the selected one while it is set
	private Index pendingRecord;
	// index of the record held in selectedRecord
	private long selectedIndex;
    // index of the table configuration in the task's list
    private int index;

	IndexedEntry(Task project, int ptrIndex) 
	{
		super(project);
		this.index = ptrIndex;
	}

	public void setPendingRecord(Index pendingRecord)
	{
		this.pendingRecord = pendingRecord;
	}

	@Override
	public List<DbField> getEntries() 
	{
		// Built once and cached; virtual fields are left out since they have no table column.
		if (fieldList == null) {
			fieldList = new ArrayList<DbField>();
			List<FieldDefinition> fields = getRecords();
			for (FieldDefinition field : fields) {
				if (!field.isVirtual()) {
					DbField dbField = getRecordTable().fields.get(field.getTableIndex());
					fieldList.add(dbField);
				}
			}
		}

		return fieldList;
	}
	
	@Override
	public SortOrder getBehavior() 
	{
		return SortOrder.fromCode(direction);
	}

	@Override
	public boolean isWriting() 
	{
		OperationType linkMode = this.linkMode;
		// Only CREATE and WRITE link modes count as writing.
		return (linkMode == OperationType.CREATE || linkMode == OperationType.WRITE);
	}

	@Override
	public Index getRecord() 
	{		
		// A pending record overrides the key lookup until it is cleared.
		if (getPendingRecord() != null) {
			return getPendingRecord();
		}

		long actualIndex = key;		
		long keyRecIndex = key;
		
		// When the expression yields a value, it is read as 1-based: 5 gives index 4.
		if (keyExp > 0) {
			Holder<Long> lkey = new Holder<Long>(keyRecIndex);
			boolean exists = project.getNumericInto(keyExp, lkey);
			if (exists) {
				// convert to a 0-based index
				actualIndex = lkey.value - 1;
			} else {
				actualIndex = key;
			}
		}
		
		/* if no record is cached yet or the computed index differs from the cached one,
			fetch the record from the table */
		if (selectedRecord == null || actualIndex != selectedIndex) {
			Table table = getRecordTable();
			selectedRecord = table.getIndexAt((int)actualIndex);
			selectedIndex = actualIndex;
		}
		
		return selectedRecord;		
	}
	
	@Override
	public TableConfig getSource() 
	{
		return (TableConfig)project.getActions().get(index); 
	}

	Table getRecordTable()
	{
		TableConfig entry = getSource();
		Table table = entry.getDataSource();
		return table;
	}

	public Index getPendingRecord()
	{
		return pendingRecord;
	}
	
	@Override
	protected void applyAttribute(String key, String value) 
	{
		super.applyAttribute(key, value);
	}
	
	@Override
	public boolean evaluate(Record resultSet)
	{
		RecomputeUnitCommand command = CommandFactory.createRecomputeUnit(project.getTaskTag(), ClassKeys.keyForQuery(this), resultSet.getId());
		ConfigValue result = project.getCommandsProcessor().execute(command);
		return result.isDefault();
	}
}
