package app.field;

import app.client.ClientManager;
import app.common.FieldType;
import app.common.Logger;
import app.device.xml.XmlParser;
import app.data.view.Field;
import app.data.view.FieldsTable;
import app.links.Recompute;

import java.util.ArrayList;

/**
 * Field collection of a view, built from field header tags in the XML stream.
 */
public class FieldTable  extends FieldsTable{

	private int recordSize;
	private boolean populated;
	private int mainRecordSize = -1;// -1 means it was not set yet

	public void setRecordSizes(int main, int rec) {
		// The main size can be set only once. A negative size is rejected only after a size was
		// set before.
		if (main < 0 && mainRecordSize != -1)
			Logger.getInstance().logErrorDetailed("in " + "FieldsTable." + "setRMSize(): " + "illegal record main size: " + main);

		else if (mainRecordSize >= 0)
			Logger.getInstance().logErrorDetailed("in " + "FieldsTable." + "setRMSize(): " + "record main size already set !");

		else {
			mainRecordSize = main;
			recordSize = rec;
		}
	}

	public void populateFields() {
		XmlParser p = ClientManager.getInstance().getXmlReader();

		while (addFieldIfNamed(p.readTagName()));
	}

	public int getRecordSize() {
		return recordSize;
	}

	public int getMainRecordSize() {
		// Before the main size is set, every field counts toward the main record.
		return mainRecordSize == -1 ? fields.size() : mainRecordSize;
	}

	protected Field createFieldHolder() {
		Field fieldHolder = new Field(fields.size());
		fieldHolder.loadDisplayValue();

		return fieldHolder;
	}


	public void clearFieldValues() {
		for (Field fld : fields) {
			((FieldDefinition)fld).setDataLink((Recompute) null);
		}
	}

	public boolean isPopulated() {
		return populated;
	}


	public void refreshFields() {
		for (Field field : fields)
			((FieldDefinition) field).loadValueFromRecord();
	}

	protected FieldType getFieldType(int index) {
		return  getField(index).getType();
	}

	private boolean addFieldIfNamed(String fieldName) {
		if (fieldName == null)
			return false; // we are done!!
		else if (fieldName.equals(FieldDefinition.FLD_HEADER_TAG_STR)) {
			Field fieldHolder = createFieldHolder();
			fields.add(fieldHolder);
			return true;
		}

		return false;
	}
	
	@Override
	protected Field createField(app.data.view.DataView w){
		Field field =new  FieldDefinition((DataView) w, fields.size());
		field.loadDisplayValue();
		return field;		
	}


	public void setFlagsOnAll(boolean isPartOfFetch, boolean fromLinks) {
		for(Field field:fields)
			((FieldDefinition)field).markDirty(isPartOfFetch, fromLinks);

		return;
	}

	/**
	 * Return the fields whose link index is fieldIdx
	 */
	public ArrayList<FieldDefinition> fieldsByOwner(int fieldIdx){
		ArrayList<FieldDefinition> list = new ArrayList<FieldDefinition>();
		for (Field f:fields){
			FieldDefinition field = (FieldDefinition) f;
			if (field.getLinkIndex() == fieldIdx){
				list.add(field);
			}

		}
		return list;
	}


	public void setPopulated(boolean b) {
		populated = b;
	}

	// the record-main part of the fields (rmpos of the dvheader) and the state of their values
	private int dataStart, mainSize;
	private boolean fetched, computed;

	public Field getFieldAt(int index) {
		return getField(index);
	}

	/** Sets the record-main part from the header's "end,start": fields start up to end. */
	public void setRmPos(int end, int start) {
		dataStart = start;
		mainSize = end - start;
	}

	public int getRmIdx() {
		return dataStart;
	}

	public int getRmSize() {
		return mainSize;
	}

	public int getDataStart() {
		return dataStart;
	}

	/** Whether the values came from the server, and whether the client has computed them. */
	public void setFetchState(boolean fetched, boolean computed) {
		this.fetched = fetched;
		this.computed = computed;
	}

	public void setComputed(boolean computed) {
		this.computed = computed;
	}

	public boolean needsRecompute() {
		return fetched && !computed;
	}

	public void invalidate() {
		populated = false;
	}
}
