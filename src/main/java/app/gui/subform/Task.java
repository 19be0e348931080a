/*
 * Builds a run-time task from the server's task element and drives its life cycle. attachToParent
 * links the task under its parent, creates the data view, processor and state holder, then reads
 * each child element through parseInnerTag; a nested task element recurses the same way, so the
 * tree is built while reading. startTask starts the task once, then its sub-tasks, and for a task
 * with local tables it runs startLocalDataView. writeChangedRecord and closeTask write and commit
 * through the TransactionController and the SwitchableProcessor. The inner RecoveryHandler and
 * CommandRunner share that processor and the transactionOpened flag, and most other members read
 * or set the state flags.
 */
package app.gui.subform;

import app.client.ClientManager;
import app.client.ClientStarter;
import app.client.SyncSession;
import app.client.TaskQueue;
import app.command.element.RollbackCommand;
import app.command3.ConfigValue;
import app.command3.FlowMonitorQueue;
import app.common.FieldType;
import app.common.IndexType;
import app.common.Logger;
import app.data.query.FormControl;
import app.data.query.Property;
import app.data.query.TableForm;
import app.data.view.Field;
import app.dataview.DataProcessor;
import app.dataview.OperationCode;
import app.dataview.SwitchableProcessor;
import app.dataview.TableConfig;
import app.dataview.TaskTableListener;
import app.dataview.TransactionController;
import app.device.xml.XmlParser;
import app.event.Event;
import app.event.EventEnablementTable;
import app.event.UserEventsTable;
import app.engine.sort.SortEntry;
import app.expression.ExpTable;
import app.expression.Expression;
import app.field.DataView;
import app.field.EntryCache;
import app.field.FieldDefinition;
import app.field.FieldTable;
import app.links.ArgumentList;
import app.links.FieldDescriptor;
import app.links.HandlersTable;
import app.links.LinksTable;
import app.links.RecomputeTable;
import app.task.schedule.BaseTask;
import app.task.schedule.TaskDescriptor;

import com.prirara.java.elemnts.Holder;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.Form;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;

/**
 * A task sent by the server in a {@code <task>} element: its attributes, form, data view with its
 * records, event handlers, user events, recompute table and sub-tasks, and its run-time state
 * (mode, transaction, locate and range state).
 */
public class Task extends BaseTask {

	/** A range or locate on one field: minimum and maximum, each may be null or skipped. */
	public static class LocateRange {
		/**
		 * fieldNumber is written as the fld attribute. For each bound, the skip flag drops the
		 * bound altogether and the null flag sends it as null in place of its value.
		 */
		private int fieldNumber;
		private String minValue, maxValue;
		private boolean nullMin, nullMax, skipMin, skipMax;

		public int getFieldNumber() { return fieldNumber; }
		public void setFieldNumber(int value) { fieldNumber = value; }
		public String getMinValue() { return minValue; }
		public void setMinValue(String value) { minValue = value; }
		public String getMaxValue() { return maxValue; }
		public void setMaxValue(String value) { maxValue = value; }
		public void setMin(StringBuilder value) { minValue = value.toString(); }
		public void setMax(StringBuilder value) { maxValue = value.toString(); }
		public boolean isNullMin() { return nullMin; }
		public void setNullMin(boolean value) { nullMin = value; }
		public boolean isNullMax() { return nullMax; }
		public void setNullMax(boolean value) { nullMax = value; }
		public boolean isSkipMin() { return skipMin; }
		public void setSkipMin(boolean value) { skipMin = value; }
		public boolean isSkipMax() { return skipMax; }
		public void setSkipMax(boolean value) { skipMax = value; }

		/**
		 * Expects the caller to hold an open parent tag. Example: field 4, min "a", skipMax set
		 * and nullMin clear gives <range fld="4" min="a"/>. With nullMin set, min_null="1" is
		 * written instead and the min value is not read.
		 */
		void appendXml(StringBuilder xml, String tag) {
			xml.append("<").append(tag).append(" fld=\"").append(fieldNumber).append("\"");
			if (!skipMin)
				xml.append(nullMin ? " min_null=\"1\"" : " min=\"" + XmlParser.escape(minValue) + "\"");
			if (!skipMax)
				xml.append(nullMax ? " max_null=\"1\"" : " max=\"" + XmlParser.escape(maxValue) + "\"");
			xml.append("/>");
		}
	}

	/**
	 * taskList is the MGData the task registered in. Its depth is the window index and its content
	 * is the command queue.
	 */
	private MGData taskList;
	/**
	 * parentTask2 is set only from the slots' primary task and is passed on to BaseTask through
	 * setParentTask. The isDescendantOf, getRecordNumber and close walks follow these links.
	 */
	private Task parentTask2, originTask, callingTask;
	/**
	 * Each child adds itself here in its own attachToParent and removes itself in closeTask.
	 */
	private final TaskList children = new TaskList();
	private DataView dataView;
	private final HandlersTable eventHandlers = new HandlersTable();
	private final UserEventsTable userEvents = new UserEventsTable();
	private final LinksTable links = new LinksTable(this);
	private final ExpTable expTable = new ExpTable();
	private final TransactionController transaction = new TransactionController(this);
	private final IndexType uniqueSort = IndexType.ACCORDING_TO_INDEX;
	private final EntryCache dvCache = new EntryCache(this);
	/**
	 * actions is filled from the taskTables element. A non-empty list is what makes startTask
	 * start a local data view, and isRowSelected bounds table indexes by its size.
	 */
	private final ArrayList<TableConfig> actions = new ArrayList<TableConfig>();
	private SwitchableProcessor dataController;
	private TaskHandler view;
	private SyncSession dataSource;
	private FormControl subformControl;
	private ArgumentList arguments;
	private FieldDescriptor filter;
	private FieldDefinition linkedField;
	private ArrayList<LocateRange> ranges, locates;
	private ArrayList sorts;
	private RefreshMode phase = RefreshMode.NO_SUBFORM;
	private final Date timestamp = new Date();
	private int[] selectedIds;
	private String completeDataView, menusFileName, linkKey, publicName, sortSpec, name;
	/**
	 * A refreshType of 'N' means nothing is waiting to be shown; refreshDisplay sets it back to
	 * 'N' once the form has shown a change.
	 */
	private char level, transactionAction, initialMode = 'M', originalMode = 'M', refreshType = 'N';
	/**
	 * y is set only by setIndices, for an index without a comma. getId and getNextPosition are
	 * based on it.
	 */
	private int y, mgdIndex, loopCounter, counter, rowIndex, returnExpression, sequence;
	/**
	 * All flags start false except initializing, eventsEnabled, cancelable, firstCycle,
	 * recomputeEnabled and onServer.
	 */
	private boolean finished, opened, started, initializing = true, inTaskFlow, suspendEvents, stopped,
			stopping, terminating, transactionOpened, acceptRequired, invalidate, invalidated, rangeReset,
			locateReset, sortReset, rowChanged, readOnly, pendingFlag, needsRefresh2, refreshed, asParent,
			openedInSubform, forceClose, frozen, rowsLocked, mutated, eventsEnabled = true, refreshPending,
			skipGlobal, hasCondition, creating, cancelable = true, inserting, firstCycle = true, embedded,
			recomputeEnabled = true, dataChanged, refreshSuspended, attached, offline, onServer = true;

