/*
 * Runs the life cycle of a subform task: loading, choosing its mode, binding it to a form control,
 * resuming, passing values between fields and tearing it down, each as an override called on one
 * task. onLoad refreshes properties, validates the window type and builds the form, fields, event
 * handlers and controls, returning early when any step yields a non-default ConfigValue. onResume
 * queues internal events and sends row commands for nested subform controls that have no target
 * task yet. onAttach and onTaskChange add and remove the task as a listener on a source task's
 * selected fields, and onDisplayEvent copies values between parameter fields and message
 * arguments.
 */
package app.gui.subform;

import app.client.ClientManager;
import app.client.SyncSession.TaskMode;
import app.command.element.CommandFactory;
import app.command.element.RowCommand;
import app.command3.ConfigValue;
import app.common.CommonUtils;
import app.common.ExitReason;
import app.common.FieldType;
import app.common.Filter2;
import app.common.MessageCatalog;
import app.common.TransactionState;
import app.data.query.FormControl;
import app.data.query.Property;
import app.data.query.TableForm;
import app.data.view.FieldsTable;
import app.data.view.RowOperation;
import app.dataview.DataProcessor;
import app.event.Event;
import app.event.RTEvent;
import app.expression.ExpressionEvaluator;
import app.field.DataView;
import app.field.FieldDefinition;
import app.field.FieldTable;
import app.field.Record;
import app.links.Argument;
import app.links.ArgumentList;
import app.task.schedule.BaseTask;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.TextUtils;
import com.torrazo.unipaas.gui.ControlType;
import com.torrazo.unipaas.gui.SubformType;
import com.torrazo.unipaas.gui.WindowType;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.NoOpMenuListener;

import java.util.HashSet;
import java.util.List;

public class SubformHandler extends TaskHandler {
    // counter for the generated ids
    protected static long lastId = 1000000000L;

    @Override
    public Task getParentTask(Task task) {
        // Uses the task of the processor's parent view when there is one, so a task without a
        // parent view is its own parent.
        return (task.getDataController().getProcessor().getParentView() != null) ?
                task.getDataController().getProcessor().getParentView().getTask() :
                task;
    }

    @Override
    public DataProcessor getContext(Task task) {
        // A task of local data runs its commands on its local data view.
        return task.getDataController().getViewProcessor();
    }

    @Override
    public void markBusy(Task task) {
        // Only clears the task's row-changed flag; getNavigation sets the same flag again.
        task.setRowChanged(false);
    }

    void copyValue(FieldDefinition src, FieldDefinition dest) {
        // Converts the source value from the source type to the destination type before comparing,
        // so values of different types are compared in the destination's terms.
        String destValueString = Argument.convertValue(src.getValue(false), src.getType(), dest.getType());
        // Writes only when the source was modified and its converted value or null state differs
        // from the destination's, so an unchanged or equal value leaves the destination and its
        // display alone.
        if (src.isModified() && !ExpressionEvaluator.isEqualValues(destValueString, src.isNull(), dest.getType(), dest.getValue(false), dest.isNull(), dest.getType())) {
            dest.setValueSimple(destValueString, false, true, true, false);
            dest.refreshDisplay();
        }
    }

    @Override
    public ConfigValue onLoad(Task task) {
        Property.refresh(task, 207);
        Property.refresh(task, 619);
        // A non-default snapshot ends loading before any dialog, window check or form creation
        // takes place.
        ConfigValue result = task.getStateSnapshot();
        if (!result.isDefault()) {
            return result;
        }
        showDialog(task, 303, new NoOpMenuListener());
        if (task.getLinkedField() != null) {
            ((TableForm) task.getForm()).setLinkedField(task.getLinkedField());
        }
        // The window type is checked before super.onLoad, so a disallowed type stops loading
        // before the base class runs.
        result = validateWindowMode(task);
        if (!result.isDefault()) {
            return result;
        }
        result = super.onLoad(task);
        if (!result.isDefault()) {
            return result;
        }
        updateModalState(task);
        // The form is created before fields, event handlers and controls are initialised, in that
        // order.
        task.createForm();

        task.initFields();
        task.getEventHandlers().init();
        task.initControls();

        Property g1 = task.getProperty(604);
        if (g1 != null) {
            // charAt(0) needs a non-empty studioValue; the first character is read as a
            // transaction state code.
            TransactionState state = TransactionState.fromCode(g1.studioValue.charAt(0));
            // Any state other than NONE is stored as PHYSICAL, so only two codes can be written
            // back into property 604.
            if (state != TransactionState.NONE) {
                state = TransactionState.PHYSICAL;
            }
            task.setProperty(604, Integer.toString(state.getCode()));
        }

        Property.refresh(task, 592);
        Property.refresh(task, 446);
        Property.refresh(task, 465);
        return result;
    }

