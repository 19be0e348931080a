/*
 * A client-side data record that holds one string value, one flag byte and one extra flag byte per
 * field, all indexed like the field table of its owning view or table cache. Server rec tags are
 * read through fillInnerData, then parseAttributes, then applyEncodedValues. appendXmlRecordFull
 * and appendXmlRecordEncoded write values and hex flags back as rec tags. The row operation (NONE,
 * UPDATE, INSERT, DELETE) only changes through setOperation's rules, and writing a non-reference
 * record resets it to NONE. Flag bit 0x01 marks a null cell, 0x20 keeps a field out of the written
 * values, and 0x40 marks a visible cell. prev and next link records together, and several
 * accessors are aliases that delegate to a shared core.
 */
package app.field;

import android.util.Xml;

import app.client.ClientManager;
import app.common.FieldType;
import app.common.FieldTypeChecks;
import app.common.Logger;
import app.common.TextWidth;
import app.command3.Base642;
import app.data.query.FormControl;
import app.data.query.RecordTree;
import app.data.query.TableForm;
import app.data.view.DataView2;
import app.data.view.DcValues;
import app.data.view.Field;
import app.data.view.Reference;
import app.data.view.ReferenceList;
import app.data.view.RowOperation;
import app.device.xml.XmlParser;
import app.expression.ExpressionEvaluator;
import app.links.LinksTable;
import app.links.TableCache;
import app.task.schedule.BaseTask;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.lang3.ArrayUtils;

public class Record extends app.data.view.Record implements DataView2 {

	private boolean	internalFlag;
	private boolean	hiddenFlag;
	/**
	 * Taken from the add_after attribute and carried over by copyFrom and copyShallow.
	 */
	protected int	addAfterId;

	protected boolean	pending;
	protected boolean	locked;
	protected boolean	skipped;

	/**
	 * Raw db_pos attribute value as received; isTransient treats null as a record the server has
	 * not placed.
	 */
	protected String	dbPos;
	protected boolean	queried;
	/**
	 * setOffset keeps this equal to offset, while copyFrom copies it separately from the source
	 * record.
	 */
	protected int		viewRowIndex;
	protected boolean	fixed;
	/**
	 * Serialized links table from loadLinkKey; written out as the db_pos attribute whenever it is
	 * non-null.
	 */
	protected String	linkKey;

	protected boolean	modified;

	protected Record	prev;
	protected Record	next;

	/**
	 * Set during parsing when any incoming field flag has bit 0x08.
	 */
	protected boolean	pendingSave;
	protected boolean	active	= true;

	/**
	 * When true, the val attribute is Base64-decoded and handed to fillFromBytes instead of
	 * applyEncodedValues.
	 */
	public boolean		binaryEncoded;
	/**
	 * Used only when the record was built without a DataView; compareTo always reads the sort key
	 * from it, so it must be set there.
	 */
	protected TableCache	meta;

	/**
	 * One entry per field in the field table; entries stay null until setCellText, setFieldValue
	 * or fillValues gives them a value.
	 */
	private String[]	values;

	/**
	 * Per-field bits: 0x01 null, 0x04 tested by hasUnresolvedFields and isFieldFlagged, 0x08
	 * pending save on input, 0x20 omitted from output, 0x40 visible.
	 */
	protected byte[]	flags;

	/**
	 * Starts as a copy of flags; afterwards setFlagBits mirrors only the exact value 0x10 here,
	 * and the written flag attribute ORs this 0x10 bit back in.
	 */
	protected byte[]	extraFlags;

	public Record() {
	}

	public final boolean isPending() {
		return pending;
	}

	public final boolean isLocked() {
		return locked;
	}

	public final boolean isSkipped() {
		return skipped;
	}

	protected final boolean isFixed() {
		return fixed;
	}

	/**
	 * Returns true if a non-virtual field of the record has flag bit 4 set.
	 */
	public final boolean hasUnresolvedFields() {
		// The loop stops at the first match, and a virtual field with bit 4 set does not count.
		boolean flag = false;
		for (int i = 0; i < getFieldTable().getFieldCount(); i++) {
			if ((flags[i] & 4) == 4 && !((FieldDefinition) getFieldTable().getFieldAt(i)).isVirtual()) {
				flag = true;
				break;
			}
		}
		return flag;

	}

	protected final void releaseReferences() {

		// Called before the list is replaced in setFieldSet and again from finalize, so the old
		// references are executed once they are dropped.
		if (fieldSet != null) {
			fieldSet.execute();
		}
	}

	public final Record copy() {
		Record clonedRecord;
		try {

			// If cloning is unsupported, copyShallow shares the arrays, but the following lines
			// replace them with fresh copies either way.
			clonedRecord = (Record) this.clone();

		} catch (CloneNotSupportedException e) {
			clonedRecord = this.copyShallow();
		}

		// The arrays and fieldSet are cloned so edits to the copy leave this record untouched,
		// while prev, next and encoder stay shared.
		clonedRecord.values = values.clone();
		clonedRecord.flags = flags.clone();
		clonedRecord.extraFlags = extraFlags.clone();
		clonedRecord.fieldSet = fieldSet.clone();

		return clonedRecord;
	}

	public final void clearFieldItems() {
		// Needs encoder to be set; each span's control gets item source -2 here, and
		// refreshFieldItems later puts back the span's field type index.
		TableForm form = (TableForm) encoder.getTask().getForm();
		if (form == null || fieldSet == null) {
			return;
		}

		for (Reference entry : fieldSet) {
			Span span = (Span) entry;
			FormControl control = (FormControl) form.getControlAt(span.start);
			if (control != null) {
				control.setItemSource(-2);
			}
		}

	}

	public final void clearModified() {

		modified = false;
	}

	public final void clearPendingSave() {
		pendingSave = false;
	}

	protected final void markModified() {
		modified = true;
	}

	public final void markNullable() {
		nullable = true;
	};

	/**
	 * Sets flag 0x20 on every field that equals the reference record or is
	 * null.
	 */
	protected void markChangedFields() {

		// Covers every field, including the non-data ones, so the reference record marks all
		// fields that need not be sent.
		int size = fieldCount(true);

		// Without an original record to compare against nothing is marked, and all fields are
		// written.
		Record masterRecord = (Record) encoder.getOriginalRec();

		if (masterRecord == null) {
			return;
		}

		for (int i = 0; i < size; i++) {
			// The field is kept only when it differs from the original and is not null; for
			// example, an unchanged field or a null field gets 0x20 and appendValues skips it.
			if (!isFieldEqual(masterRecord, i) && (1 != (flags[i] & 1))) {
				continue;
			}

			flags[i] |= 0x20;

		}

	}

	protected final void markPendingSave() {
		pendingSave = true;

	}