	/** Offset of the task's first record in the server's view; set from the dataview element. */
	public final Holder<Integer> offset = new Holder<Integer>(0);

	public Task() {
		super();
		listener = app.command3.FlowMonitorQueue.getInstance(); // records the task's mode changes
	}

	/**
	 * Reads this task's element from the reader: the attributes of the task tag, then the
	 * contained elements up to the end tag, and registers the task in the given data.
	 */
	public final void attachToParent(MGData mgData, TaskSlots slots) {
		taskList = mgData;
		// The slots' primary becomes the parent only when it is a different task, so a task never
		// becomes its own parent.
		if (slots != null && slots.getPrimary() != null && slots.getPrimary() != this)
			parentTask2 = slots.getPrimary();
		if (parentTask2 != null) {
			setParentTask(parentTask2);
			originTask = parentTask2; // the parent it started under (a reset makes it the parent again)
			parentTask2.children.addTask(this);
		}
		// The task is registered before its element is parsed, so a parent is always added to the
		// data before its nested tasks.
		mgData.addToTasks(this);
		// The data view, the processor and the state holder must exist before parsing, because the
		// dataview and recompute elements fill the data view.
		dataView = new DataView(this);
		setContainer(dataView);
		dataController = new SwitchableProcessor(this);
		stateHolder = new EventEnablementTable(this);
		dataSource = ClientStarter.getActive();
		view = (TaskHandler) ClientManager.getInstance().getService(TaskHandler.class);
		parseTask();
		XmlParser reader = ClientManager.getInstance().getXmlReader();
		// Stops when parseInnerTag returns false: the reader has no more tags, the task's end tag
		// was reached, or a tag was unknown.
		while (parseInnerTag(reader, reader.readTagName(), mgData))
			;
	}

	private boolean parseInnerTag(XmlParser reader, String tag, MGData mgData) {
		if (tag == null)
			return false;
		if (tag.equals("/task")) {
			reader.skipTagEnd();
			return false;
		}
		// Form attribute tags are tried first, with the parent's form, and a tag consumed there
		// goes on to the next tag.
		if (applyFormAttribute(tag, parentTask2 != null ? parentTask2.getForm() : null))
			return true;
		if (tag.equals("dataview")) {
			dataView.fillData();
		} else if (tag.equals("eventhandlers")) {
			eventHandlers.load(this);
			for (int i = 0; i < eventHandlers.count(); i++) {
				// the data's handler table keeps the timer handlers (a timer event, or a user event that is one)
				app.event.Event event = eventHandlers.get(i).getForceExit();
				// && binds tighter than ||, so the test reads: a timer event, or a user event
				// whose effective type is timer.
				if (event.getEventType() == 'T' || event.getEventType() == 'U' && event.getEffectiveType() == 'T')
					mgData.addToTaskList(eventHandlers.get(i));
			}
		} else if (tag.equals("exptable")) {
			expTable.load(this);
		} else if (tag.equals("userevents")) {
			userEvents.loadEvents(this);
		} else if (tag.equals("recompute")) {
			new RecomputeTable().fillTable(dataView, this);
		} else if (tag.equals("taskTables")) {
			// The taskTables element is read whole and parsed as UTF-8 bytes by a separate parser,
			// whose listener adds each table config to actions.
			new app.command3.XmlParser(new TaskTableListener(actions)).parseDocument(reader.readElement().getBytes(StandardCharsets.UTF_8));
		} else if (tag.equals("links")) {
			links.load();
		} else if (tag.equals("task")) {
			// The sub-task reads its own element up to its /task end tag and adds itself to this
			// task's children, because this task is the primary slot. Reading then goes on with
			// this task's next tag.
			Task subTask = new Task();
			subTask.attachToParent(mgData, new TaskSlots(this, null, null));
		} else {
			Logger.getInstance().logErrorDetailed("There is no such tag in Task: " + tag);
			// An unknown tag is logged and ends the reading of this task's element.
			return false;
		}
		return true;
	}

	/** The task tag's isOffline attribute marks a task that also runs offline (isOffline, MGData.isOfflineCapable). */
	@Override
	protected boolean applyTaskAttribute(String attributeName, String attributeValue) {
		// Every attribute other than isOffline goes on to BaseTask.
		if (!attributeName.equals("isOffline"))
			return super.applyTaskAttribute(attributeName, attributeValue);
		offline = XmlParser.toBoolean(attributeValue);
		return true;
	}

	@Override
	public Form getForm() {
		return getControl();
	}

	@Override
	public Form createLayout(Holder<Boolean> draggedItem) {
		// The dragged flag is always cleared, and every layout is a TableForm, which
		// refreshDisplay and startTask cast it to.
		draggedItem.value = false;
		return new TableForm();
	}

	/** The value of the task's expression expressionId (BaseTask.formatItem evaluates a property's expression through it). */
	@Override
	public String buildValueString(int expressionId, FieldType ft, int size, boolean repeat, FieldType forceFieldType) {
		// Only the id, the type and the size are used. The result is null when the id names no
		// expression.
		Expression exp = getExpression(expressionId);
		return exp != null ? exp.getValue(ft, size) : null;
	}