    @Override
    public void applyState(Task task) {
        ((DataView) task.getDataView()).evaluateChunkSize();
        super.applyState(task);
    }

    private boolean isAvailableSubform(Task task) {
        // A task counts as available only while it is neither attached nor finished.
        return !task.isAttached() && !task.isFinished();
    }

    @Override
    public void onBindData(Task task, FormControl control) {
        Filter2<Task> taskFilter = new Filter2<Task>() {
            @Override
            public boolean accept(Task task) {
                return isAvailableSubform(task);
            }
        };

        List<Task> awaitingTasks = DataManager.getInstance().findTasks(taskFilter);

        // Exactly one available task must exist; with zero or several the assertion reports its
        // message, and only then is the first one bound.
        CommonUtils.assertWithMessage("Only 1 subform can be opened each time", awaitingTasks.size() == 1);
        Task subTask = awaitingTasks.get(0);
        control.lookupField(subTask.getTaskId());

        // Links the waiting task to the control that looked up its task id.
        subTask.setSubformControl(control);
    }

    @Override
    public ConfigValue getIdleState(Task task) {
        // The mode is saved before resolveMode, which may change it, so the two can be compared
        // afterwards.
        char startingMode = task.getMode();
        task.getProperty(197).clearRefreshing();
        ConfigValue result = resolveMode(task);
        Record record = ((DataView) task.getDataView()).getCurrRec();
        //clean up after the modifications (if needed).
        if ((startingMode != task.getMode()) && (record != null)) {
            // Switching into 'C' turns the current record into a new row pending INSERT; switching
            // to any other mode rolls the record back to its original values with no pending
            // operation.
            if (task.getMode() == 'C') {
                record.markNew();
                record.setOperation(RowOperation.INSERT);
            } else {
                record.resetToOriginal();
                record.setOperation(RowOperation.NONE);
            }
        }
        return result;
    }

    ConfigValue resolveMode(Task task) {
        ConfigValue result = ConfigValue.EMPTY;
        Property.refresh(task, 197);
        // An embedded task whose property 197 starts with 'P' is marked as a parent before its
        // mode is resolved.
        if (task.isEmbedded() && task.getProperty(197).studioValue.charAt(0) == 'P') {
            task.setAsParent(true);
        }

        char taskMode = task.getMode();
        if (taskMode == 'P') { // take the mode from the origin task
            taskMode = task.getOriginTask().getMode();
            task.setMode(taskMode);
        }
        // A disallowed mode returns a ConfigValue carrying the mode-not-allowed message and
        // applies nothing; the mode set from the origin task stays on the task.
        if (!task.isModeAllowed(taskMode)) {
            result = new ConfigValue(MessageCatalog.rtStrModeNotallowed);
        } else {
            task.applyMode(taskMode);
            if (!task.isBatch()) {
                // For non-batch tasks property 206 is "0" in mode 'D' and "1" in every other mode.
                task.setProperty(206, (taskMode == 'D') ? "0" : "1");
            }
        }
        return result;
    }

    void updateModalState(Task task) {
        MGData mgData = task.getTaskList();
        // A partial task list keeps its old data and forces the form to open modal.
        if (mgData.isPartial()) {
            mgData.setKeepOldData(true);
            if (task.getForm() != null) {
                task.getForm().setWindowType(WindowType.MODAL);
            }
        } else {
            // Otherwise only a non-embedded task with a form decides, keeping old data exactly
            // when its window is modal; embedded tasks leave the setting untouched.
            if (!task.isEmbedded() && (task.getForm() != null)) {
                mgData.setKeepOldData(task.getForm().getWindowType() == WindowType.MODAL);
            }
        }
    }