	/**
	 * SneakyThrows rethrows the checked exception below without a throws clause, so callers such
	 * as appendValues see it unchecked.
	 */
	@SneakyThrows
	public String getCellText(int idx, boolean dbValue) {

		String fieldValue = null;

		// dbValue true takes the field definition's db value text instead of this record's value;
		// appendValues passes its noValues flag here.
		if (!dbValue) {
			fieldValue = getColumnName(idx);
		} else {
			fieldValue = ((FieldDefinition) getFieldTable().getFieldAt(idx)).getDbValueText();
		}

		if (fieldValue == null) {
			throw (new Exception("in Record.buildFieldsData() null field value!" + "\nField id: " + idx));

		}

		return encodeCellValue(idx, fieldValue);
	}

	/**
	 * 
	 * Reads the curr_rec attribute from the attribute list
	 * 
	 * @param xml
	 *            The attribute names and values
	 * 
	 * @return The value of the curr_rec attribute; false if it is missing.
	 */
	protected boolean parseCurrRecFlag(ArrayList<String> xml) {

		// The list alternates name and value, so the step is two and ++i moves onto the value that
		// follows the curr_rec name.
		for (int i = 0; i < xml.size(); i += 2) {
			if ((xml.get(i)).equals("curr_rec")) {
				String boolStr = xml.get(++i);
				return XmlParser.toBoolean(boolStr);
			}
		}
		return false;
	}

	public boolean isCellVisible(int idx) {
		// An index out of range or a missing flags array raises an exception instead of returning
		// false.
		validateIndex(idx);

		return (flags[idx] & 0x40) == 64;

	}

