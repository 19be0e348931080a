/*
 * Holds one field of a data view: its definition, read from name/value properties, and its value.
 * The value is cached in label and active (the null flag) and kept in step with the view's current
 * record. Reads such as getValueText and isValueNull reload that cache from the record while
 * needsRefresh is set, and markDirty sets it again; while the task is active they read the record
 * directly. Writes pass through setValueSimple into setValueInternal, which fits the value to the
 * field's type and size, stores it with record flags, runs the client recompute link and, for
 * sealed fields, queues events that the outermost nested assignment sends to the event pump.
 */
package app.field;

import app.client.ClientManager;
import app.client.GuiController;
import app.common.CommonUtils;
import app.common.FieldType;
import app.common.MessageCatalog;
import app.common.TextUtils;
import app.common.TextWidth;
import app.device.xml.XmlParser;
import app.ui.expression.ExpressionEvaluator.ExpressionValue;
import app.data.view.BlobType;
import app.data.view.BlobVector;
import app.data.view.DecimalNumber;
import app.data.view.TaskField;
import app.event.Event;
import app.event.RTEvent;
import app.expression.ExpFlag;
import app.expression.Expression;
import app.expression.ExpressionEvaluator;
import app.data.query.FormControl;
import app.data.query.TableForm;
import app.links.ArgumentList;
import app.links.Boundary;
import app.links.Recompute;
import app.gui.subform.Task;

import com.prirara.java.elemnts.Holder;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.ValueFormatter;
import com.torrazo.unipaas.management.gui.Picture;

import java.util.ArrayList;

public class FieldDefinition extends TaskField {
	public final static String FLD_HEADER_TAG_STR = "fldh";

	/**
	 * Recompute link of this field; attachListener creates it in CLIENT mode on first use, and
	 * setDataLink replaces or clears it. When present, setValueInternal runs it after a GUI or
	 * changed assignment.
	 */
	private Recompute clientLink;

	public int cachedFldId;

	// set when a control is attached to a virtual field without an initializer
	private boolean pendingSave;

	/**
	 * Set only by seal(); on a GUI or ignoreNulls assignment it makes setValueInternal build an
	 * argument list and queue an internal event for this field.
	 */
	private boolean sealed;
	private boolean tracked;
	/**
	 * True only while convertValue evaluates the initializer; a finally block resets it even when
	 * evaluation throws.
	 */
	private boolean converting;
	private Expression initializer;
	private boolean linkField;

	private boolean virtualField;
	private boolean linkCreate;
	public Boundary locateRange;
	Boundary rangeBounds;
	private boolean parameter;

	private String picture;

	private boolean cachedFlag;// null flag of the cached value
	private String cachedValue;// cached value of the field
	private String tableName;// name of the table the field belongs to
	private boolean virtualAsReal;
	private boolean locked;

	/**
	 * Set by setFlagsOnRecord for virtual fields and cleared only by clearPending.
	 */
	private boolean flaggedPending;
	/**
	 * True means label and active must be reloaded from the record before use; it starts true so
	 * the first read loads, loadValueFromRecord and setValueInternal clear it, and markDirty sets
	 * it again.
	 */
	private boolean needsRefresh = true;
	// while set, a new value drops the parsed blob vector; setBlobElement clears it around its own setValue
	private boolean refreshPending = true;
	/**
	 * Both stay -1 until the link and index_in_table properties are applied;
	 * FieldTable.fieldsByOwner matches on linkIndex.
	 */
	private int linkIndex = -1;
	private int tableIndex = -1;
	private ExpFlag linkExpression;
	/**
	 * Shared by all instances and created by the first constructor call; setValueInternal uses
	 * their hex forms as the first argument of a sealed field's event.
	 */
	private static DecimalNumber zeroNumber = null;
	private static DecimalNumber oneNumber = null;
	/**
	 * Form of the field's task, fetched lazily by setUseDbValue or setValueInternal; it may stay
	 * null, so each use checks it.
	 */
	private TableForm recordCursor;

	protected FieldDefinition(DataView w, int ind) {
		super(ind);

		if (zeroNumber == null) {
			zeroNumber = new DecimalNumber();
			oneNumber = new DecimalNumber();
			zeroNumber.setInt(0);
			oneNumber.setInt(1);
		}
		view = w;
		linkExpression = new ExpFlag(false);
		// defaultDate comes from converting a fixed numeric string through a numeric picture of
		// size 6 with the task's component index.
		defaultDate = ValueFormatter.getInstance().toInternal("693961",
				null,
				new Picture("6", FieldType.NUMERIC, getViewMode().getCompIdx()), getViewMode().getCompIdx(),
				BlobType.ansiCode);

	}

	private boolean isSealed() {
		return sealed;
	}