    private ConfigValue validateWindowMode(Task task) {
        ConfigValue result = ConfigValue.EMPTY;
        // A task without a form passes with EMPTY.
        if (task.getForm() != null) {
            WindowType windowType = task.getForm().getWindowType();
            boolean mdiMode = isMdiMode(windowType);
            // The task at index 0 serves as the frame that FIT_TO_MDI and MDI_CHILD windows need.
            BaseTask baseTask = DataManager.getInstance().getTask(0);

            if (mdiMode) {
                if (windowType == WindowType.FIT_TO_MDI || windowType == WindowType.MDI_CHILD) {
                    // Those two types fail when that task is missing or has no open window; the
                    // other listed types pass as they are.
                    if (baseTask == null || !baseTask.isOpenWin()) {
                        result = new ConfigValue(MessageCatalog.dnErrMdiFrameIsnotOpened);
                    }
                }
            } else {
                // Any window type outside the set from getMdiModes is rejected.
                result = new ConfigValue(MessageCatalog.ditdefStrErrWindowType);
            }
        }
        return result;
    }

    private static HashSet<WindowType> getMdiModes() {
        // Builds a new set on every call holding the eight accepted window types.
        HashSet<WindowType> mdiModes = new HashSet<>();
        mdiModes.add(WindowType.SDI);
        mdiModes.add(WindowType.CHILD_WINDOW);
        mdiModes.add(WindowType.FLOATING);
        mdiModes.add(WindowType.MODAL);
        mdiModes.add(WindowType.TOOL);
        mdiModes.add(WindowType.FIT_TO_MDI);
        mdiModes.add(WindowType.MDI_CHILD);
        mdiModes.add(WindowType.MDI_FRAME);
        return mdiModes;
    }

    static boolean isMdiMode(WindowType windowType) {
        return getMdiModes().contains(windowType);
    }

    @Override
    public boolean canHandle(RTEvent rtEvent) {
        // Handles only internal events ('I') whose internal id is 1008.
        return (rtEvent.getEventType() == 'I') && (rtEvent.getInternalId() == 1008);
    }

    @Override
    public boolean isInteractive(int handle) {
        return true;
    }

    @Override
    public ConfigValue getNavigation(Task task) {
        ConfigValue result = super.getNavigation(task);
        // Only a default navigation result queues internal event 1001 and flags the row as
        // changed.
        if (result.isDefault()) {
            ClientManager.getInstance().getEventPump().addInternalEvent(task, 1001);
            task.setRowChanged(true);
        }
        return result;
    }

    @Override
    public void onReset(Task task) {
        // A task with an origin takes its origin task as its parent.
        if (task.hasOrigin()) {
            task.setParentTask((BaseTask) task.getOriginTask());
        }
    }

    @Override
    public void onPause(Task task) {
        TableForm form = (TableForm) task.getForm();
        // Forms are activated only when present; a task without a form does nothing.
        if (form != null) {
            app.bridge.ClientManager.activateForm(form);
        }
    }

    @Override
    public void onAttach(Task task) {
        // A link key is taken only when link info exists and its key is non-empty; then the task
        // starts listening to its source task's selected fields.
        if ((task.getLinkInfo() != null) && (!TextUtils.isNullOrEmpty(task.getLinkInfo().getKey()))) {
            task.setLinkKey(task.getLinkInfo().getKey());
            refreshSubformRows(task);
        }
    }

    @Override
    public void onTaskChange(Task task, Task prevTask) {
        FieldsTable<FieldDefinition> entries = ((FieldTable<FieldDefinition>) task.getDataView().getFields());
        // Undoes refreshSubformRows for the previous task: each selected id indexes a field in
        // this task's table, and the previous task is removed as its listener.
        if ((prevTask != null) && (prevTask.getSelectedIds() != null)) {
            int[] rows = prevTask.getSelectedIds();
            for (int row : rows) {
                entries.getField(row).removeListener(prevTask);
            }
        }
    }