	public int compareTo(Object other) {
		int diff = 0;
		int result = -1;
		Record otherRecord = (Record) other;

		// Nulls sort after values: if this cell is null and the other is not, 1 is returned, and
		// the reverse case returns the still-unchanged -1.
		LinkKey sortTable = meta.findKey(meta.getSortKey());

		if (sortTable != null) {

			ArrayList<Field> fields = sortTable.getFields();

			for (int index = 0; index < fields.size(); index++) {
				Field currentField = fields.get(index);
				int fldId = currentField.getIndex();

				if (isCellNull(fldId) && otherRecord.isCellNull(fldId)) {
					continue;
				}
				if (isCellNull(fldId) && !otherRecord.isCellNull(fldId)) {
					return 1;
				}
				if (!isCellNull(fldId) && otherRecord.isCellNull(fldId)) {
					return result;
				}

				// For sort key fields (A, B) with A equal and B values 3 and 5, the first nonzero
				// difference (negative here) is returned at once.
				try {
					// Evaluate the compare result
					diff = ExpressionEvaluator.compareValues(null, new app.ui.expression.ExpressionEvaluator.ExpressionValue(currentField.getType(), false, getColumnName(fldId)), new app.ui.expression.ExpressionEvaluator.ExpressionValue(currentField.getType(),
							false, otherRecord.getColumnName(fldId)), false);
					if (diff != 0) {
						result = diff;

						return result;
					}
				} catch (ExpressionEvaluator.EvaluationException ee) {
					Logger.getInstance().logErrorDetailed(" in Record.CompareTo null value was reached");
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			// Reaching this point means no key field differed, so this returns 0; with no sort
			// key, -1 is returned below.
			return diff;

		}
		return result;
	}

	/**
	 * Verifies that the field index is within valid range
	 */
	@SneakyThrows
	protected void validateIndex(int index) {

		// Bounds come from the field table, not the array length, and SneakyThrows lets the
		// checked exception escape isCellVisible and setFlagBits.
		if (flags == null || index >= getFieldTable().getFieldCount() || index < 0) {
			throw new Exception("Cannot find flags");
		}

	}

	/**
	 * Resets the extra flags of a field
	 * 
	 * @param index
	 *            The field's index
	 */
	public final void resetExtraFlag(int index) {
		// Unlike validateIndex, an out-of-range index or a missing array is silently ignored.
		if (extraFlags == null || index >= getFieldTable().getFieldCount() || index < 0) {
			return;
		}
		extraFlags[index] = 0;
	}

	/**
	 * Uses this record's stored value; the byte form comes from the shared toBytes conversion for
	 * the field's declared type.
	 */
	public byte[] getFieldBytes(int fieldIdx) throws Exception {

		String fieldValue = getColumnName(fieldIdx);

		if (fieldValue == null) {
			throw (new Exception("in Record.buildFieldsData() null field value!" + "\nField id: " + fieldIdx));
		}

		byte[] res = app.data.view.Record.toBytes(fieldValue, getFieldTable().getFieldType(fieldIdx));

		return res;
	}

	@Override
	protected void finalize() {

		releaseReferences();

	}

	/**
	 * Arrays, fieldSet, encoder and links are shared, not copied; binaryEncoded and the computing
	 * and batch booleans keep their defaults.
	 */
	public final Record copyShallow() {
		Record copy = new Record();
		copy.internalFlag = internalFlag;
		copy.hiddenFlag = hiddenFlag;
		copy.addAfterId = addAfterId;

		copy.locked = locked;
		copy.skipped = skipped;

		copy.dbPos = dbPos;
		copy.queried = queried;

		copy.viewRowIndex = viewRowIndex;
		copy.offset = offset;
		copy.hidden = hidden;

		copy.fixed = fixed;

		copy.linkKey = linkKey;

		copy.type = type;

		copy.modified = modified;
		copy.nullable = nullable;
		copy.pending = pending;

		copy.dirty = dirty;

		copy.pendingSave = pendingSave;
		copy.active = active;

		copy.encoder = encoder;
		copy.fieldSet = fieldSet;

		copy.values = values;
		copy.flags = flags;
		copy.extraFlags = extraFlags;

		copy.prev = prev;
		copy.next = next;

		copy.meta = meta;

		return copy;
	}

	public final void setInternalFlag(boolean flag) {
		internalFlag = flag;
	}

	/**
	 * offset and viewRowIndex always move together here, and getPosition reads the latter.
	 */
	public void setOffset(int val) {
		offset = val;
		viewRowIndex = val;
	}

	public void setChangedFlag(int fld) {

		// Marks the field so the next written val attribute leaves it out; there is no index
		// check.
		flags[fld] |= 0x20;
	}

	public final void setActive(boolean flag) {
		active = flag;
	}

	public final void setHiddenFlag(boolean flag) {
		hiddenFlag = flag;
	}

	public int getSpanCount() {
		return spanCount;
	}

	public final String getDbPos() {
		return dbPos;
	}

	protected final ReferenceList cloneFieldSet() {
		return fieldSet.clone();
	}

	public final FieldTable getFieldTable() {
		// The owning view's field table takes priority; meta is used only when no encoder is set.
		if (encoder != null) {
			return (encoder.getFieldTable());
		}

		return meta.getFields();
	}

	public final boolean isQueried() {
		return queried;
	}

	protected final int getViewRowIndex() {
		return viewRowIndex;
	}

	public final boolean isInternalFlag() {
		return internalFlag;
	}

	public final boolean isModified() {
		return modified;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		try {

			// Written in full with forceFull, and as the reference record when this offset is the
			// view's current row; that path clears 0x20 in flags as a side effect.
			appendXmlRecordFull(sb, (encoder.getRecord()).getRowCount() == offset, true);
		} catch (Exception e1) {

			e1.printStackTrace();
		}
		return sb.toString();

	}

	public final Record getPrev() {

		return prev;
	}

	public final Record getNext() {
		return next;
	}

	/**
	 * Adds up the declared sizes of all fields, including non-data fields.
	 */
	protected final int totalStorageSize() {
		int sum = 0;
		for (int i = 0; i < getFieldTable().getFieldCount(); i++) {
			sum += ((FieldDefinition) getFieldTable().getFieldAt(i)).getSize();
		}
		return sum;
	}

	public final boolean isActive() {
		return active;
	}

	public final boolean isHiddenFlag() {
		return hiddenFlag;
	}

	public final boolean isPendingSave() {
		return pendingSave;

	}

	public void setSpanCount(int val) {

		spanCount = val;

	}

	/**
	 * Resets the extra flags of all fields.
	 */
	public final void clearExtraFlags() {

		// The bound is flags.length; both arrays are created with the same length in the
		// constructor.
		for (int i = 0; i < flags.length; i++)
			extraFlags[i] = 0;

	}

	/**
	 * Sets the current operation mode to none, without record fields check.
	 */
	public final void resetOperation() {
		type = RowOperation.NONE;
	}

	/**
	 * Reads the attributes of the next rec tag from the client's XML reader.
	 */
	public final boolean fillInnerData() {

		boolean needMoreData = false;

		// Parsing works on the client's shared XML reader at its current position and leaves it
		// just past the tag's closing "/>".
		XmlParser xmlParser = (ClientManager.getInstance()).getXmlReader();

		int endIdx = xmlParser.getXml().indexOf("/>", xmlParser.getPosition());
		int xmlLength = xmlParser.getXml().length();
		if (endIdx == -1 || endIdx >= xmlLength) {

			Logger.getInstance().logErrorDetailed("in Record.FillInnerData() out of bounds");
			return false;
		}

		// This read is used only to find where "rec" ends, so the reader can skip the tag name;
		// the second read then gives the attribute text.
		String tag = xmlParser.readText(endIdx); // tag content (excluding
													// start/end characters)

		int nameEnd = tag.indexOf("rec") + 3; // end of the tag name

		xmlParser.skip(nameEnd);

		tag = xmlParser.readText(endIdx); // tag body

		// Splitting on quotes gives the alternating name and value list that parseAttributes and
		// parseCurrRecFlag expect.
		ArrayList<String> attributes = XmlParser.splitTokensDefault(tag, "\"");

		needMoreData = parseAttributes(attributes);
		xmlParser.setPosition(endIdx + 2);

		// Returns the tag's curr_rec value.
		return needMoreData;
	}

	public Record(Object encoder) {

		// Any argument that is not a DataView is cast to TableCache, so other types fail at this
		// cast.
		if (encoder instanceof DataView) {
			this.encoder = (DataView) encoder;
		} else {
			meta = (TableCache) encoder;
		}

		values = new String[getFieldTable().getFieldCount()];
		flags = new byte[getFieldTable().getFieldCount()];
		extraFlags = new byte[getFieldTable().getFieldCount()];

		int i;
		for (i = 0; i < flags.length; i++) {

			Field currentField = getFieldTable().getFieldAt(i);

			// A field with a db value, or a BLOB_VECTOR field, starts with bit 0x01 set, so it
			// reads as null until a value arrives.
			flags[i] = (byte) (currentField.hasDbValue() || currentField.getType() == FieldType.BLOB_VECTOR ? 1 : 0);

			if (this.encoder != null) {

				// A virtual field inherits the visible bit 0x40 from the view's current record,
				// when there is one.
				if (((FieldDefinition) currentField).isVirtual()) {

					Record formRecord = (Record) this.encoder.getRecord();

					if (formRecord != null && formRecord.isCellVisible(i)) {
						setFlagBits(i, (byte) 64);
					}

				}

			}

			extraFlags[i] = flags[i];
		}
		// An empty reference list means moveRow and setFieldSet can add spans without a null
		// check.
		fieldSet = new ReferenceList();

		markNullable();
	}

	public final void setLockedFlag(boolean flag) {
		locked = flag;
	}

	public final void refreshFieldItems() {

		TableForm form = (TableForm) encoder.getTask().getForm();

		// Needs encoder; with no form or no references there are no controls to update.
		if (form == null || fieldSet == null) {
			return;
		}

		for (Reference entry : fieldSet) {
			Span span = (Span) entry;
			FormControl control = (FormControl) form.getControlAt(span.start);
			if (control != null)
				control.setItemSource(span.getFieldType().getIndex());
		}

	}

	public final void loadLinkKey() {

		LinksTable links = encoder.getTask().getLinks();
		// Without a links table, the previous linkKey is kept.
		if (links != null) {
			linkKey = links.serialize();
		}

	}

	public final void setSkipped(boolean flag) {
		skipped = flag;

	}

	public final void setQueried(boolean flag) {
		queried = flag;
	}

	public final void refresh() {
		nullable = false;
	}

	public final void setFixed(boolean flag) {
		fixed = flag;
	}

	public final void setDirty(boolean val) {
		dirty = val;

	}

	public static String formatForType(String value, FieldType type) {
		// CDATA is forced at debug level above 1, and for ALPHA, UNICODE and boolean types.
		boolean forceCData = (ClientManager.getInstance().getEnvironment().getDebugLevel() > 1) || type == FieldType.ALPHA || type == FieldType.UNICODE
				|| FieldTypeChecks.isBoolean(type);

		// For these four types the value must be at least 4 characters long; for example,
		// "abcdXYZ" is encoded as "XYZ".
		if (type == FieldType.ALPHA || type == FieldType.UNICODE || type == FieldType.BLOB || type == FieldType.BLOB_VECTOR) {
			// Skip the first 4 characters of Alpha, Unicode, Blob and Blob
			// Vector values
			value = value.substring(4);
		}

		return app.data.view.Record.encodeField(value, type, forceCData);
	}

	public final void setHidden(boolean flag) {
		// Clearing hidden also marks the record skipped, while setting hidden leaves skipped as it
		// was.
		if (!flag) {
			setSkipped(true);
		}
		hidden = flag;

	}

	/**
	 * Fills all empty field values with their default or initial values
	 * 
	 */
	protected void fillValues(boolean dbValue, boolean loadData) {

		int startTableIdx = 0;
		FieldDefinition currentField;

		int recNdx = 0;
		int size = fieldCount(true);

		for (recNdx = startTableIdx; recNdx < size; recNdx++) {

			// Only empty slots are filled, so values already set by parsing or setFieldValue are
			// kept.
			if (values[recNdx] == null) {

				currentField = (FieldDefinition) getFieldTable().getFieldAt(recNdx);

				// The field's dbValue-aware default is tried first, and getDefaultValue is the
				// fallback when it yields null.
				values[recNdx] = currentField.defaultValue(dbValue);

				// Virtual fields whose value is not from the record start as
				// not null
				if (loadData && (currentField.isVirtual()) && (!currentField.hasDbValue())) {
					clearFlagBits(currentField.getIndex(), (byte) 1);
				}

				// Flags are addressed by the field's own index, not by the loop position.
				if (currentField.isVirtual() && currentField.isFlaggedPending()) {
					setFlagBits(currentField.getIndex(), (byte) 64);
				}

				if (values[recNdx] != null) {
					continue;
				}

				values[recNdx] = currentField.getDefaultValue();

			}

		}

	}

	private void appendEncodedBytes(StringBuilder sb) throws Exception {
		List<Byte> fieldsBytes = new ArrayList<Byte>();
		// Covers only the data part of the record: fields from getDataStart through getRecordSize
		// of them.
		int firstFieldIndex = firstIndex(false);
		int fldCount = fieldCount(false);
		int i;
		for (i = firstFieldIndex; i < firstFieldIndex + fldCount; i++) {
			byte[] fieldData = null;

			// A DOTNET field is always marked 0x20, so it is never sent, and the mark stays in
			// flags afterwards.
			if ((getFieldTable().getFieldAt(i)).getType() == FieldType.DOTNET) {
				flags[i] |= 0x20;
			}

			// Internal files with values in RecData but invisible in viewTask
			// are
			// internal
			if (0x20 == (flags[i] & 0x20)) {
				continue;
			}

			fieldData = getFieldBytes(i);
			fieldsBytes.addAll(Arrays.asList(ArrayUtils.toObject(fieldData)));
		}

		Byte[] byteObject = fieldsBytes.toArray(new Byte[fieldsBytes.size()]);

		// convert object byte to primitive byte
		byte[] dest = new byte[fieldsBytes.size()];
		// The array allocated just above is replaced here by the unboxed copy of the collected
		// bytes.
		dest = ArrayUtils.toPrimitive(byteObject);
		// All non-skipped fields are joined into one byte sequence, Base64 encoded, and then
		// turned into text with the environment's encoding.
		byte[] src = Base642.encodeBytes(dest);

		sb.append(new String(src, ClientManager.getInstance().getEnvironment().getEncoding()));

	}

	public final boolean isFieldFlagged(int index) {
		validateIndex(index);

		return (flags[index] & 4) == 4;

	}

	public final void setPending(boolean flag) {
		pending = flag;
	}

	@SneakyThrows
	protected boolean parseAttributes(ArrayList<String> attributes) {

		String name;
		String value;
		String flagString = null;

		// curr_rec is read before the loop because it decides whether applyEncodedValues covers
		// the full record or only the data part.
		boolean createDataElems = parseCurrRecFlag(attributes);

		String valStr = null;

		for (int i = 0; i < attributes.size(); i += 2) {
			name = (attributes.get(i)); // atribute's name
			value = (attributes.get(i + 1)); // atribute's value

			if (name.equals("mode")) {
				// Only the first character of the mode value is used as the operation code.
				type = RowOperation.fromCode(value.charAt(0));
			} else if (name.equals("id")) {
				this.setOffset(XmlParser.parseIntTrimmed(value));
			} else if (name.equals("db_view_rowidx")) {
				setSpanCount(XmlParser.parseIntTrimmed(value));
			} else if (name.equals("val")) {
				if (binaryEncoded) {
					valStr = Base642.decodeString(value);
				} else {
					valStr = XmlParser.unescape(value);
				}
			} else if (name.equals("curr_rec")) {
				// Ignore this string, it is an auxiliary one, used to mark
				// the "curr_rec" attribute, which we've alreay parsed
				// before going through all the attributes
			} else if (name.equals("add_after")) {
				addAfterId = XmlParser.parseIntTrimmed(value);
			} else if (name.equals("flags")) {
				flagString = value;
			} else if (name.equals("modi")) {
				// The mere presence of modi sets modified; its value is not read.
				this.modified = true;
			} else if (name.equals("dc_refs")) {
				parseFields(value);
			} else if (name.equals("db_pos")) {
				this.dbPos = value;
			} else {
				// Unknown attributes are logged and skipped, so parsing continues.
				Logger.getInstance().logErrorDetailed("in Record.initElements() unknown attribute: " + name);
			}
		}
		// val and flags are applied only after the loop, since both must be known; in binary mode,
		// ISO-8859-1 turns each decoded character back into one byte.
		if (binaryEncoded) {
			fillFromBytes(valStr.getBytes(Xml.Encoding.ISO_8859_1.toString()), flagString);
		} else {
			applyEncodedValues(valStr, flagString, createDataElems);
		}

		return createDataElems;
	}

	protected void fillFromBytes(byte[] array, String flags) {

	}

	public Record(int row, DataView owner, boolean loadValues) {

		// noValues is false, so virtual fields without a db value get their null bit cleared in
		// fillValues.
		this(row, owner, loadValues, false);
	}

	public void appendXmlRecord(StringBuilder sb, boolean refRec) {
		appendXmlRecordFull(sb, refRec, false/* forceFull */);

	}

	private void appendValues(StringBuilder sb, boolean refRec, boolean noValues) {

		int fldCount;
		int firstFieldIndex;
		int i;

		StringBuilder valSB = new StringBuilder();

		firstFieldIndex = firstIndex(refRec);
		fldCount = fieldCount(refRec);

		// The range matches the flags written afterwards: the full record for a reference record,
		// otherwise the data part.
		for (i = firstFieldIndex; i < firstFieldIndex + fldCount; i++) {

			if ((getFieldTable().getFieldAt(i)).getType() == FieldType.DOTNET) {
				flags[i] |= 0x20;
			}

			// Internal files with values in RecData but invisible in viewTask
			// are internal
			if (0x20 == (flags[i] & 0x20)) {
				continue;
			}

			// When noValues is set, each field's db value text is sent instead of the record's own
			// value.
			String cellVal = getCellText(i, noValues);
			valSB.append(cellVal);

		}

		// If no value was appended, append a space
		if (valSB.length() == 0)
			valSB.append(" ");

		sb.append(valSB);
	}

	/**
	 * Initializes a new instance of the Record class.
	 * 
	 * @param offset
	 *            The offset.
	 * @param owner
	 *            The data view.
	 * @param loadValues
	 *            Specifies whether to load values.
	 * @param noValues
	 *            Determines if the values are to be loaded to the Record
	 */
	protected Record(int offset, DataView owner, boolean loadValues, boolean noValues) {
		// The delegated constructor sizes the arrays and sets the initial flags before offset and
		// default values are applied.
		this(owner);

		setOffset(offset);

		// loadValues becomes fillValues' dbValue, and noValues is inverted into loadData.
		fillValues(loadValues/* dbValueValid */, !noValues /* loadData */);

	}

	protected int fieldCount(boolean fullRec) {
		// A full record spans every field; otherwise only getRecordSize fields starting at
		// firstIndex are used.
		return (fullRec) ? getFieldTable().getFieldCount() : getFieldTable().getRecordSize();
	}

	public final String getColumnName(int fieldIdx) {

		// An out-of-range index returns null instead of throwing, which getCellText and
		// getFieldBytes then report.
		if (fieldIdx >= 0 && fieldIdx < values.length) {
			return values[fieldIdx];
		} else {
			return null;
		}
	}

	protected final void setFlagBits(int index, byte flags) {
		validateIndex(index);
		this.flags[index] |= flags;

		// Only the exact value 16 is mirrored into extraFlags; a combined value such as 0x11 is
		// not.
		if (flags == 16) {
			extraFlags[index] |= flags;
		}
	}

	protected final void setNext(Record intNext) {
		next = intNext;
	}

	public final void setOperation(RowOperation newMode) {
		switch (newMode) {
		case NONE:
		case UPDATE:
		case INSERT:
		case DELETE:
			break;
		default:
			// Values outside the four known operations are logged and leave the type unchanged.
			Logger.getInstance().logErrorDetailed("in Record.setMode(): illegal mode: " + newMode);
			return;
		}

		// NONE can become any operation, and UPDATE can become DELETE; for example, INSERT
		// followed by UPDATE stays INSERT, and INSERT followed by DELETE also stays INSERT.
		if (type == RowOperation.NONE || (type == RowOperation.UPDATE && newMode == RowOperation.DELETE)) {
			// Mode is not set yet, or an updated record is being deleted
			type = newMode;
		}
		return;
	}

	public static String encodeFieldValue(String value, FieldType type, FieldType dataType, boolean zipFormatedBlobs) {
		String valueStr = app.data.view.Record.formatField(value, type, dataType, zipFormatedBlobs);
		return XmlParser.escape(valueStr);

	}

	private void applyEncodedValues(String encodedData, String flags, boolean loadData) {

		FieldType type;
		int firstFieldIndex;
		int idx;
		String fieldValue;
		byte status;
		// loadData is the curr_rec flag: the full record is read when it is set, otherwise only
		// the data part.
		int size = fieldCount(loadData);

		Field currentField;
		int offSet = 0;

		firstFieldIndex = firstIndex(loadData);
		// firstFieldIndex walks the fields while pos walks the flags string; for example, ".\/21"
		// gives field flags 0, 1 and 0x21 using positions 0, 1 and 2–3.
		for (int recNdx = 0, pos = 0; recNdx < size; recNdx++) {
			currentField = getFieldTable().getFieldAt(firstFieldIndex);
			type = currentField.getType();

			boolean cdataForBlobs = (ClientManager.getInstance().getEnvironment().getDebugLevel() > 1) || type == FieldType.ALPHA
					|| type == FieldType.UNICODE || FieldTypeChecks.isBoolean(type);

			// Each field's flag is one character when it is '.' (flags 0) or '/' (flags 1),
			// otherwise two hex digits; pos moves past the characters each flag takes.
			if ((byte) flags.charAt(pos) == '.') {
				this.flags[firstFieldIndex] = 0;
				pos += 1;
			} else if ((byte) flags.charAt(pos) == '/') {
				this.flags[firstFieldIndex] = 1;
				pos += 1;
			} else {
				this.flags[firstFieldIndex] = (byte) TextUtils.parseInt(flags.substring(pos, pos + 2), 16);
				pos += 2;
			}

			status = this.flags[firstFieldIndex];

			boolean modified = (0x20 == (byte) (status & 0x20)) ? true : false;

			// 0x20 only tells that the value is missing from encodedData, so it is removed before
			// storing; for example, 0x21 is stored as 0x01.
			this.flags[firstFieldIndex] = (byte) (this.flags[firstFieldIndex] & ~0x20);

			extraFlags[firstFieldIndex] = this.flags[firstFieldIndex];

			if (8 == (byte) (status & 8)) {
				pendingSave = true;

			}

			if (modified) // If the field was modified invisible,get value from
							// current rec
			{
				// A missing value takes the field's default when it is flagged null, and otherwise
				// the current record's value for that field.
				if (1 == (byte) (this.flags[firstFieldIndex] & 1))
					fieldValue = currentField.getDefaultValue();
				else
					fieldValue = (encoder.getRecord()).getColumnName(firstFieldIndex);
			} else {
				idx = offSet;
				Holder<Integer> tempRefParam = new Holder<Integer>(idx);
				// offSet stays 0, so each field is read from the front of the remaining data, and
				// the Holder returns how many characters were consumed so they can be cut off.
				fieldValue = app.data.view.Record.readField(encodedData, type, currentField.getSize(), cdataForBlobs, currentField.getDataType(), tempRefParam);
				idx = tempRefParam.value;

				encodedData = encodedData.substring(idx);

			}

			this.values[firstFieldIndex] = fieldValue;
			firstFieldIndex++;
		}
		try {

			// Any slot still null, for example from an absent current-record value, gets a
			// default, without touching the null bits.
			this.fillValues(false /* dbValueValid */, false /* loadData */);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	public final String encodeCellValue(int fldIdx, String value) {
		FieldType type = getFieldTable().getFieldType(fldIdx);
		// Only BLOB_VECTOR uses its element data type; every other type passes SKIP.
		FieldType dataType = FieldType.SKIP; // Not used for all other types of
												// data

		if (type == FieldType.BLOB_VECTOR) {
			dataType = getFieldTable().getFieldAt(fldIdx).getDataType();
		}

		// Blobs are sent zip-formatted unless the debug level is above 1.
		return encodeFieldValue(value, type, dataType, ClientManager.getInstance().getEnvironment().getDebugLevel() > 1 ? false : true);
	}

	protected int firstIndex(boolean fullRec) {
		return (fullRec) ? 0 : getFieldTable().getDataStart();
	}

	/**
	 * Appends the rec tag with the non-reference field values encoded as
	 * bytes.
	 */
	public void appendXmlRecordEncoded(StringBuilder sb) throws Exception {
		// Unlike appendXmlRecordFull, this always writes the tag, always uses the data part of the
		// record, and leaves the operation as it is.
		sb.append("\n            <rec");
		// The id is omitted only when offset is exactly Integer.MIN_VALUE.
		if (offset > Integer.MIN_VALUE) {
			sb.append(" id=\"" + offset + "\"");
		}
		sb.append(" mode=\"" + (char) type.getCode() + "\"");
		if (type == RowOperation.INSERT && next != null) {
			// add_after carries the row count of the record that follows this one.
			sb.append(" add_after=\"" + next.getRowCount() + "\"");
		}
		sb.append(" val=\"");
		appendEncodedBytes(sb);
		sb.append("\"");

		StringBuilder str = new StringBuilder();
		int firstFieldIndex = firstIndex(false);
		int fldCount = fieldCount(false);
		for (int i = firstFieldIndex; i < firstFieldIndex + fldCount; i++) {
			// Two hex digits per field: flags ORed with extraFlags' 0x10 bit; for example, flags
			// 0x01 with extra 0x10 gives "11".
			str.append(String.format("%02X", (byte) ((byte) (extraFlags[i] & 0x10) | flags[i])));
		}
		sb.append(" flags=\"" + str + "\"");

		if (linkKey != null) {
			sb.append(" db_pos=\"" + XmlParser.escape(linkKey) + "\" ");
		}
		sb.append("/>");
	}

	public void appendXmlRecordFull(StringBuilder sb, boolean refRec, boolean forceFull) {

		StringBuilder str = new StringBuilder();
		int i;
		int firstFieldIndex;
		int fldCount;

		if (!forceFull) {
			// Unless forced, a record with no operation is written only when it is the reference
			// record.
			if (!(type == RowOperation.INSERT || type == RowOperation.UPDATE || type == RowOperation.DELETE || refRec)) {
				return;
			}
		}

		sb.append("\n            <rec"); // open the tag
		if (offset > Integer.MIN_VALUE) // If the offset is defined, add it
		{
			sb.append(" id=\"" + offset + "\"");
		}
		// The mode is written before resetOperation runs, so the tag carries the old operation
		// while the record goes back to NONE.
		sb.append(" mode=\"" + (char) type.getCode() + "\"");
		if (type == RowOperation.INSERT) {
			if (next != null) // record was added with add-after with a reference
								// record
			{
				sb.append(" add_after=\"" + next.getRowCount() + "\"");
			}
		}

		// Reset mode unless forced or this is the reference record
		if (!forceFull) {
			if (!refRec) {
				resetOperation();
			}
		}

		sb.append(" val=\"");

		if (!forceFull) {
			if (refRec) {
				// Runs before appendValues, so fields that match the original record or are null
				// get 0x20 and are left out of val.
				markChangedFields();
			}
		}

		boolean noValues = false;
		if (!isHiddenFlag()) {
			BaseTask task = (BaseTask) encoder.getTask();
			// Return mode 'R' or 'C', on a non-hidden record that is the view's current row and
			// not the reference record, sends field db values instead of record values.
			if (!refRec && ((task.getReturnMode() == 'R' || task.getReturnMode() == 'C') && encoder.getRecord() != null && (encoder.getRecord()).getRowCount() == offset)) {
				noValues = true;
			}
		}

		appendValues(/* out */sb, refRec, noValues);

		sb.append("\"");

		firstFieldIndex = firstIndex(refRec);
		fldCount = fieldCount(refRec);

		// These flags are read after appendValues, so DOTNET fields show the 0x20 mark it just
		// set.
		for (i = firstFieldIndex; i < firstFieldIndex + fldCount; i++) {
			str.append(String.format("%02X", (byte) ((byte) (extraFlags[i] & 0x10) | flags[i])));
			if (refRec) {
				// Clearing 0x20 after writing means the reference record's omission marks only
				// last for this one tag.
				flags[i] &= ~0x20; // clear
									// extra
									// flags
			}
		}
		sb.append(" flags=\"" + str + "\"");

		if (refRec) {
			sb.append(" curr_rec=\"1\""); // mark that the current record
			if (isModified()) {
				sb.append(" modi=\"1\"");
			}

			// Tree attributes are added only to the reference record, and only when the view has a
			// record tree.
			RecordTree recordTree = ((RecordTree) encoder.getTree());

			if (recordTree != null) {
				int currentRec = encoder.getCurrRecId();
				String treePath = recordTree.getRecordIds(currentRec);
				String treeValues = recordTree.getFieldValues(currentRec);
				String treeIsNulls = recordTree.getFlags(currentRec);

				if (treePath != null) {
					sb.append(" treePath=\"" + treePath + "\"");
				}

				if (treeValues != null) {

					sb.append(" treeValues=\"" + treeValues + "\"");
				}

				if (treeValues != null) {

					sb.append(" treeIsNulls=\"" + treeIsNulls + "\"");
				}

			}
		}

		if (linkKey != null) {
			sb.append(" db_pos=\"" + XmlParser.escape(linkKey) + "\" ");
		}
		sb.append("/>"); // close the tag

	}

	@Override
	public void setCellText(int idx, boolean dbValue, String val) {

		FieldDefinition currentField = (FieldDefinition) getFieldTable().getFieldAt(idx);
		// The field is told it is dirty before the new value replaces the old one in values.
		currentField.setDirtyFlag(dbValue, this);

		String formatedValue = formatFieldValue(val, dbValue, currentField);
		values[idx] = formatedValue;

		currentField.resetFlags();
		// Bit 0x02 is cleared once the value is stored.
		clearFlagBits(currentField.getIndex(), (byte) 2);

		currentField.markDirty(true, false);

	}

	public final void setFieldValue(int index, String newValue, boolean cached) {

		// A field that takes no database value stores the value it is given, so the
		// same string as the one held leaves nothing to do
		FieldDefinition currentField = (FieldDefinition) getFieldTable().getFieldAt(index);
		if (!currentField.hasDbValue() && (newValue == getColumnName(index))) {
			return;
		}

		// For a field with a db value, formatFieldValue ignores newValue and takes the field
		// definition's string value.
		String formatValue = formatFieldValue(newValue, currentField.hasDbValue(), currentField);

		if (index < 0 || index >= getFieldTable().getFieldCount()) {
			Logger.getInstance().logErrorDetailed("in Record.setFieldValue() illegal field index: " + index);
			return;
		}

		values[index] = formatValue;

		// An uncached store only changes the value; the modified, changed and operation state are
		// left as they are.
		if (!cached) {
			return;
		}

		if (currentField.isPartOfDataview()) {
			modified = true;
		}

		(encoder).setChanged(true);
		// setOperation's rules apply, so a record already marked INSERT or DELETE keeps that
		// operation.
		setOperation(RowOperation.UPDATE);
	}

	protected String formatFieldValue(String value, boolean dbValue, FieldDefinition currentField) {
		String processedValue = value;
		// A null value, or a db-valued one, is replaced by the field's string value, or by its raw
		// value when that is null.
		if (value == null || dbValue) {
			processedValue = currentField.getStringValue();

			if (processedValue == null) {
				processedValue = currentField.getRawValue();
			}
		}

		// Cut the value to the field size
		int fieldSize = currentField.getSize();
		// In a multibyte environment, non-UNICODE fields are cut by display width instead of by
		// character count.
		if (TextWidth.isMultibyte() && currentField.getType() != FieldType.UNICODE) {
			// Compare the display width of the value with the field size
			if (processedValue != null && TextWidth.displayWidth(processedValue) > fieldSize) {
				processedValue = TextWidth.leftByWidth(processedValue, fieldSize);
			}

		} else {
			// Non-multibyte env or unicode fields: compare the string length
			if (processedValue != null && processedValue.length() > fieldSize) {
				// For example, with field size 5, "abcdefg" becomes "abcde"; null passes through
				// unchanged.
				processedValue = processedValue.substring(0, fieldSize);
			}

		}

		return processedValue;

	}

	protected final void copyFrom(Record frec, boolean virtuals, int rows) {
		copyFrom(frec, virtuals);
		// The copied offset is then replaced, and setOffset updates viewRowIndex along with it.
		this.setOffset(rows);
	}

	protected final void copyFrom(Record frec, boolean virtuals) {

		offset = frec.offset;

		viewRowIndex = frec.viewRowIndex;

		// The check uses this record's own task, since encoder is only replaced further down.
		if (!(encoder.getTask()).isLocked('P')) {
			// Goes through setOperation, so an operation this record already has may keep the
			// source's operation from applying.
			setOperation(frec.type);
		}

		addAfterId = frec.addAfterId;

		if (virtuals) {
			int size = getFieldTable().getFieldCount();
			for (int i = 0; i < size; i++) {

				// Virtual fields keep this record's own value and flags, and the rest are copied
				// into this record's arrays.
				if (((FieldDefinition) frec.getFieldTable().getFieldAt(i)).isVirtual()) {
					continue;
				}

				values[i] = frec.values[i];
				flags[i] = frec.flags[i];
				extraFlags[i] = frec.extraFlags[i];

			}

		} else {
			// Without virtuals, the arrays are shared with the source record, so later edits show
			// up in both.
			this.values = frec.values;
			this.flags = frec.flags;
			this.extraFlags = frec.extraFlags;

		}

		modified = frec.modified;

		encoder = frec.encoder;

		skipped = frec.skipped;
		pendingSave = frec.pendingSave;

		// The reference list is cloned, and controls are refreshed through the newly assigned
		// encoder.
		this.setFieldSet(frec.fieldSet);

		// Links that point at this record are not copied, so it never becomes its own neighbour.
		if (frec.prev != this) {
			prev = frec.prev;
		}

		if (frec.next != this) {
			next = frec.next;
		}

	}

	public final boolean isCellNull(int index) {
		try {
			// A failed check is printed here, not passed on to the caller.
			validateIndex(index);
		} catch (Exception e) {

			e.printStackTrace();
		}

		return (flags[index] & 1) == 1;

	}

	public final void clearFlagBits(int index, byte flags) {
		validateIndex(index);

		this.flags[index] = (byte) (this.flags[index] & (byte) ~flags);

	}

	public void clearFlagBitsAll(byte flags) {

		for (int i = 0; i < this.flags.length; i++) {
			// Virtual fields keep their bits; only non-virtual fields are cleared.
			if (!((FieldDefinition) getFieldTable().getFieldAt(i)).isVirtual()) {
				clearFlagBits(i, flags);
			}
		}

	}

	/**
	 * Sets the operation mode; NONE is resolved from the task mode.
	 * 
	 * @param operation
	 */
	public final void applyOperation(RowOperation operation) {

		Record formRecord = null;
		boolean isCurrentRecord = false;
		BaseTask task = encoder.getTask();

		// NONE is resolved into a concrete operation before setOperation applies it.
		if (operation == RowOperation.NONE) {
			formRecord = encoder.getRecord();

			isCurrentRecord = formRecord != null && formRecord.getRowCount() == offset;

			if ((encoder.getTask().getMode() == 'C')) {
				// In task mode 'C', the current row becomes UPDATE only with no filter, accept
				// required and no rollback recovery; any other case is INSERT.
				if ((isCurrentRecord && !task.isFilterActive() && task.isAcceptRequired() && !encoder.isRollbackRecovery())) {
					operation = RowOperation.UPDATE;
				} else {
					operation = RowOperation.INSERT;
				}

			} else {
				operation = RowOperation.UPDATE;
			}

		}

		setOperation(operation);
		// Insertions mark the record nullable as well.
		if (operation == RowOperation.INSERT) {
			markNullable();
		}

	}

	public final boolean equalsRecord(Record rec, boolean fullRecord, boolean intersect) {

		boolean equal = true;
		int size = fieldCount(fullRecord);
		int startFieldIndex = firstIndex(fullRecord);

		if (this == rec) {
			return true;
		}

		try {
			// Records whose field ranges differ in size or start are never equal.
			if (rec.fieldCount(fullRecord) != size) {
				return false;
			}
			if (rec.firstIndex(fullRecord) != startFieldIndex) {
				return false;
			}

			for (int i = startFieldIndex; i < startFieldIndex + size; i++) {
				FieldDefinition identicalField = (FieldDefinition) getFieldTable().getFieldAt(i);

				// With intersect set, fields that are not part of the data view are ignored.
				if (intersect && !identicalField.isPartOfDataview()) {
					continue;
				}

				equal = isFieldEqual(rec, i);

				if (!equal) {
					return false;
				}

			}

		} catch (Exception e) {

			// Any exception during the comparison makes the records unequal.
			equal = false;
		}

		return equal;

	}

	public final boolean isFieldEqual(Record rec, int i) {

		FieldType type1 = getFieldTable().getFieldAt(i).getType();
		String str1 = getColumnName(i);
		boolean null1 = isCellNull(i);
		String str3 = rec.getColumnName(i);
		boolean null3 = rec.isCellNull(i);

		// Both sides are compared with this record's field type, and their null bits take part in
		// the equality.
		return ExpressionEvaluator.isEqualValues(str1, null1, type1, str3, null3, type1);

	}

	protected final void setPrev(Record intPrev) {
		prev = intPrev;

	}

	protected final void setFieldSet(ReferenceList list) {

		// The old list is executed before it is replaced; list must not be null, since it is
		// cloned.
		releaseReferences();
		fieldSet = list.clone();
		refreshFieldItems();

	}

	public void moveRow(int recIdx, int rowIdx) {

		// Adds a span for recIdx holding the view's values for rowIdx, and creates the list first
		// if it is missing.
		DcValues dcValues = encoder.getValues(rowIdx);

		Span span = new Span(recIdx, dcValues);

		if (fieldSet == null) {
			fieldSet = new ReferenceList();
		}

		fieldSet.addReference(span);

	}

	// the record's state while the client computes it and while it is the view's current one
	private boolean keep, computing, inRecompute, current;

	public final Record replicate() {
		return copy();
	}

	public final void setMode(RowOperation mode) {
		setOperation(mode);
	}

	public final void setNewRec() {
		// Unlike markNew, this skips applyOperation, so the record is not marked nullable.
		setOperation(RowOperation.INSERT);
	}

	public final void markNew() {
		applyOperation(RowOperation.INSERT);
	}

	public final void markRemoved() {
		setOperation(RowOperation.DELETE);
	}

	/** Puts the record into its view's deleted records, or takes it out of them. */
	public final void setDeletedFlag(boolean deleted) {
		// encoder must be a DataView for this cast to succeed.
		RecordsTable deletedRecs = ((DataView) encoder).getDeletedRecs();
		if (deleted)
			deletedRecs.addRecord(this);
		else
			deletedRecs.removeRecord(this);
	}

	/** The record is the only one its view holds. */
	public final boolean isSingleRecord() {
		return encoder != null && encoder.getSize() == 1;
	}

	public final boolean isNullValue(int index) {
		return isCellNull(index);
	}

	public final boolean isFieldNull(int index) {
		return isCellNull(index);
	}

	public final String getValue(int index) {
		return getColumnName(index);
	}

	public final String getFieldValue(int index) {
		return getColumnName(index);
	}

	public final void setFlag(int index, byte flag) {
		setFlagBits(index, flag);
	}

	public final void clearFlag(int index, byte flag) {
		clearFlagBits(index, flag);
	}

	public final boolean isSameValue(Record rec, int index) {
		return isFieldEqual(rec, index);
	}

	public final boolean isSameRecData(Record rec, boolean fullRecord, boolean intersect) {
		return equalsRecord(rec, fullRecord, intersect);
	}

	public final void setSameAs(Record rec, boolean virtuals) {
		copyFrom(rec, virtuals);
	}

	public final void buildXml(StringBuilder sb, boolean refRec, boolean forceFull) {
		appendXmlRecordFull(sb, refRec, forceFull);
	}

	public final void appendXml(StringBuilder sb, boolean refRec) {
		appendXmlRecord(sb, refRec);
	}

	/** Changed on the client: modified values or an operation still to send. */
	public final boolean isChanged() {
		return modified || type != RowOperation.NONE;
	}

	public final boolean isUnsaved() {
		return isPendingSave();
	}

	public final boolean isUpdated() {
		return type == RowOperation.UPDATE;
	}

	public final void clearFlags() {
		clearExtraFlags();
	}

	public final void clearHistory() {
		// Only state is reset here; values and flags are not restored.
		clearModified();
		clearPendingSave();
	}

	public final void resetToOriginal() {
		clearHistory();
		resetOperation();
	}

	public final int getPosition() {
		return getViewRowIndex();
	}

	public final boolean isKeep() {
		return keep;
	}

	public final void setKeep(boolean value) {
		keep = value;
	}

	public final boolean isComputing() {
		return computing;
	}

	public final void setComputing(boolean value) {
		computing = value;
	}

	public final boolean needsRecompute() {
		return inRecompute;
	}

	public final void setInRecompute(boolean value) {
		inRecompute = value;
	}

	public final void markCurrent() {
		current = true;
	}

	public final void clearCurrent() {
		current = false;
	}

	public final boolean isCurrentRow() {
		return current;
	}

	public final boolean isRecovering() {
		return encoder != null && encoder.getTask().isRecoveryActive();
	}

	/**
	 * A record made on the client and not yet known to the server, which is not being inserted (as an empty
	 * view's record): the user's values go into a record being inserted (Create Line).
	 */
	public final boolean isTransient() {
		return isNewRec() && getDbPos() == null && getMode() != RowOperation.INSERT;
	}

	public final boolean hasAccess(int index) {
		return isCellVisible(index);
	}

	public final boolean isFieldPresent(int index) {
		// The range is checked before reading, so an out-of-range index returns false, not a null
		// lookup.
		return index >= 0 && index < fieldCount(true) && getColumnName(index) != null;
	}

	public final void refreshRecord() {
		refreshFieldItems();
	}

	public final void setForceFlag(boolean value) {
		// false does nothing; it never clears modified.
		if (value)
			markModified();
	}

	// set while a recompute updates the record's fields
	private boolean batchMode, grouping, suppressed, recomputed;

	public final void setBatchMode(boolean value) {
		batchMode = value;
	}

	/** Ends a recompute batch: the fields updated by groups are no longer grouped. */
	public final void endBatch() {
		grouping = false;
	}

	public final void setGrouping(boolean value) {
		grouping = value;
	}

	public final boolean isSuppressed() {
		return suppressed;
	}

	public final void setSuppressed(boolean value) {
		suppressed = value;
	}

	public final void setRecomputed(boolean value) {
		recomputed = value;
	}

	public final void setFieldValue(String fieldName, String newValue, boolean cached) {
		setFieldValue(getFieldTable().getFieldByName(fieldName).getIndex(), newValue, cached);
	}

	/** Stores the value with its null state, which flag 1 of the field holds. */
	public final void setFieldValue(int index, boolean isNull, String newValue) {
		// The value is stored uncached, so modified and the operation stay as they are, and then
		// the null bit is set or cleared.
		setFieldValue(index, newValue, false);
		if (isNull)
			setFlagBits(index, (byte) 1);
		else
			clearFlagBits(index, (byte) 1);
	}

	/** Drops the values held; fillValues gives the fields their defaults again. */
	public final void clearValues() {
		// Flags are untouched, so null bits keep their state until fillValues or a setter runs.
		Arrays.fill(values, null);
	}

	/** Sets the flag bits on every field of the record. */
	public final void setDirtyFlag(byte flag) {
		// Passing 16 also sets 0x10 in every field's extra flags, because setFlagBits mirrors that
		// value.
		for (int i = 0; i < flags.length; i++)
			setFlagBits(i, flag);
	}

	public final void setFieldFlag(String fieldName, byte flag) {
		setFlagBits(getFieldTable().getFieldByName(fieldName).getIndex(), flag);
	}

	public final void resetFieldState(String fieldName) {
		// Only the field's extra flags are zeroed; its main flags stay as they are.
		resetExtraFlag(getFieldTable().getFieldByName(fieldName).getIndex());
	}
}