	public int getCachedFldId() {
		return cachedFldId;
	}

	public boolean isVirtual() {
		return virtualField;
	}

	public boolean isCachedFlag() {
		return cachedFlag;
	}

	public boolean isVirtualAsReal() {
		return virtualAsReal;
	}

	// returns the control whose subform task is the task of this field
	public FormControl getSubformControl() {
		// Scans the attached controls in order and returns the first whose subform target is this
		// field's task; null when there are no controls or none matches.
		if (controls != null) {
			for (int i = 0; i < controls.size(); i++) {
				FormControl fc = (FormControl) controls.getAt(i);

				if (fc.getSubformTarget() == getViewMode()) {
					return fc;
				}
			}
		}
		return null;
	}

	public int getLinkIndex() {
		return linkIndex;
	}

	public String getCurrentValue() {
		// For a null value, a field with a subform control reports the original record's value and
		// any other field its raw value; a non-null value comes from getValueText.
		if (isValueNull()) {
			if (getSubformControl() != null) {
				return getOriginalValue();
			} else {
				return getRawValue();
			}
		} else {
			return getValueText(false);
		}
	}

	/** The type of the cells of a vector field. */
	public FieldType getCellsType() {
		return getVecCellsAttr();
	}

	public boolean isPendingSave() {
		return pendingSave;
	}

	public boolean isTracked() {
		return tracked;
	}

	public int getTableIndex() {
		return tableIndex;
	}

	public boolean isLocked() {
		return locked;
	}

	public boolean isFlaggedPending() {
		return flaggedPending;
	}

	// value of the field in the current (or saved) record
	public String getCurrRecValue() {
		// A null in the record is reported as the raw value rather than the stored text.
		Record rec = ((DataView) view).getCurrRecOrSaved();
		if (rec.isNullValue(index)) {
			return getRawValue();
		}
		return rec.getValue(index);
	}

	public String getPicture() {
		return picture;
	}

	public boolean isCachedFlagSet() {
		return cachedFlag;
	}

	public String getCachedValue() {
		return cachedValue;
	}

	public Boundary getRangeLocator() {
		return rangeBounds;
	}

	public boolean shouldRecalculate() {
		return isLinkField() || (isVirtual() && ((DataView) view).hasMainTable());
	}

	@Override
	public void loadProperties(ArrayList<String> vals) {
		super.loadProperties(vals);
		if (getTypeField() == FieldType.DOTNET) {
		}
	}

	public String getTableNameSafe() {
		return tableName == null ? "" : tableName;
	}

	public void removeListener(Task subformCtrlTask) {
		if (clientLink != null)
			clientLink.removeTask(subformCtrlTask);
	}

	public boolean hasInitializer() {
		return initializer != null;
	}

	public void setUseDbValue(boolean isDisplay) {
		String newVal = getValueText(false);
		// active holds the field's null flag, as loadValueFromRecord and setDirtyFlag show.
		boolean newFlag = active;
		Record rec = (Record) view.getRecord();
		Task taskView = (Task) getViewMode();
		// useRec means a link-create field on the current row of a task of type 'C', outside a
		// display assignment; it is cleared again while the form refreshes or the event pump is
		// processing.
		boolean useRec = linkCreate && rec.isCurrentRow() && !isDisplay && taskView.getType() == 'C';
		boolean isEventOnThread = false;

		if (recordCursor == null)
			recordCursor = (TableForm) taskView.getForm();

		if (recordCursor != null && recordCursor.isRefreshing() || ClientManager.getInstance().getEventPump().isProcessing())
			useRec = false;

		// isEventOnThread is true only while the pump's current event has internal id 33, which
		// lets a task of type 'C' recompute below.
		Event event = ClientManager.getInstance().getEventPump().getCurrentEvent();
		if (event != null && event.getInternalId() == 33) {
			isEventOnThread = true;
		}

		// For fields not handled as real, newVal is replaced only when all four groups hold: the
		// form is not refreshing; the field is virtual, or a type 'C' event, a display, useRec or
		// a recovering record not yet updated applies; the container is writable or the field is
		// not DB-modifiable; and the field is virtual, the task is type 'C', the view computes by
		// client, the row is not current, useRec holds or the record is modified.
		if (!virtualAsReal) {
			if ((recordCursor == null || !recordCursor.isRefreshing())
					&& (virtualField || (taskView.getType() == 'C' && isEventOnThread) || isDisplay || useRec
							|| (rec.isRecovering() && !rec.isUpdated()))
					&& (!taskView.getContainer().isReadOnly() || (taskView.getContainer().isReadOnly() && !isDbModifiable()))
					&& (virtualField || taskView.getType() == 'C' || ((DataView) view).isComputeByClient() || !rec.isCurrentRow()
							|| useRec || rec.isModified())) {
				if (initializer != null) {
					// compute the value from the initializer expression
					Holder<String> value = new Holder<String>(newVal);
					Holder<Boolean> flag = new Holder<Boolean>(newFlag);
					convertValue(value, flag);
					newVal = value.value;
					newFlag = flag.value;
				} else if (useRec) {
					newVal = getStringValue();
				}
			}
		}
		// The cache takes the new value only while a reload is pending, so valueDiffers later
		// compares against it.
		if (needsRefresh) {
			cachedValue = newVal;
			cachedFlag = newFlag;
		}

		// assignFromLinkField is set only for a display assignment of a non-virtual field, which
		// marks its record entry with flag 16.
		setValueInternal(newVal, newFlag, isDisplay, false, isDisplay && !virtualField, false, false);
	}