	@Override
	public void setFieldValue(Field item, String text, boolean valueChanged) {
		((FieldDefinition) item).setValue(text, false, true, valueChanged, false);
	}

	/**
	 * isFullItemName is always false, and the text comes from the field without the first flag.
	 */
	@Override
	public void getFieldValue(Field item, Holder<String> text, Holder<Boolean> isFullItemName) {
		text.value = ((FieldDefinition) item).getValueText(false);
		isFullItemName.value = false;
	}

	@Override
	public TaskDescriptor getTaskAt(int viewId) {
		return ClientManager.getInstance().getTaskAt(viewId);
	}

	@Override
	public TaskDescriptor getCurrentTask() {
		return this;
	}

	@Override
	public int getItemCount() {
		return dataView.getFieldsTab().getFieldCount();
	}

	@Override
	public boolean isFieldValid(Field field) {
		// The field must be the very object the container holds at its index. A field of another
		// task with the same index fails.
		return field != null && field == getContainerItem(field.getIndex());
	}

	@Override
	public void setSelectedIndex(int controlIndex) {
		rowIndex = controlIndex;
	}

	@Override
	public void refresh() {
		if (getForm() != null && !getForm().isShown()) // a shown form is set up (refreshAll would open its window again)
			getForm().refreshAll();
	}

	/** Shows on the form what the last fill of the data view changed, by the refresh type it set. */
	public void refreshDisplay() {
		// refreshType is cleared only when the form reports that it showed the change. Otherwise
		// the change waits for the next call.
		if (getForm() != null && isStarted() && refreshType != 'N' && ((TableForm) getForm()).refreshDisplay(refreshType))
			refreshType = 'N';
	}

	@Override
	public boolean isClosing() {
		return stopping || finished;
	}

	// ---- identity and place in the task tree ----

	public String getName() { return name != null ? name : getTaskName(); }
	public String getDisplayName() { return getName() + " (" + getTaskId() + ")"; }
	public String getPublicName() { return publicName; }
	public String getTaskKey() { return getTaskId(); }
	public String getTag() { return getTaskId(); }
	/**
	 * The task id must be a decimal number, or Long.parseLong throws NumberFormatException.
	 */
	public long getLongKey() { return Long.parseLong(getTaskId()); }
	public int getId() { return y; }
	public int getY() { return y; }
	/** A main program's ctl_idx, its index alone, is also its y, by which startAllTasks and findTaskByY find it. */
	@Override
	public void setIndices(String value) {
		super.setIndices(value);
		// Example: "5" sets y to the index BaseTask just read, while "1,5" leaves y as it was.
		if (value.indexOf(',') < 0)
			y = getIndex();
	}
	public int getCtlIdx() { return getIndex(); }
	public int getTaskIndex() { return getIndex(); }
	public int getWindowIndex() { return taskList.getDepth(); } // the window's data, as GuiController and RunTaskAction use it
	public int getMgdIndex() { return mgdIndex; }
	public int getDepthValue() { return getDepth(); }
	public int getTaskCount() { return children.getTaskCount(); }
	public int getNextPosition() { return y + 1; }
	/**
	 * The counter is pre-incremented, so the first call returns 1.
	 */
	public int getSequence() { return ++sequence; }
	/** A "level,index" reference to a field of a task, as getMenuItemByRef reads it. */
	public static boolean isMainTaskRef(String ref) { return ref != null && ref.indexOf(',') > 0; }
	public boolean isMainProg() { return isMainProgram(); }
	public MGData getTaskList() { return taskList; }
	public MGData getMGData() { return taskList; }
	public TaskList getChildren() { return children; }
	public boolean hasChildren() { return children.getTaskCount() > 0; }
	/**
	 * Removes the first child until none is left, which ends only because removeTask lowers the
	 * count.
	 */
	public void clearTaskList() { while (children.getTaskCount() > 0) children.removeTask(children.getTaskAt(0)); }
	public BaseTask getParentTask() { return parentTask; }
	public Task getParent() { return parentTask2; }
	public Task getOuterTask() { return parentTask2; }
	/**
	 * A root task is its own source.
	 */
	public Task getSourceTask() { return parentTask2 != null ? parentTask2 : this; }
	public Task getOriginTask() { return originTask; }
	public boolean hasOrigin() { return originTask != null; }
	public Task getCallingTask() { return callingTask; }
	public boolean isRoot() { return parentTask2 == null; }
	public boolean isNested() { return parentTask2 != null; }
	public boolean isSubform() { return subformControl != null; }
	public boolean isSubForm() { return isSubform(); }
	public boolean isEmbedded() { return embedded; }

	/**
	 * Walks up parentTask2 links only and does not count the task itself. For A over B over C,
	 * C.isDescendantOf(A) is true and A.isDescendantOf(A) is false.
	 */
	public boolean isDescendantOf(Task task) {
		for (Task t = parentTask2; t != null; t = t.parentTask2)
			if (t == task)
				return true;
		return false;
	}

	public boolean isSameOrAncestor(Task task) {
		return task == this || (task != null && task.isDescendantOf(this));
	}

	// ---- form, controls and data ----

