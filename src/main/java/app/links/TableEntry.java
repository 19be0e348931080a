/*
 * Base class for a link entry configured from a task's named XML attributes. loadAttributes passes
 * each attribute to applyAttribute, which sets the id, key, key expression, direction, condition,
 * return field, evaluation condition, link mode and start field. Subclasses supply evaluate. The
 * id selects the entry's fields in the task's field table, and retVal names the single field that
 * setFieldValue writes a boolean into.
 */
package app.links;

import app.common.Logger;
import app.common.OperationType;
import app.common.TargetType;
import app.common.FieldType;
import app.data.view.DataView2;
import app.device.xml.XmlParser;
import app.expression.ExpFlag;
import app.field.FieldDefinition;
import app.field.FieldTable;
import app.field.Record;
import app.client.ClientManager;
import app.gui.subform.Task;
import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.NamedValues;
import com.prirara.java.elemnts.NamedValuesList;
import com.torrazo.unipaas.management.gui.Picture;
import com.torrazo.unipaas.management.gui.ValueFormatter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class TableEntry 
{
	
	public ArrayList<Boundary> children;
	protected int id;
    /**
     * Holds -1 until a "key" attribute is loaded.
     */
    protected int key;
    protected int keyExp;
    protected TargetType evalCondition;
    protected char direction;
    protected ExpFlag expression;
    protected OperationType linkMode;
    private int linkBeginAfterField;
    protected Task project;
    private String retVal = null;
    private FieldDefinition cachedField;

	public TableEntry(Task project) 
	{
		this.project = project;
		this.key = -1;
		this.expression = new ExpFlag(true);
	}

	public void loadAttributes(NamedValuesList list)
	{
		Iterator attrs = list.iterator();

		while (attrs.hasNext()) {
			String key = ((NamedValues)attrs.next()).getName();
			String value = list.getJoinedValues(key);
			applyAttribute(key, value);
		}
	}
	
	public OperationType getLinkMode()
	{
		return linkMode;
	}
	
	public TargetType getEvalCondition() 
	{
		return evalCondition;
	}
	
	public int getLinkBeginAfterField() 
	{
		return linkBeginAfterField;
	}
	
	/**
	 * Only an explicit id of -1 counts. An entry loaded without an "id" attribute keeps 0.
	 */
	public boolean hasNoId() 
	{
        return id == -1;
    }
	
	public boolean hasExpression() 
	{
		return expression.getFlag();
	}

    public FieldDefinition getRecord2() 
    {
        // The field is looked up once and cached. While the lookup yields null, it is retried on
        // each call.
        if (cachedField == null && retVal != null) {
            cachedField = (FieldDefinition)getProject().getField(retVal);
        }
        return cachedField;
    }
    
    public List<FieldDefinition> getRecords() 
	{
		FieldTable table = (FieldTable)getProject().getDataView().getFieldTable();
		return table.fieldsByOwner(id);
	}
    
	public Task getProject() 
	{
		return project;
	}

	protected void applyAttribute(String key, String value) 
	{
		if (key.equals("id")) {
			id = XmlParser.parseIntTrimmed(value);
		} else if (key.equals("key")) {
			this.key = XmlParser.parseIntTrimmed(value);
		} else if (key.equals("key_exp")) {
			keyExp = XmlParser.parseIntTrimmed(value);
		} else if (key.equals("dir")) {
			direction = value.charAt(0);
		} else if (key.equals("cndExp") || key.equals("tskCndRes")) {
			expression.setFromTag(project, value);
		} else if (key.equals("retVal")) {
            retVal = value;
        } else if (key.equals("evalCondition")) {
			evalCondition = TargetType.fromCode(value.charAt(0));
		} else if (key.equals("linkmode")) {
			linkMode = OperationType.fromCode(value.charAt(0));
		} else if (key.equals("linkBeginAfterField")) {
			linkBeginAfterField = XmlParser.parseIntTrimmed(value);
		} else {
			// Unknown names are logged and skipped rather than rejected.
			Logger.getInstance().logErrorDetailed(
					String.format("Unrecognized attribute: '%s'", key));
		}
	}

    public void copyFieldValues(DataView2 resultSet) 
	{
		List<FieldDefinition> fields = getRecords();
		for (FieldDefinition field : fields) {
			// The holders start with the field's current value and null flag. fetchValue may
			// replace either before both are written into the record at the field's index.
			boolean valueFromRecord = field.isNull();
			String recordTableName = field.getValue(false);
			Holder<String> strValue = new Holder<String>(recordTableName);
			Holder<Boolean> nullValue = new Holder<Boolean>(valueFromRecord);
			field.fetchValue(strValue, nullValue);
			String value = strValue.value;
			boolean isNull = nullValue.value;
			Record record = (Record)resultSet;
			record.setFieldValue(field.getIndex(), isNull, value);
			field.markDirty(true, false);
		}
	}

    public abstract boolean evaluate(Record resultSet);
    
    public int getId()
    {
    	return id;
    }

    public void setFieldValue(DataView2 view, boolean value, boolean markAsModified) 
	{
		FieldDefinition link2Task = getRecord2();
		if (link2Task != null) {
			boolean isInOtherScope = (link2Task.getTask() != getProject());
			// The event pump is paused only around the value assignment and resumed before the
			// flag and dirty updates.
			ClientManager.getInstance().getEventPump().pause();
			String newVal = value ? "1" : "0";
			// A numeric target gets "1" or "0" reformatted with its own picture and zero decimals.
			if (link2Task
					.getType() == FieldType.NUMERIC) {
				Picture patt = new Picture(link2Task.getPicture(), FieldType.NUMERIC, 0);
				newVal = ValueFormatter
						.getInstance().formatWithDecimals(newVal, patt, 0);
			}

			link2Task.setValueSimple(newVal, false, markAsModified, false, false,
			isInOtherScope);

			ClientManager.getInstance().getEventPump().resume();
			if (!markAsModified) {
				link2Task.setFlagsOnRecord();
			}
			link2Task.markDirty(true, false);

			// A field owned by another task also gets applyCurrentValue, matching the other-scope
			// flag passed to setValueSimple.
			if (link2Task.getTask() != getProject()) {
				link2Task.applyCurrentValue(); 
			}
		}
	}
}