	public boolean isConverting() {
		return converting;
	}

	protected String defaultValue(boolean forServer) {
		// A virtual field without initializer has no source but its in-memory label, so that is
		// returned for both client and server.
		if (virtualField && initializer == null)
			return label;
		else
			return (!forServer) ? getStringValue() : null;
	}

	public boolean isLinkField() {
		return linkField;
	}

	protected String computeValue(boolean isDisplay) {
		String retVal;
		// Nullable fields return the DB value, seeded from the raw value on first use, except for
		// display when the task's null mode is 'N', which gives null; non-nullable fields return
		// the raw value.
		if (isNullAllowed()) {
			if (!isDisplay || getViewMode().getNullMode() != 'N') {
				if (getDbValue() == null) {
					setDbValue(getRawValue());
				}
				retVal = getDbValue();
			} else
				retVal = null;

		} else
			retVal = getRawValue();

		return retVal;
	}

	public boolean isReadable() {
		Record rec = (Record) view.getRecord();
		// Any exception from the access check counts as no access.
		try {
			return rec.hasAccess(index);
		} catch (Exception e) {
			return false;
		}
	}

	public boolean isAccessible(boolean stored) {
		// stored=true asks whether the field is a parameter, stored=false whether it is virtual.
		if (stored) {
			if (!isParameter())
				return false;
		} else {
			if (!isVirtual())
				return false;
		}

		return true;
	}

	public boolean existsInRecord() {
		Record rec = ((DataView) view).getRecord();
		// Falls back to the original record; with neither record the field counts as absent.
		if (rec == null)
			rec = ((DataView) view).getOriginalRec();

		if (rec == null)
			return false;

		return rec.isFieldPresent(index);
	}

	public void setLocked(boolean B) {
		locked = B;
	}

	public boolean isValueNull() {
		// An active task reads the record's null flag directly, bypassing the cache; otherwise a
		// stale cache is reloaded and its null flag returned.
		if (((Task) getViewMode()).isActive()) {
			return hasRecordValue();
		}
		if (needsRefresh) {
			loadValueFromRecord();
		}
		return active;
	}

	public boolean hasRecordValue() {
		DataView dw = (DataView) view;
		Record record = dw.getCurrRecOrSaved();

		return record.isNullValue(index);
	}

	public boolean isParameter() {
		return parameter;
	}

	protected boolean hasClient() {
		return (clientLink != null && clientLink.isServerMode());
	}

	public void seal() {
		sealed = true;
	}

	public void markTracked() {
		tracked = true;
	}

	public void setFlagsOnRecord() {

		try {
			Record recTmp = (Record) view.getRecord();
			// Sets flags 4 and 64 on this field's entry; any exception is ignored and leaves the
			// remaining steps undone.
			recTmp.setFlag(index, (byte) 4);
			recTmp.setFlag(index, (byte) 64);
			if (isVirtual())
				flaggedPending = true;
		} catch (Exception e) {
		}

		return;
	}

	@Override
	public String getName() {
		// Example: field X gives Parameter.X for a parameter, Virtual.X for a virtual field, and
		// T.X in table T or .X with no table name; the parameter check comes first because
		// parameters are virtual too.
		if (parameter)
			return "Parameter." + getFieldName();
		else if (virtualField)
			return "Virtual." + getFieldName();
		else
			return getTableNameSafe() + "." + getFieldName();
	}

	public void resetFlags() {

		try {
			Record recTmp = (Record) view.getRecord();

			recTmp.setFlag(index, (byte) 8);
			recTmp.refreshRecord();
		} catch (Exception e) {
		}
		return;
	}