	@Override
	public DataView getDataView() { return dataView; }
	public DataView getCurrentView() { return dataView; }
	public FieldTable getFieldTable() { return dataView.getFieldsTab(); }
	public FieldDefinition getFieldAt(int index) { return (FieldDefinition) getFieldTable().getFieldAt(index); }
	public SwitchableProcessor getDataController() { return dataController; }
	public DataProcessor getCommandProcessor() { return dataController; }
	public DataProcessor getCommandsProcessor() { return dataController; }
	public TaskHandler getView() { return view; }
	public void setView(TaskHandler handler) { view = handler; }
	public SyncSession getDataSource() { return dataSource; }
	public void setDataSource(SyncSession session) { dataSource = session; }
	public boolean isOnServer() { return onServer; }
	public boolean isOffline() { return offline; }
	public TaskQueue getCommandQueue() { return taskList.getContent(); } // the data's commands for the server, which its request carries
	public TransactionController getTransaction() { return transaction; }
	public EntryCache getDvCache() { return dvCache; }
	/**
	 * Reads boolean property 647 and is false when that property does not set it.
	 */
	public boolean usesDvCache() { return getBooleanProperty(647, false); }
	public LinksTable getLinks() { return links; }
	public HandlersTable getEventHandlers() { return eventHandlers; }
	public UserEventsTable getUserEvents() { return userEvents; }
	public Event getUserEvent(int index) { return userEvents.getEvent(index); }
	public boolean hasUserEvent(int index) { return userEvents.getEvent(index) != null; }
	public Event findUserEvent(int index) { return userEvents.getEvent(index); }
	public ArrayList<TableConfig> getActions() { return actions; }
	public Property getProperty(int id) { return getItem(id); }
	public Property getAttribute(int id) { return getItem(id); }
	public boolean hasAttribute(int id) { return hasMenuItem(id); }
	public void setProperty(int id, String value) { setAttributeValue(id, value); }
	public FormControl getFormControl() { return subformControl; }
	public FormControl getSubformControl() { return subformControl; }
	public void setSubformControl(FormControl control) {
		subformControl = control;
		if (getForm() != null)
			getForm().setParentControl(control); // its form shows inside the control
	}
	/** The sub-task the server opened for one of this task's subform controls (RunTaskAction) is placed in it. */
	public void attachSubform(FormControl control) { view.onBindData(this, control); }
	public boolean isAttached() { return attached; }
	public Form getDisplayForm() { return getForm(); }
	public boolean hasDisplayForm() { return getForm() != null; }
	public boolean isFormOpen() { return getForm() != null && opened; }
	public boolean isFormActive() { return isFormOpen() && !finished; }
	public boolean isDisplayed() { return isFormOpen(); }
	public ControlBase getFocusedControl() { return getCurrentWindow(); }
	public ControlBase getCurrentControl() { return getCurrentWindow(); }
	public FieldDefinition getLinkedField() { return linkedField; }
	public void setLinkedField(FieldDefinition field) { linkedField = field; }
	public ArgumentList getArguments() { return arguments; }
	public void setArguments(ArgumentList list) { arguments = list; }
	public int getReturnExpression() { return returnExpression; }
	public int[] getSelectedIds() { return selectedIds; }
	public void resetChildSelections() {
		for (int i = 0; i < children.getTaskCount(); i++)
			children.getTaskAt(i).selectedIds = null;
	}
	public String getLinkKey() { return linkKey; }
	public void setLinkKey(String key) { linkKey = key; }
	public void setMenusFileName(String fileName) { menusFileName = fileName; }
	public String getMenusFileName() { return menusFileName; }
	public void setCompleteDataView(String xml) { completeDataView = xml; }
	public String getCompleteDataView() { return completeDataView; }
	public Date getTimestamp() { return timestamp; }
	public int getLoopCounter() { return loopCounter; }
	public int getCounter() { return counter; }
	public int getRowIndex() { return rowIndex; }
	public void setRowIndex(int index) { rowIndex = index; }

	public Expression getExpression(int id) {
		return expTable.getExpression(id);
	}

	public FieldDefinition getField(int level, int index) {
		return (FieldDefinition) getItemAt(level, index);
	}

	public FieldDefinition getField(String ref) {
		return (FieldDefinition) getMenuItemByRef(ref);
	}

	public boolean getNumericInto(int expressionId, Holder<Long> result) {
		Expression exp = getExpression(expressionId);
		if (exp == null)
			return false;
		// The numeric value is trimmed and parsed as a long; text that is not an integer throws
		// NumberFormatException. When there is no expression, result is left untouched and false
		// is returned.
		result.value = Long.parseLong(exp.getValue(FieldType.NUMERIC, 0).trim());
		return true;
	}

	public FieldDefinition parseKeyPairs(int expressionId) {
		Expression exp = getExpression(expressionId);
		// The expression's alpha value is used as a field reference for getMenuItemByRef.
		return exp != null ? getField(exp.getValue(FieldType.ALPHA, 0)) : null;
	}

	public String evaluateExpression(int expressionId, FieldType type, String picture, boolean flag,
									 FieldType pictureType, boolean trim, Holder<Boolean> notInRange) {
		Expression exp = getExpression(expressionId);
		// notInRange, when given, is always cleared, and the picture and trim arguments are not
		// read.
		if (notInRange != null)
			notInRange.value = false;
		return exp != null ? exp.getValue(type, 0) : null;
	}

	// ---- mode and run state ----