    @Override
    public void onDetach(Task task) {
        // Detaching raises internal event 33 with a cancel reason that does no rollback.
        ClientManager.getInstance().getEventPump().handleInternalEventWithReason(task, 33, ExitReason.CANCEL_WITH_NO_ROLLBACK);
    }

    private void refreshSubformRows(Task task) {
        // Nothing is attached without a source task or without selected ids.
        if (task.getSourceTask() == null) {
            return;
        }
        FieldsTable<FieldDefinition> sourceTable = ((FieldTable<FieldDefinition>) task.getSourceTask().getDataView().getFields());
        int[] rows = task.getSelectedIds();
        if (rows == null) {
            return;
        }
        // Attaches the task to each selected field of the source task.
        for (int row : rows) {
            // Selected ids index fields in the source task's table, not this task's.
            FieldDefinition field = sourceTable.getField(row);
            ((FieldDefinition) field).attachListener(task);
        }
    }

    @Override
    public void onDisplayChanged(Task task, boolean displayChanged) {
        TableForm form = (TableForm) task.getForm();
        if (form != null) {
            // The form is taken out of the pending list before the pending forms are opened, and
            // is then opened on its own.
            app.bridge.ClientManager.getPendingForms().remove(form);
            app.bridge.ClientManager.openPendingForms(displayChanged);
            app.bridge.ClientManager.openForm(form);
        }
    }