	public void loadValueFromRecord() {
		Record recTmp = (Record) view.getRecord();
		if (recTmp != null) {

			// Fields not of type DOTNET copy the stored value and null flag into label and active;
			// DOTNET fields keep label and only inspect the blob's reference id.
			if (getTypeField() != FieldType.DOTNET) {
				label = recTmp.getValue(index);
				active = recTmp.isNullValue(index);
			} else {
				boolean mustChangeHit = false;
				String refIdAndObj = recTmp.getValue(index);
				int refIdFromServer;
				// A valid blob whose first int is non-zero and differs from the one in the current
				// label is taken as a different object.
				if (BlobType.isValidBlob(refIdAndObj) && (refIdFromServer = BlobType.getFirstInt(refIdAndObj)) != 0
						&& refIdFromServer != BlobType.getFirstInt(label)) { // new object
					setRecordFlag(refIdFromServer, true);
					mustChangeHit = true;
				}

				if (!mustChangeHit && !com.prirara.java.elemnts.TextUtils.isNullOrEmpty(BlobType.getText(refIdAndObj))) {
					checkNull(null, true);
				}

			}

		}
		// On a pending reload, a field awaiting save marks the record dirty when the loaded value
		// differs from the cached one; then the cache is refreshed and the reload marked done.
		if (needsRefresh) {
			if (recTmp != null && pendingSave && valueDiffers(label, active) && recordCursor != null)
				recTmp.setDirty(true);

			cachedValue = label;
			cachedFlag = active;
			needsRefresh = false;
		}
		// The parsed blob vector is dropped after every load, so getBlobElement reparses label.
		options = null;
	}

	public void applyCurrentValue() {
		setValue(getCurrentValue(), isValueNull(), false, false, false);
	}

	@Override
	public void addControl(ControlBase control) {

		super.addControl(control);
		// a control was attached to a virtual field with no initializer
		if (virtualField && control.isFlagged()) {
			if (initializer == null)
				pendingSave = true;

		}
	}

	@Override
	protected boolean applyProperty(String nm, String val, String nln, Integer im) {
		try {
			boolean bRet = true;
			if (!super.applyProperty(nm, val, nln, im)) {
				// params holds the comma-separated parts of the value; only cachedFldId, locate
				// and range use them.
				String[] params = TextUtils.splitBy(val, ",");
				bRet = true;
				if (nm.equals("virtual")) {
					// param checks virtualField, so virtual must be applied before param, or a
					// parameter field throws.
					virtualField = XmlParser.parseIntTrimmed(val) != 0;
				} else if (nm.equals("param")) {
					parameter = XmlParser.parseIntTrimmed(val) != 0;
					if (!virtualField && parameter)
						// illegal non virtual field that is defined as parameter
						throw new Exception("in " + "Field.initElements(): " + "non virtual field is defined as a parameter");
				} else if (nm.equals("vir_as_real"))
					virtualAsReal = XmlParser.toBoolean(val);
				else if (nm.equals("link_create"))
					linkCreate = XmlParser.toBoolean(val);
				else if (nm.equals("link_exp"))
					linkExpression.setFromTag((Task) getViewMode(), val);
				else if (nm.equals("table_name")) {
					tableName = XmlParser.unescape(val);
				} else if (nm.equals("index_in_table")) {
					tableIndex = XmlParser.parseIntTrimmed(val);
				} else if (nm.equals("init")) {
					// init holds an expression id that the task resolves to the initializer.
					int initId = XmlParser.parseIntTrimmed(val);
					initializer = ((Task) getViewMode()).getExpression(initId);
				} else if (nm.equals("name"))
					bRet = true;
				else if (nm.equals("picture")) {
					picture = XmlParser.unescape(val);
				} else if (nm.equals("cachedFldId")) {
					// Only the second comma-separated part is used: for "a,7" the id becomes 7.
					cachedFldId = Integer.parseInt(params[1]);
				}

				else if (nm.equals("locate")) {
					// Both bounds pass the second part first and the first part second ("5,7"
					// passes 7 then 5), plus the type, size and cachedFldId, so cachedFldId must
					// be applied earlier for its value to be used.
					locateRange = new Boundary((Task) getViewMode(), Integer.parseInt(params[1]), Integer.parseInt(params[0]), getType(), getSize(),
							getCachedFldId());
				} else if (nm.equals("range")) {
					rangeBounds = new Boundary((Task) getViewMode(), Integer.parseInt(params[1]), Integer.parseInt(params[0]), getType(), getSize(),
							getCachedFldId());
				} else if (nm.equals("link")) {
					linkIndex = Integer.parseInt(val);
				} else if (nm.equals("isLinkFld")) {
					linkField = XmlParser.toBoolean(val);

				} else
					bRet = false;
			}

			// True for properties handled here or by the superclass (name is accepted without
			// effect), false for unknown ones.
			return bRet;
		} catch (Throwable t) {
			// Any failure, including the parameter check's Exception, is rethrown unchecked
			// through sneakyThrow.
			throw sneakyThrow(t);
		}
	}