	public boolean isFinished() { return finished; }
	public boolean isOpened() { return opened; }
	public boolean isActiveTask() { return opened && !finished; }
	@Override public boolean isActive() { return isActiveTask(); }
	public boolean isRunning() { return started && !finished; }
	public boolean isStartedFlag() { return started; }
	public boolean isInitialized() { return !initializing; }
	public boolean isInitializing() { return initializing; }
	public void setInitializing(boolean value) { initializing = value; }
	public boolean isActivated() { return started; }
	public boolean isViewReady() { return dataView != null && !initializing; }
	public boolean isFirstCycle() { return firstCycle; }
	public boolean isStopped() { return stopped; }
	public boolean isStopping() { return stopping; }
	public boolean isTerminating() { return terminating; }
	public boolean isBusy() { return inTaskFlow; }
	public boolean isSuspended() { return suspendEvents; }
	public boolean isPrinted() { return getType() == 'P'; }
	public boolean isBatch() { return getType() == 'B'; }
	public boolean isBlocked() { return !eventsEnabled; }
	public boolean isEnabled() { return eventsEnabled; }
	public void disable() { eventsEnabled = false; }
	public void setEventsEnabled(boolean value) { eventsEnabled = value; }
	public void setSuspendEvents(boolean value) { suspendEvents = value; }
	public boolean isInTaskFlow() { return inTaskFlow; }
	public void setInTaskFlow(boolean value) { inTaskFlow = value; }
	/**
	 * True when the task is in create mode but did not start in it.
	 */
	public boolean isTransitionMode() { return getMode() == 'C' && initialMode != 'C'; }
	public char getOriginalMode() { return originalMode; }
	public void setInitialMode(char value) { initialMode = value; }
	public void enterCreateMode() { setMode('C'); }
	/**
	 * Either the inserting flag or the current mode 'C' counts as inserting.
	 */
	public boolean isInserting() { return inserting || getMode() == 'C'; }
	/**
	 * Both flags move together, so a later setCreating(false) also ends the insert started by
	 * applyMode('C').
	 */
	public void setCreating(boolean value) { inserting = value; creating = value; }
	public char getLevel() { return level; }
	public void setLevel(char value) { level = value; }
	public boolean isReadOnly() { return readOnly; }
	public void setReadOnly(boolean value) { readOnly = value; }
	public void setInteractive(boolean value) { applyTaskAttribute("interactive", value ? "1" : "0"); }
	public boolean shouldStartInteractive() { return isInteractive() && !isBatch(); }
	public boolean isCancelable() { return cancelable; }
	public void disableCancelable() { cancelable = false; }
	public void setForceClose(boolean value) { forceClose = value; }
	public void setOpenedInSubform(boolean value) { openedInSubform = value; }
	public void setAsParent(boolean value) { asParent = value; }
	public boolean isAsParentFlag() { return asParent; }
	public void setPhase(RefreshMode mode) { phase = mode; }
	public RefreshMode getRefreshMode() { return phase; }
	public void setRefreshType(char type) { refreshType = type; }
	public char getRefreshType() { return refreshType; }
	public boolean isRefreshRequired() { return refreshType != 'N'; }
	public boolean needsRefresh() { return needsRefresh || needsRefresh2; }
	public void setNeedsRefresh(boolean value) { needsRefresh2 = value; }
	public void setRefreshed(boolean value) { refreshed = value; }
	public void setRefreshPending(boolean value) { refreshPending = value; }
	@Override
	public boolean isRefreshPending() { return refreshPending; }
	public boolean isRefreshSuspended() { return refreshSuspended; }
	public boolean isFormInitNeeded() { return !opened; }
	public boolean isRecomputeEnabled() { return recomputeEnabled; }
	public boolean isDataChanged() { return dataChanged || rowChanged; }
	public void setRowChanged(boolean value) { rowChanged = value; }
	public void setPendingFlag(boolean value) { pendingFlag = value; }
	public void setInvalidate(boolean value) { invalidate = value; }
	public void setInvalidated(boolean value) { invalidated = value; }
	public void setFrozen(boolean value) { frozen = value; }
	public void setRowsLocked(boolean value) { rowsLocked = value; }
	public void setMutated(boolean value) { mutated = value; }
	public boolean isSkipGlobal() { return skipGlobal; }
	public void setSkipGlobal(boolean value) { skipGlobal = value; }
	public void setHasCondition(boolean value) { hasCondition = value; }
	public boolean isOuterRecordSet() { return parentTask2 != null && parentTask2.dataView.getCurrRec() != null; }
	public boolean isPositionCached() { return usesDvCache(); }
	public boolean isDescendingSorted() { return sortSpec != null && sortSpec.startsWith("-"); }
	public String getSortSpec() { return sortSpec; }

	public boolean isModeAllowed(char mode) {
		switch (mode) {
			// Create, delete and modify each need a right read from properties 202, 203 and 201,
			// allowed by default. Any other mode is always allowed.
			case 'C': return checkRight(202, true);
			case 'D': return checkRight(203, true);
			case 'M': return checkRight(201, true);
			default: return true;
		}
	}

	public void applyMode(char mode) {
		setMode(mode);
		// Only entering 'C' sets inserting; other modes leave it as it was.
		if (mode == 'C')
			inserting = true;
	}

	public boolean checkRight(int propertyId, boolean defaultValue) {
		return getBooleanProperty(propertyId, defaultValue);
	}

	public boolean isLocked(char lockLevel) {
		// Locked rows lock at any level, while the frozen flag locks only at level 'P'.
		return rowsLocked || (lockLevel == 'P' && frozen);
	}

	/** A link's table index names one of the task's tables in the local database (TableEntryFactory). */
	public boolean isRowSelected(int tableIndex) {
		// A negative index, or one past the table configs read from taskTables, gives false.
		return tableIndex >= 0 && tableIndex < actions.size();
	}

	public void setFieldEnabled(int index, boolean enabled) {
		Field field = getContainerItem(index);
		// A null field, or one that is not a FieldDefinition, is skipped without error.
		if (field instanceof FieldDefinition)
			((FieldDefinition) field).setLocked(!enabled);
	}

	public void setFieldEnabled(int index, int sourceIndex) {
		// A negative source index disables the field, and any other value enables it.
		setFieldEnabled(index, sourceIndex >= 0);
	}

	// ---- transaction ----

	public void setTransactionAction(char action) { transactionAction = action; }
	public char getTransactionAction() { return transactionAction; }
	public void setTransactionOpened(boolean value) { transactionOpened = value; }
	/**
	 * Both the opened flag and the configured level must hold.
	 */
	public boolean hasTransaction(char level) { return transactionOpened && checkTransLevel(level); }
	public boolean checkTransLevel(char level) {
		Property p = getItem(604);
		// Compares the first character of property 604. A missing or empty property never matches.
		return p != null && p.getValue().length() > 0 && p.getValue().charAt(0) == level;
	}
	public boolean hasRecordLevelTransaction() { return checkTransLevel('R'); }
	public void setAcceptRequired(boolean value) { acceptRequired = value; }
	public boolean isAcceptRequired() { return acceptRequired; }
	/** A filter (range or locate descriptor) is set on the task. */
	public boolean isFilterActive() { return filter != null; }
	/**
	 * Reads the inner handler's private field, which an enclosing class may access in Java. A
	 * rollback type waiting to be handled means recovery is active.
	 */
	public boolean isRecoveryActive() { return recoveryHandler.rollbackType != null; }
	public void prepareRecovery() { transactionOpened = false; }
	public FieldDescriptor getFilter() { return filter; }
	public FieldDescriptor getCurrentFilter() { return filter; }
	public void setFilter(FieldDescriptor descriptor) { filter = descriptor; }

	// ---- ranges, locates and sorts set by the user ----