    @Override
    public void onDisplayEvent(Task task, ArgumentList messageFields) {
        FieldsTable<FieldDefinition> entries = ((FieldTable<FieldDefinition>) task.getDataView().getFields());
        int messageCount = 0;
        if (messageFields != null) {
            messageCount = messageFields.getCount();
        }
        boolean recordPresent = ((DataView) task.getDataView()).hasRecomputedRmField();
        if (messageCount > 0) {
            int subformFieldCount = ((DataView) task.getDataView()).getRmPosEnd();
            // The end position is exclusive: with start 3, end 7, parameters at 4 and 6 and two
            // arguments, field 4 gets argument 0 and field 6 gets argument 1.
            int firstRecordField = ((DataView) task.getDataView()).getRmPosStart();
            // Walks fields from getRmPosStart up to getRmPosEnd, taking one argument for each
            // subform parameter until the arguments run out; skipped arguments still use up their
            // slot.
            for (int i = firstRecordField, j = 0; i < subformFieldCount && j < messageCount; i++) {
                FieldDefinition entry = entries.getField(i);
                if (entry.isParameter()) {
                    Argument argument = messageFields.getArgument(j++);
                    if (!argument.isSkip()) {
                        FieldDefinition sourceField = argument.getValue();
                        if (sourceField != null) {
                            // The value moves from the task's parameter field into the argument's
                            // field, not the other way round.
                            copyValue(entry, sourceField);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void setEventValue(Task task, FieldDefinition field) {
        // A return expression of 0 or a null field leaves the field untouched.
        if (task.getReturnExpression() != 0 && field != null) {
            FieldType pictureType = FieldType.NONE;
            // Only BLOB_VECTOR fields pass their cells type as the picture type; all other types
            // pass NONE.
            if (field.getType() == FieldType.BLOB_VECTOR) {
                pictureType = field.getCellsType();
            }
            Holder<Boolean> notInRange = new Holder<>(false);
            String newValue = task.evaluateExpression(task.getReturnExpression(), field.getType(), field.getPicture(), false, pictureType, true, notInRange);
            // A result in range is written as the value; otherwise the field is marked dirty
            // and stops using its database value.
            if (!notInRange.value) {
                field.setValueSimple(newValue, false, true, true, false);
            } else {
                field.markDirty(true, true);
                field.setUseDbValue(false);
            }
            field.refreshDisplay();
        }
    }

    @Override
    public String filterText(Task task, String displayText, Event event) {
        // The shown text is ignored; the result is the value of the property whose id is the
        // event's internal id.
        return task.getProperty(event.getInternalId()).getValue();
    }

    @Override
    public void onActivate(Task task) {
        // The data view is refreshed only when the task reports that a refresh is required.
        if (task.isRefreshRequired()) {
            ((DataView) task.getDataView()).refresh();
        }
    }

    @Override
    public void onResume(Task task) {
        // A task without a form, or one already finished, falls back to the base resume.
        if ((task.getForm() == null) || task.isFinished()) {
            super.onResume(task);
            return;
        }

        ((TableForm) (task.getForm())).setSorting(true);

        task.setPhase(RefreshMode.FIRST_TIME);
        // The scope pushed here is popped at the end whether or not execution was stopped, so the
        // event pump's scopes stay balanced.
        ClientManager.getInstance().getEventPump().pushScope();
        ClientManager.getInstance().getEventPump().handleInternalEvent(task, 1003, task.isEmbedded());
        // Stopping execution during event 1003 skips the read-only switch, the row commands and
        // the embedded layout, but the phase still moves on to SET_FOCUS.
        if (!ClientManager.getInstance().getEventPump().isStopExecution()) {
            task.setReadOnly(true);
            prepareRowCommands(task);
            if (task.isEmbedded()) {
                task.getForm().executeLayout();
                ClientManager.getInstance().getEventPump().addInternalEvent(task, 1004);
            }
        }
        task.setPhase(RefreshMode.SET_FOCUS);
        (ClientManager.getInstance().getEventPump()).popScope();
    }

    private void prepareRowCommands(Task task) {
        Filter2<ControlBase> subformFilter = new Filter2<ControlBase>() {
            @Override
            public boolean accept(ControlBase controlBase) {
                return isNestedSubform(controlBase);
            }
        };
        Iterable<ControlBase> controls = task.getForm().getControlList().filter(subformFilter);
        for (ControlBase guiControl : controls) {
            FormControl control = (FormControl) guiControl;
            // Controls that already have a subform task are skipped; only the others get a row
            // command.
            Task subformTask = control.getSubformTarget();
            if (subformTask != null) {
                continue;
            }
            RowCommand rowCmd = CommandFactory.createRow(task.getTaskId(), control.getLayoutIndex());
            task.getTaskList().getCommands().add(rowCmd);
            // Commands are sent once per control handled, right after each row command is added.
            task.getDataSource().send(TaskMode.ONLY_COMMANDS);
        }
    }

    private boolean isNestedSubform(ControlBase controlBase) {
        // A subform control qualifies only when property 156 names a subform type other than
        // CTRL_SUBFORM_NONE.
        boolean result = controlBase.getCtrlType() == ControlType.CTRL_TYPE_SUBFORM &&
                SubformType.fromValue(controlBase.getProp(156).getValueInt()) != SubformType.CTRL_SUBFORM_NONE;

        // a subform that takes its content from a range or a computed property is skipped
        if (result && ((FormControl) controlBase).getRefreshOn() != null && !controlBase.getPropFlag(472, false)) {
            // When a refresh-on value is set and flag 472 is off, a range expression, a range
            // value or an expression on property 61 excludes the control.
            Property property = controlBase.getProp(61);
            if (controlBase.hasRangeExpression() || controlBase.getRangeValue(false) != null || property.hasExpression()) {
                return false;
            }
        }
        return result;
    }

    @Override
    public void setFlags(Task task, boolean setFocus, boolean handleExtForm) {
        // Embedded tasks skip the base flag handling altogether.
        if (!task.isEmbedded()) {
            super.setFlags(task, setFocus, handleExtForm);
        }
    }

    @Override
    public String translateText(String text) {
        // The text is ignored; each call increments the shared static counter and returns it, so
        // the first call gives "1000000001".
        return Long.toString(lastId += 1L);
    }

    @Override
    public boolean canClose(Task task) {
        // Subform tasks always refuse to close through this check.
        return false;
    }

    @Override
    public void onUpdate(Task task, ArgumentList argumentList) {
        task.setArguments(argumentList);
    }
}