	public String getBlobElement(int idx) {
		if (getTypeField() == FieldType.BLOB_VECTOR) {
			// The vector is parsed from label once and reused until a load or a value change drops
			// it; other field types return null.
			if (options == null) {
				options = new BlobVector(label);
			}
			return options.getValue(idx);
		}
		return null;
	}

	public void fetchValue(Holder<String> value, Holder<Boolean> flag) {

		// Without an initializer the flag holder is left unchanged.
		if (initializer != null)
			convertValue(value, flag);
		else
			value.value = getStringValue(); // we get value of field

	}

	public void setNullAllowed(boolean pS) {
		pendingSave = pS;

		return;
	}

	public boolean hasRecordAt(int idx) {
		return ((Record) view.getRecordAt(idx)).isNullValue(index);
	}

	public void setDataLink(Recompute client) {
		clientLink = client;
	}

	public void attachListener(Task subformCtrlTask) {
		if (clientLink == null) {
			// The link is created once, bound to this task and field in CLIENT mode; later calls
			// only add tasks.
			clientLink = new Recompute();
			clientLink.setCurrentTask((Task) getViewMode());
			clientLink.setForm(this);
			clientLink.setMode(Recompute.RecomputeMode.CLIENT);
		}

		clientLink.addTask(subformCtrlTask);
	}

	public void convertValue(Holder<String> value, Holder<Boolean> flag) {
		// Requires an initializer; compute, fetchValue and setUseDbValue check for one first.
		CommonUtils.assertTrue(initializer != null);
		try {
			converting = true;
			value.value = initializer.getValue(getTypeField(), size);
		} finally {
			converting = false;
		}

		// A null expression result sets the null flag; a nullable field then keeps its current
		// text as the value.
		flag.value = (value.value == null);
		if (flag.value && isNullAllowed()) {
			value.value = getValueText(false);
		}
	}

	@Override
	public String getValueText(boolean isDisplay) {
		// An active task reads the current record directly and leaves the cache untouched.
		if (((Task) getViewMode()).isActive()) {
			return getCurrRecValue();
		}
		String retVal;

		if (needsRefresh) {
			loadValueFromRecord();
		}

		// For a null value label is replaced by computeValue, so it then holds the DB or raw value
		// rather than the stored text.
		if (active) {
			retVal = label = computeValue(isDisplay);
		} else
			retVal = label;

		return retVal;
	}

	private boolean valueDiffers(String s, boolean flag) {
		// No cached value means no difference. Example: a cache of "A"/false differs from "A"/true
		// by flag and from "B"/false by text.
		return (cachedValue != null) && (!cachedValue.equals(s) || cachedFlag != flag);
	}

	public String getValueAt(int offset) {
		Record recTmp = (Record) (view.getRecordAt(offset));
		String value = recTmp.getValue(index);
		if (recTmp.isNullValue(index)) {
			value = computeValue(false);
		}
		return value;
	}

	public boolean isEqualAt(String val, boolean isNull, FieldType type, int idx) {
		Record recTmp = (Record) view.getRecordAt(idx);
		return recTmp != null
				? ExpressionEvaluator.isEqualValues(recTmp.getValue(index), recTmp.isNullValue(index), getTypeField(), val, isNull, type)
				: false;
	}

	public void setValueSimple(String val, boolean alTh, boolean fromGUI, boolean isNullable, boolean noHemi, boolean ignoreNulls) {
		Task viewModeTask = (Task) getViewMode();
		if (viewModeTask != null) {
			// The task's row index serves as a nesting counter: raised here and lowered in
			// finally, it equals 1 only in the outermost assignment.
			viewModeTask.setRowIndex(viewModeTask.getRowIndex() + 1);
		}

		try {
			// Non-virtual fields pass assignFromLinkField, so their record entry gets flag 16 when
			// written.
			boolean isRecValChng = setValueInternal(val, alTh, fromGUI, isNullable, !virtualField, noHemi, ignoreNulls);

			// only the outermost assignment updates the form
			if (viewModeTask != null && viewModeTask.getRowIndex() == 1) {
				if (recordCursor != null && !locked) {
					if (fromGUI && isRecValChng)
						recordCursor.refreshControlsState();

					if (viewModeTask.isActivated()) {
						recordCursor.recalculateTabOrder(true);
					}
				}
			}
		} finally {
			if (viewModeTask != null)
				viewModeTask.setRowIndex(viewModeTask.getRowIndex() - 1);
		}
	}

	public void setValue(String nwVal, boolean alTh, boolean fromGUI, boolean isNullable, boolean noHemi) {
		// Important: do not add handling here. Use the versatile parameters in
		// the internal setValue method.
		setValueSimple(nwVal, alTh, fromGUI, isNullable, noHemi, false);
	}