	public ArrayList<LocateRange> getRanges() { return ranges; }
	public void setRanges(ArrayList<LocateRange> value) { ranges = value; }
	public ArrayList<LocateRange> getLocates() { return locates; }
	public void setLocates(ArrayList<LocateRange> value) { locates = value; }
	public ArrayList getSorts() { return sorts; }
	public void setSorts(ArrayList value) { sorts = value; }
	public boolean isRangeReset() { return rangeReset; }
	public void setRangeReset(boolean value) { rangeReset = value; }
	public boolean isLocateReset() { return locateReset; }
	public void setLocateReset(boolean value) { locateReset = value; }
	public boolean isSortReset() { return sortReset; }
	public void setSortReset(boolean value) { sortReset = value; }

	/** Closes the open ranges or locates tag with its entries. */
	public void buildRangeXml(StringBuilder xml, ArrayList<LocateRange> list, boolean locate) {
		// The caller must have written the ranges or locates start tag without its closing '>'.
		// Example: one range on field 2 from "x" to "y" appends ><range fld="2" min="x"
		// max="y"/></ranges>.
		xml.append(">");
		for (LocateRange r : list)
			r.appendXml(xml, locate ? "locate" : "range");
		xml.append(locate ? "</locates>" : "</ranges>");
	}

	/** Closes the open sorts tag with its entries. */
	public void buildSortsXml(StringBuilder xml) {
		xml.append(">");
		for (Object entry : sorts) {
			// Every entry of sorts must be a SortEntry, or the cast throws. Each entry becomes a
			// sort with direction A or D.
			SortEntry sort = (SortEntry) entry;
			xml.append("<sort fld=\"").append(sort.getId()).append("\" dir=\"").append(sort.isAscending() ? "A" : "D").append("\"/>");
		}
		xml.append("</sorts>");
	}

	public void applyLocateLimit() {
		// Only a non-empty locate list sets the top record index back to 0.
		if (locates != null && !locates.isEmpty())
			dataView.setTopRecIdx(0);
	}

	/**
	 * Before a sub task locates its records under this task: the locate goes on only while this
	 * task has a current record for the sub task's records to follow, and then the sub task's
	 * locate limit applies.
	 */
	public boolean checkAndApplyLocate(Task subTask) {
		// The check uses the sub task's own parent record, by isOuterRecordSet.
		if (!subTask.isOuterRecordSet())
			return false;
		subTask.applyLocateLimit();
		return true;
	}

	/** How a user sort key orders rows that sort equal: by the index, so that none is dropped. */
	public IndexType getUniqueSort() { return uniqueSort; }

	// the SQL where of the task's main source for a local data view: its text, with a character 1
	// where each variable's value goes, and the variables as "level,index,storage,flag" groups
	private String sqlWhere, sqlWhereVars;

	public String getTextValue() { return sqlWhere; }
	public String getVarIdentifiers() { return sqlWhereVars; }

	// ---- life cycle ----

	public BaseTask startTask(boolean isSessionTask, boolean fromClient, ArgumentList args, FieldDefinition key,
							  boolean interactive) {
		Task startedNow = null;
		// Only the first call does the start work, and started marks it. Later calls go straight
		// to the sub-tasks.
		if (!started) {
			arguments = args;
			started = attached = true; // attached: it is no more a sub-task waiting for its subform control
			startedNow = this;
			setHidden(true); // BaseTask's flag of a started task: its expressions are evaluated here
			opened = true;
			firstCycle = true;
			if (shouldStartInteractive()) // the user's actions (Exit ...), which its menus' entries follow
				getActionManager().applySelection(EventEnablementTable.interactiveEventCodes, true, false);
			// Decided before the data view starts, so initControls and the first full display run
			// only for a form not yet shown.
			boolean showing = getForm() != null && !getForm().isShown();
			if (showing)
				initControls();
			// A task with table configs from taskTables reads its records from the local data view
			// here. Its result is not checked.
			if (!actions.isEmpty())
				startLocalDataView();
			if (showing)
				((TableForm) getForm()).refreshDisplay('F'); // the controls show their properties and the first record
			// Only a root task or a sub-task that is not a subform registers, and only when it has
			// a form.
			if (!isSubform() && getForm() != null)
				registerWithStore(); // the task of its window (ClientManager.getTaskAt); a formless sub-task has none
			ClientManager.getInstance().getEventPump().addInternalEvent(this, 1001); // its task prefix
		}
		// then its sub-tasks that have not started: the program under a main program, a subform opened in its form,
		// which is placed in the subform control that names it, as RunTaskAction places the one the server opens
		for (int i = 0; i < children.getTaskCount(); i++) {
			FormControl control = getForm() == null ? null : ((TableForm) getForm()).findSubformCtrl(children.getTaskAt(i).getTaskId());
			// A child that has already started is not placed again. Every child still gets
			// startTask, which recurses through the whole tree with the same arguments.
			if (control != null && !children.getTaskAt(i).isStarted())
				attachSubform(control);
			children.getTaskAt(i).startTask(isSessionTask, fromClient, args, key, interactive);
		}
		// Null when the task had already started, so the caller can tell whether this call started
		// it.
		return startedNow;
	}

	/**
	 * Starts the data view of a task whose tables are in the local database: builds its plan, opens
	 * its sources and data controls, and reads its first chunk, each through the task's processor.
	 */
	public ConfigValue startLocalDataView() {
		dataController.setUseDataView(true); // its commands run on its local data view, online too
		dataController.getRowController().initialize(this);
		ConfigValue result = dataController.execute(app.command.element.CommandFactory.createWithCode(getTaskTag(), OperationCode.PREPARE));
		// Each step runs only if the one before it returned the default result. The first result
		// that is not the default is returned without running the rest.
		if (result.isDefault())
			result = dataController.execute(app.command.element.CommandFactory.createWithCode(getTaskTag(), OperationCode.INIT_DATA_CONTROL_VIEWS));
		if (result.isDefault())
			result = dataController.execute(app.command.element.CommandFactory.createUserSortFromTask(getTaskTag(), 295, 0, null, 0));
		return result;
	}

	/**
	 * The record suffix's own work (EventDispatcher, after the suffix's handlers): a changed record
	 * of the task's local data is written in the task's transaction, opened for it at the level
	 * of property 207; a transaction at task level ('T') stays open until the task ends (closeTask),
	 * another commits now. False when the local database refused the write. A server
	 * task's changed record joins its view's records the client has left, which the next request carries.
	 */
	public boolean writeChangedRecord() {
		app.field.Record record = dataView.getCurrRec();
		// For a task whose commands do not go to the local view, only this step runs, and the
		// condition below then returns true.
		if (!dataController.isUseDataView() && record != null && record.isChanged())
			dataView.addCurrToDeleted(false);
		// the changed current record, or the one the user deleted, of a task with local data
		if ((record == null || !record.isChanged()) && dataView.getDeletedRec() == null || !dataController.isUseDataView()
				|| !dataController.isTransactional())
			return true;
		char level = transaction.modeChar(true);
		// The transaction is opened only when the store's context is missing or not checked, so an
		// open one is reused.
		if (!isTransactionOpen())
			transaction.openTransaction(level);
		if (level == 'T')
			return transaction.executeLocalUpdates().isDefault();
		return transaction.executeUpdates(true, level, false);
	}

	private boolean isTransactionOpen() {
		FieldDescriptor open = dataController.getStore().getContext();
		// Open means the store's context descriptor exists and is checked.
		return open != null && open.isChecked();
	}

	public void registerWithStore() { ClientManager.getInstance().registerTask(this); }

	public void createForm() {
		if (getForm() == null)
			attachLayoutTo(parentTask2 != null ? parentTask2.getForm() : null);
		opened = true;
	}

	public void initFields() { dataView.invalidateFields(); }
	public void initControls() { refresh(); }
	public void refreshView() { refresh(); }
	public void refreshAfterOpen() { refresh(); firstCycle = false; }
	public void recompute() { dataView.computeCurrRec(); }
	public void resetRecord() { dataView.reset(); }
	public void cancelPendingActions() { getCommandQueue().clear(); }
	public void stop() { stopped = true; }
	public void stopProcessing() { stopping = true; }

	public boolean checkCanClose(boolean quit) {
		// forceClose skips the canClose test. Then closing is refused only while the task is in
		// its flow and this is not a quit, so quit false with inTaskFlow true gives false.
		if (!forceClose && !canClose())
			return false;
		return quit || !inTaskFlow;
	}

	public void closeTask() {
		stopping = true;
		// Children are closed last first, because each child's closeTask removes it from this
		// list; counting down keeps the remaining indexes valid.
		for (int i = children.getTaskCount() - 1; i >= 0; i--)
			children.getTaskAt(i).closeTask();
		// the task's end: its changed record is written, and its open transaction commits; what it can't
		// commit (a write refused) is rolled back
		writeChangedRecord();
		// The commit is tried only when a transaction is still open. The second test sends the
		// abort only if the commit left it open.
		if (isTransactionOpen())
			transaction.executeUpdates(true, transaction.modeChar(true), false);
		if (isTransactionOpen())
			transaction.executeOnTarget(dataController.getViewProcessor(), true, transaction.modeChar(true), 'A', null);
		// The flags are set before the task is removed from the data and from its parent, so
		// isClosing is already true for what follows.
		finished = true;
		opened = false;
		if (taskList != null) {
			taskList.removeFromTasks(this);
			taskList.removeTask(this);
		}
		if (parentTask2 != null)
			parentTask2.children.removeTask(this);
	}

	public void closeDisplay(boolean tableTable, boolean isDataDeleted) {
		// The form is refreshed only when one of the flags is set, but opened is always cleared.
		if (getForm() != null && (tableTable || isDataDeleted))
			refresh();
		opened = false;
	}

	public boolean validateRecord(boolean quiet) { return !dataView.isEmpty(); }
	/** Writes the current record when it changed, as its record suffix does (Recompute saves a subform's record so). */
	public boolean saveRecord(boolean quiet) { if (!writeChangedRecord()) return false; rowChanged = false; dataChanged = false; return true; }

	public boolean hasSubformsToRefresh(boolean onlyVisible) {
		for (int i = 0; i < children.getTaskCount(); i++)
			if (children.getTaskAt(i).isSubform())
				return true;
		return false;
	}

	public boolean refreshSubforms(boolean onlyVisible) {
		boolean refreshed = false;
		for (int i = 0; i < children.getTaskCount(); i++) {
			Task sub = children.getTaskAt(i);
			if (sub.isSubform()) {
				// Each subform child is marked for a full refresh before it refreshes. The result
				// is true if at least one child was a subform.
				refreshChildTask(sub, onlyVisible);
				refreshed = true;
			}
		}
		return refreshed;
	}

	public void refreshChildTask(Task child, boolean onlyVisible) {
		child.setRefreshType('F');
		child.refresh();
	}

	public void applyPictureText(ArgumentList args) {
		arguments = args;
	}

	public ConfigValue getStateSnapshot() {
		// The default value means the current mode is allowed. Otherwise the value carries the
		// mode character.
		return isModeAllowed(getMode()) ? new ConfigValue() : new ConfigValue(String.valueOf(getMode()));
	}

	public void handleResult(ConfigValue result, boolean refresh) {
		if (!result.isDefault())
			Logger.getInstance().logDev("Task " + getTaskId() + " result: " + result.getResolved());
		if (refresh)
			refresh();
	}

	/** A message for the status line (a verify with display "S"): shown on the status route (ClientManager.showStatus) and kept as the status text. */
	public void showMessage(String text) {
		app.bridge.ClientManager.showStatus(this, text, false);
		app.bridge.ClientManager.setStatusText(text);
	}

	/** Appends this task's state for the server: its data view with its ranges, locates and sorts. */
	public void appendTaskXml(StringBuilder builder) {
		dataView.buildXml(builder);
	}

	/** The task's recovery after a failed server request: what to do and how to roll back. */
	public class RecoveryHandler {
		private RollbackCommand.RollbackType rollbackType;

		public char getAction(boolean clear) {
			// Example: ROLLBACK gives 'R', any other type gives 'C', and no type gives 'N'. With
			// clear, the type is dropped after it is read, so a second call returns 'N'.
			char action = rollbackType == null ? 'N' : rollbackType == RollbackCommand.RollbackType.ROLLBACK ? 'R' : 'C';
			if (clear)
				rollbackType = null;
			return action;
		}

		public void setRollbackType(RollbackCommand.RollbackType type) {
			rollbackType = type;
		}