	private boolean setValueInternal(String newVal, boolean alTh, boolean fromGUI, boolean isNullable, boolean assignFromLinkField, boolean noHemi,
			boolean ignoreNulls) {
		try {
			FormControl fc1 = getSubformControl();
			// sR marks a GUI or ignoreNulls assignment; it forces the record write and enables
			// sealed-field events.
			boolean sR = fromGUI || ignoreNulls;

			Task task = (Task) getViewMode();
			if (recordCursor == null)
				recordCursor = (TableForm) task.getForm();

			// a null value of a field that does not allow nulls is replaced by its default value
			String val;
			// Example: a null assigned to a non-nullable numeric field stores getStringValue and
			// clears alTh; blob vectors keep their null.
			if (alTh && !isNullAllowed() && getTypeField() != FieldType.BLOB_VECTOR) {
				val = getStringValue();
				alTh = false;
			} else
				val = newVal;

			if (getTypeField() == FieldType.NUMERIC || getTypeField() == FieldType.DATE || getTypeField() == FieldType.TIME) {
				// Numeric, date and time values are parsed, rounded to the picture's fraction
				// digits (a picture with two digits rounds to two decimals) and stored as hex;
				// values that are already special hex skip this.
				if (val != null && !DecimalNumber.isSpecialHex(val)) {
					DecimalNumber num = new DecimalNumber(val);
					int fracSize = new Picture(picture, getTypeField(), getViewMode().getCompIdx()).getFractionDigits();
					num.roundToDecimals(fracSize);
					val = num.toHex();
				}
			}

			Record recTmp = (Record) view.getRecord();

			// With no record to write to, the no-records-in-range message is thrown and rethrown
			// unchecked.
			if (recTmp == null)
				throw new Exception(ClientManager.getInstance().resolveValue(MessageCatalog.rtStrNoRecsInRng));

			// Non-virtual fields skip the assignment in tasks of type 'E' whose component allows no
			// update in query, and on the current transient row. Both cases still report a change.
			if (!isVirtual() && ((task.getType() == 'E' && !ClientManager.getInstance().getEnvironment().isUpdateInQuery(task.getCompIdx()))
					|| (recTmp.isTransient() && recTmp.isCurrentRow()))) {
				return true;
			}

			ArgumentList args;
			// The event arguments are built before label changes: a numeric 0 when the subform
			// control is marked, else 1, then the field's old value and null flag.
			if (sR && isSealed()) {
				ExpressionValue[] arrExpVals = {
						new ExpressionValue(FieldType.NUMERIC, false,
								(fc1 != null && fc1.isMarked()) ? zeroNumber.toHex() : oneNumber.toHex()),
						new ExpressionValue(getType(), isValueNull(), getValueText(false)) };
				args = new ArgumentList(arrExpVals);
			} else
				args = null;

			if (fc1 != null)
				fc1.setSkipRefresh(false);

			// Check if the value fits to the field size.
			if (getTypeField() == FieldType.ALPHA && TextWidth.isMultibyte()) {
				if (val != null) {
					// Multibyte alpha values are padded or cut to the field size by display width,
					// not by char count.
					int wid = TextWidth.displayWidth(val);
					if (wid != size) {
						label = TextWidth.padToWidth(val, size);
					} else {
						label = val;
					}
				} else {
					label = val;
				}
			} else {
				// chars is the room left: size 5 and "abc" give 2, so alpha and unicode pad with 2
				// chars of buffer; "abcdefg" gives -2 and is cut to "abcde".
				int chars = 0;

				if (val != null)
					chars = size - val.length();

				// Null, blob, blob vector and DOTNET values are not truncated here.
				if (val == null || getTypeField() == FieldType.BLOB || getTypeField() == FieldType.BLOB_VECTOR || chars >= 0
						|| getTypeField() == FieldType.DOTNET) {
					if ((getTypeField() == FieldType.ALPHA || getTypeField() == FieldType.UNICODE) && chars > 0) {
						label = val + new String(this.buffer, 0, chars);
					} else if (getTypeField() == FieldType.BLOB) {
						if (label == null)
							label = getRawValue();

						// A blob is copied into the existing label, which starts from the raw
						// value when null.
						label = BlobType.copyBlob(label, val);
					} else
						label = val;
				} else {
					// the value is too long, truncate it
					label = val.substring(0, size);
				}
			}

			boolean equal;
			if (getTypeField() != FieldType.DOTNET) {
				String oldVal = recTmp.getValue(index);
				boolean isNull = active;
				// Plain program assignments compare against the record's null flag; GUI, noHemi or
				// initializer assignments compare against the cached flag.
				boolean oldFlag = !fromGUI && !noHemi && initializer == null ? recTmp.isNullValue(index) : isNull;

				try {
					equal = ExpressionEvaluator.isEqualValues(label, alTh, getTypeField(), oldVal, oldFlag, getTypeField());
				} catch (final Exception e) {
					// A value that cannot be compared is reset to the raw value and counted as a
					// change.
					label = getRawValue();
					equal = false;
				}
			} else {
				equal = false;
			}

			// Unless setBlobElement is running, every assignment drops the parsed blob vector.
			if (refreshPending) {
				options = null;
			}

			// The new value supersedes the record's, so a pending reload is cancelled and flags 8
			// and 4 are cleared.
			if (needsRefresh) {
				needsRefresh = false;
				try {
					recTmp.clearFlag(index, (byte) 8);
					recTmp.clearFlag(index, (byte) 4);
				} catch (final Exception e) {
				}
			}

			// ignore marks a link-create field assigned by code on the current row outside a form
			// refresh or pump processing; such fields count as changed like virtual ones.
			boolean ignore = linkCreate && recTmp.isCurrentRow() && !fromGUI
					&& !(recordCursor != null && recordCursor.isRefreshing())
					&& !ClientManager.getInstance().getEventPump().isProcessing();

			// An equal value or a recovering record is not a change, even for virtual fields.
			boolean hasChanged = virtualField || ignore;
			if (recTmp.isRecovering() || equal)
				hasChanged = false;

			// listSize stays -1 unless the write block runs; it then holds the task list's size
			// before this call adds a pair, and 0 identifies the outermost call.
			int listSize = -1;
			try {
				if (sR || hasChanged || recTmp.isRecovering()) {

					setDirtyFlag(alTh, recTmp);

					if (assignFromLinkField)
						recTmp.setFlag(index, (byte) 16);

					recTmp.setFieldValue(index, label, isNullable);

					ArrayList liStempHis = ClientManager.getInstance().getTasks();

					listSize = liStempHis.size();

					// Each field queues at most one pair, its own entry followed by its event, and
					// only for a real change.
					if (sR && isSealed() && !liStempHis.contains(this) && !equal) {
						RTEvent rtEvent = new RTEvent(this);
						rtEvent.initInternal(1008);
						rtEvent.initExpression(args);

						liStempHis.add(this);
						liStempHis.add(rtEvent);
					}

					// The recompute link runs for GUI or changed values of a valid view; a changed
					// value sets the record's force flag only for the duration of the run.
					if (clientLink != null && (fromGUI || hasChanged) && !((DataView) view).isInvalidated()) {
						try {
							if (hasChanged) {
								recTmp.setForceFlag(true);
							}
							clientLink.execute(recTmp);
						} finally {
							if (hasChanged) {
								recTmp.setForceFlag(false);
							}
						}
					}

					// A field awaiting save marks the record dirty when the value differs from the
					// cache.
					if (pendingSave && valueDiffers(label, alTh))
						recTmp.setDirty(true);

					// A forced control, or one needing refresh, gets the value reapplied through
					// setValue, which nests into this method again.
					if ((fromGUI || hasChanged) && !((DataView) view).isInvalidated() && fc1 != null) {
						if (fc1.isForced())
							applyCurrentValue();

						else if (fc1.needsRefresh()) {
							applyCurrentValue();
						}
					}

					// the outermost assignment sends the collected events
					if ((listSize == 0) && sR && isSealed()) {
						while (liStempHis.size() > 0) {
							// Entries come in pairs, so index 1 is the event of the first pair;
							// both entries are then removed.
							RTEvent ev = (RTEvent) liStempHis.get(1);
							liStempHis.remove(0);
							liStempHis.remove(0);

							// The target is the current task, or its origin task while inserting,
							// and this field's task when none is current.
							if (ClientManager.getInstance().getCurrentTaskOrDefault() == null) {
								ev.setTarget((Task) getViewMode());
							} else {
								Task ot = ClientManager.getInstance().getCurrentTaskOrDefault();

								if (ot.isInserting() && ot.getOriginTask() != null) {
									ot = ot.getOriginTask();
								}

								ev.setTarget(ot);
							}

							ev.setContext(GuiController.getCurrentWindow());

							ClientManager.getInstance().getEventPump().addEvent(ev, false);
						}
					}
				}

				if (fromGUI && !equal)
					setFlagsOnRecord();
			} catch (final Exception e) {
				e.printStackTrace();
				// On failure the outermost call empties the queue so its pairs are not sent later.
				if (listSize == 0)
					ClientManager.getInstance().getTasks().clear();
				return false;
			}

			// True when the stored value differs from the old one, false when equal or when the
			// write failed.
			return !equal;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public void setDirtyFlag(boolean alTh, Record recTmp) {
		if (alTh) {
			// Flag 1 mirrors the null flag, which is kept in active as well.
			recTmp.setFlag(index, (byte) 1);
		} else {
			recTmp.clearFlag(index, (byte) 1);
		}

		active = alTh;
	}

	public boolean setBlobElement(int index, String nwCell, boolean sR) {
		String value = null;
		boolean isRecValChanged = false;
		if (getTypeField() == FieldType.BLOB_VECTOR) {
			if (options == null) {
				// A null field starts a fresh vector from the cell defaults; otherwise the vector
				// is parsed from label.
				options = isValueNull() ? new BlobVector(getCellsType(), getCellContentType(), getDefaultValue(), hasDbValue(), isNullAllowed(),
						getVecCellsSize()) : new BlobVector(label);
			}
			value = nwCell;
			if (getCellsType() == FieldType.BLOB) {
				// Blob cells are stored with the content-type prefix of the vector's cells.
				value = BlobType.copyBlob(BlobType.typePrefix(getCellContentType()), nwCell);
			}
			isRecValChanged = options.setValue(index, value, sR);
			if (isRecValChanged) {
				// refreshPending is cleared around setValue so the updated vector survives the
				// assignment; the whole vector is written as a GUI assignment.
				refreshPending = false;
				setValue(options.toString(), false, true, false, false);
				refreshPending = true;
			}
		}
		return isRecValChanged;
	}

	public void markDirty(boolean isPartOfFetch, boolean fromLinks) {
		Record rec = (Record) view.getRecord();
		// A plain virtual field without initializer keeps its in-memory value outside a fetch;
		// every other field gets needsRefresh set.
		if (virtualField == false || // ordinary field or
				virtualAsReal || // virtual field handled as a real one
				(initializer != null) || // virtual field with initializer
				isPartOfFetch == true) {
			needsRefresh = true;
		}
		// Link-triggered resets also clear flags 8 and 4, ignoring failures.
		if (fromLinks && rec != null) {
			try {
				rec.clearFlag(index, (byte) 8);
				rec.clearFlag(index, (byte) 4);
			} catch (final Exception e) {
			}
		}
	}

	private boolean setRecordFlag(int refId, boolean flag) {
		return false;
	}

	private boolean checkNull(Object obj, boolean flag) {
		return false;
	}

	public void onRefresh() {}

	/** The value of this field in the record as it was before the current edit. */
	public String getOriginalValue() {
		Record rec = ((DataView) view).getOriginalRec();
		return rec != null ? rec.getValue(index) : getRawValue();
	}

	/** The current record marks this field as set (flag 4, see setFlagsOnRecord). */
	public boolean isModified() {
		Record rec = (Record) view.getRecord();
		return rec != null && rec.isFieldFlagged(index);
	}

	/** Drops the pending state that setFlagsOnRecord gives a virtual field. */
	public void clearPending() {
		flaggedPending = false;
	}

	// ---- the field's members as its callers name them ----

	public String getFieldName() {
		return super.getName();
	}

	public boolean isNull() {
		return isValueNull();
	}

	public String getValue(boolean isDisplay) {
		return getValueText(isDisplay);
	}

	public void setValueSimple(String value, boolean isNull, boolean fromGUI, boolean isNullable, boolean noHemi) {
		setValue(value, isNull, fromGUI, isNullable, noHemi);
	}

	/** Sets the value; a changed value starts the recompute of the fields that depend on it. */
	public void setValueAndStartRecompute(String value, boolean isNull, boolean fromGUI, boolean isNullable,
										  boolean noHemi) {
		setValueSimple(value, isNull, fromGUI, isNullable, noHemi, false);
	}

	public Task getTask() {
		return (Task) getViewMode();
	}

	public FieldType getFieldType() {
		return getType();
	}

	/** Shows the field's value in its controls. */
	public void refreshDisplay() {
		updateControls(getValueText(false), isValueNull(), false);
	}

	/** A field without a client initializer gets its value from the server. */
	public boolean isComputedOnServer() {
		return !hasInitializer();
	}

	public boolean needsSync() {
		return hasInitializer();
	}

	public boolean isStored() {
		return !isVirtual() || isVirtualAsReal();
	}

	public boolean isRecomputed() {
		return clientLink != null;
	}

	/** Computes the value from the field's initializer, when it has one. */
	public void compute(boolean fromServer) {
		if (hasInitializer()) {
			Holder<String> value = new Holder<String>(null);
			Holder<Boolean> flag = new Holder<Boolean>(false);
			convertValue(value, flag);
			// fromServer is passed as the fromGUI argument, so true takes the sR path of
			// setValueInternal.
			setValue(value.value, flag.value, fromServer, false, false);
		}
	}

	public void computeInitValue() {
		compute(false);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast is erased, so the original throwable is thrown unchanged; the return
		// type lets callers write throw sneakyThrow(t).
		throw (T) thrown;
	}

}