		public void handle(Holder<Boolean> done) {
			// The rollback runs at most once, because the type is cleared after it. done is always
			// set, whether or not there was anything to roll back.
			if (rollbackType != null) {
				getCommandRunner().execute(rollbackType);
				rollbackType = null;
			}
			done.value = true;
		}
	}

	/** Runs the task's own commands: a rollback or a navigation on the task. */
	public class CommandRunner {
		public ConfigValue runCommand(char code) {
			return dataController.execute(app.command.element.CommandFactory.createCharCommand(code, getTaskTag(), false, code));
		}

		public ConfigValue runCommand(RollbackCommand.RollbackType type) {
			return execute(type);
		}

		public ConfigValue execute(RollbackCommand.RollbackType type) {
			// The flag is cleared before the rollback command runs, so hasTransaction is false
			// afterwards whatever the command returns.
			transactionOpened = false;
			return dataController.execute(app.command.element.CommandFactory.createRollback(getTaskTag(), type));
		}

		public void handleRollback(RollbackCommand.RollbackType type) {
			execute(type);
		}
	}

	/** The key that links a sub-task to its parent's record. */
	public class LinkInfo {
		public String getKey() {
			return linkKey;
		}
	}

	private final RecoveryHandler recoveryHandler = new RecoveryHandler();
	private final CommandRunner commandRunner = new CommandRunner();
	private final LinkInfo linkInfo = new LinkInfo();

	public RecoveryHandler getRecoveryHandler() { return recoveryHandler; }
	public CommandRunner getCommandRunner() { return commandRunner; }
	/**
	 * Null when the task has no link key.
	 */
	public LinkInfo getLinkInfo() { return linkKey != null ? linkInfo : null; }
	public Task getDefinition() { return this; }
	public Task getTaskState() { return this; }
	public TaskHandler getRefresher() { return view; }
	public DataView getChunkHandler() { return dataView; }
	public DataView getCursor() { return dataView; }
	public FlowMonitorQueue getFlowMonitor() { return FlowMonitorQueue.getInstance(); }
	public MGData getTaskContext() { return taskList; }
	public int getContext() { return getIndex(); }
	public EventEnablementTable getActionManager() { return (EventEnablementTable) getStateHolder(); }
	public EventEnablementTable getMenus() { return (EventEnablementTable) getStateHolder(); }
	public FormControl getSubformCtrl() { return subformControl; }
	public Property getProp(int id) { return getItem(id); }
	public void setProp(int id, String value) { setAttributeValue(id, value); }
	public void setOriginalMode(String value) { originalMode = value.charAt(0); }
	public int getTaskDepth() { return getDepth(); }
	public boolean isStarted() { return started; }
	public boolean isAborting() { return stopping && !finished; }
	public Form getParentTaskForm() { return parentTask2 != null ? parentTask2.getForm() : null; }
	public ControlBase getFirstControl() { return getForm() != null && getForm().getControlCount() > 0 ? getForm().getControlAt(0) : null; }

	// the direction of a move in the form ('N' next, 'P' previous, ' ' none) and an action waiting for it
	private char direction = ' ', pendingAction = ' ';

	public void setDirection(char value) { direction = value; }

	// set while a field of the task is shown with its HTML formatting expanded
	private boolean expanded;

	public void setExpanded(boolean value) { expanded = value; }
	public boolean isExpanded() { return expanded; }

	public int getRowCount() { return dataView.getSize(); }

	/** The 1-based index of the current record in the data view, kept within min and max. */
	public int getRowIndexOffset(int min, int max) {
		// without a current record the index is MIN_VALUE, which gives min
		long position = (long) dataView.getCurrRecIdx() + 1;
		// position is a long, so adding 1 to Integer.MAX_VALUE does not overflow. Example: index 4
		// with min 1 and max 3 gives 5, clamped to 3.
		return (int) Math.max(min, Math.min(max, position));
	}

	/** The position in the server's view of the record at the given index of the data view. */
	public int getGlobalFieldIndex(int recordIndex) {
		// Example: an offset of 20 puts record 0 at position 21.
		return offset.value + recordIndex + 1;
	}

	/**
	 * The number an expression addresses a variable by: the fields of this task come first, then
	 * those of its parent task and so on; level counts the generations up to the variable's task.
	 */
	public int getRecordNumber(int level, int varNumber) {
		int number = varNumber;
		BaseTask t = this;
		// Example: level 2 and variable 3, with 5 fields in this task and 4 in its parent, gives 3
		// + 5 + 4 = 12. The walk stops early when the task chain is shorter than level.
		for (int i = 0; i < level && t != null; i++, t = t.getParentTask())
			number += t.getItemCount();
		return number;
	}

	/** The number of a variable of this task, which a link names by its number alone. */
	public int getLinkRecordNumber(int varNumber) {
		return getRecordNumber(0, varNumber);
	}

	/** The 1-based position of the named field in the task, 0 when the task has no such field. */
	public int getFieldOffset(String name) {
		FieldDefinition field = findFieldByName(name);
		// Field indexes are 0-based, so the first field gives 1.
		return field != null ? field.getIndex() + 1 : 0;
	}

	/**
	 * The number of generations from this task up through its parent tasks, this task counted;
	 * a main program at the top counts only with withMainProgram (expressions reach it apart).
	 */
	public int getTaskCount(boolean withMainProgram) {
		int count = 0;
		for (BaseTask t = this; t != null; t = t.getParentTask())
			if (withMainProgram || t.getParentTask() != null || !t.isMainProgram())
				count++;
		return count;
	}

	/** Fills the path with this task and its parent tasks, generation by generation. */
	public void fillTaskPath(Task[] path, boolean withMainProgram) {
		BaseTask t = this;
		// i moves only when a task is stored, so skipped tasks leave no gap. Filling stops when
		// the array is full or the chain ends, and every parent must be a Task for the cast.
		for (int i = 0; i < path.length && t != null; t = t.getParentTask()) {
			if (withMainProgram || t.getParentTask() != null || !t.isMainProgram())
				path[i++] = (Task) t;
		}
	}
	public FieldDefinition findFieldByName(String name) { return (FieldDefinition) dataView.getFieldByName(name); }
	public char getPendingAction() { return pendingAction; }
	public void clearPendingAction() { pendingAction = ' '; }
}
