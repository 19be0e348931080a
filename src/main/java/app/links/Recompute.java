/*
 * Describes one field's recompute: the owning field, what depends on it, and whether it runs
 * locally or on the server. refill reads a fld element from the shared client XML reader. The
 * opening fld tag sets the owning field and mode, and the nested fld, link and dcvalues children
 * become inner objects, along with optional control and properties tables. execute then either
 * queues a server recompute command and refreshes child tasks, or applies the tables and each
 * inner object on the client, with the record in batch mode throughout.
 */
package app.links;

import android.util.SparseArray;

import app.client.ClientManager;
import app.client.SyncSession.TaskMode;
import app.client.TaskQueue;
import app.command.element.CommandFactory;
import app.command3.FlowMonitorQueue;
import app.common.Logger;
import app.common.XmlLoader;
import app.data.query.FormControl;
import app.data.query.TableForm;
import app.device.xml.XmlParser;
import app.field.DataView;
import app.field.FieldDefinition;
import app.field.FieldTable;
import app.field.Record;
import app.gui.subform.Task;
import app.gui.subform.TaskList;
import app.server.session.ServerSession;

import java.util.ArrayList;

public class Recompute  {
    /**
     * Each constant adds itself to the registry under its code while it is being constructed, so
     * fromCode can map a code back once the enum is loaded. A code that no constant registered
     * returns null.
     */
    public enum RecomputeMode
    {
        CLIENT(67), SERVER_ON_CHANGE(79);

        private RecomputeMode(int code)
        {
            getRegistry().put(code, this);
        }
        static public RecomputeMode fromCode(int code) { return getRegistry().get(code); }
		
        /**
         * The map is created lazily because the constants are constructed before any later static
         * initialiser would run. The double check under the class lock creates it once.
         */
        static private SparseArray<RecomputeMode> getRegistry()
        {
            if(registry == null)
                synchronized (RecomputeMode.class)
                   	{
            			if (registry == null)
            				registry = new SparseArray<RecomputeMode>();
                	}
            return registry;
        }

        static private SparseArray<RecomputeMode> registry;
    }

    private com.torrazo.unipaas.management.gui.PropTable propertiesWindow;
    private com.torrazo.unipaas.management.gui.PropTable controlWindow;
    private FieldDefinition _form;
    public RecomputeMode mode; //mode of a recomputation, how the recomputation needs to be performed
    private Task currentTask;
    private ArrayList innerObjects; //array of inner element
    private ArrayList<Task> tasks; //child tasks
    private boolean subFormRecompute;  //sub form recompute
    private boolean hasLinkRecomputes;
    /**
     * refill sets this back to true. While it is true, the next fld tag is the owning field's
     * opening tag, which ends with ">", and every fld tag after it is a self-closing dependent
     * ending with "/>".
     */
    private boolean firstPass = true;

    public Recompute() {
    }

    public FieldDefinition getForm() {
        return _form;
    }

    public Recompute.RecomputeMode getMode() {
        return mode;
    }

    public Task getCurrentTask() {
        return currentTask;
    }

    /**
     * Any mode other than CLIENT counts as server mode, and that includes null.
     */
    public boolean isServerMode() {
        return ((getMode() == RecomputeMode.CLIENT) ? false : true);
    }

    /**
     * Reads the attributes of a self-closing link tag and queues the task's link with the given
     * id, to be evaluated when the field is recomputed.
     */
    private void fillLink(XmlParser source, DataView table) {
        int closeTagPos = source.getXml().indexOf("/>", source.getPosition());
        if (closeTagPos == -1 || closeTagPos >= source.getXml().length()) {
            Logger.getInstance().logErrorDetailed("in Recompute.fillLink() out of bounds");
             return;
        }
        // Skips to just after the word link so that only the attribute text is left to split.
        source.skip(source.readText(closeTagPos).indexOf("link") + "link".length());

        ArrayList<String> tokens = XmlParser.splitTokensDefault(source.readText(closeTagPos), "\"");
        String name, value;
        for (int i = 0; i < tokens.size(); i += 2)
        {
            name = tokens.get(i);
            value = tokens.get(i + 1);

            if (name.equals("id")) {
                // The id indexes the current task's links. The entry found becomes an inner
                // object, which execute evaluates if it is a TableEntry.
                addInnerObject(getCurrentTask().getLinks().getEntry(XmlParser.parseIntTrimmed(value)));
            } else {
                Logger.getInstance().logErrorDetailed("There is no such tag in Recompute class. Insert case to Recompute.fillLink for "+ name);
            }
        }
        source.setPosition(closeTagPos + "/>".length());

    }

    public void setForm(FieldDefinition fieldDesc) {
        _form = fieldDesc;
    }

    public void setCurrentTask(Task task) {
        currentTask = task;
    }

    public void setMode(RecomputeMode mode) {
        this.mode = mode;
    }

    /**
     * The shared reader must sit at this recompute's opening fld tag. Resetting firstPass makes
     * that first fld tag define the owning field, and the loop runs until parseTag returns false
     * at "/fld" or at an unknown tag.
     */
    public void refill(DataView table,  Task task) {
        boolean result;
        XmlParser source = ClientManager.getInstance().getXmlReader();

        setCurrentTask(task);
        
        firstPass = true;

        do {
            result = parseTag(source, source.readTagName(), table);
        } while (result);

    }

    private boolean parseTag(XmlParser source, String tagName, DataView table) {
        if (tagName.equals("fld")) {
        	// Both branches call fillField, but only the first clears firstPass afterwards. That
        	// way fillField and initElements still see true while the opening tag is read.
        	if (firstPass) {
        		fillField(source, table);
        		firstPass = false;
        	}
            else {
                fillField(source, table);
            }
        } else if(tagName.equals("link")) {
            fillLink(source, table);
        } else if (tagName.equals("control")) {
            if (controlWindow == null) {
                controlWindow = new com.torrazo.unipaas.management.gui.PropTable();
            }
            controlWindow.fillFromDoc(getCurrentTask());
            if (controlWindow.getControl() != null && controlWindow.getControl().isIndexed() && getForm().isVirtual() && !getForm().hasInitializer())
                getForm().setNullAllowed(true);


        } else if (tagName.equals("propertiesForm"))  {
            if (propertiesWindow == null) {
                propertiesWindow = new com.torrazo.unipaas.management.gui.PropTable();
            }
            propertiesWindow.fillFromDoc(getCurrentTask());

        } else if(tagName.equals("/fld")) {
            source.skipTagEnd();

            return false;
        } else if(tagName.equals("dcvalues")) {
            // The element text is parsed with a DitHandler, and the condition it builds is kept as
            // an inner object for the client path.
            String dcvalues = source.readElement();

            DitHandler dithandler = new DitHandler(getCurrentTask());
            XmlLoader.parseText(dcvalues, dithandler);

            ConditionCheck condition = dithandler.getCondition();

            addInnerObject(condition);

        } else {
            // An unknown tag is logged, and it also ends parsing of this field.
            Logger.getInstance().logErrorDetailed("There is no such tag in Recompute. Insert else if to Recompute.initInnerObjects for "+ tagName);
            return false;
        }

        return true;
    }

    public void removeTask(Task task) {
        tasks.remove(task);
    }

    private void addInnerObject(Object object) {
        if (innerObjects == null) {
            innerObjects = new ArrayList();
        }
        innerObjects.add(object);
    }

    private void fillField(XmlParser source, DataView table) {
        // The opening fld tag ends with ">" because children follow, while dependent fld tags are
        // self-closing. So both the search and the later step of 1 or 2 characters follow
        // firstPass.
        int closeTagPos = source.getXml().indexOf(firstPass ? ">" : "/>", source.getPosition());
        if (closeTagPos == -1 || closeTagPos >= source.getXml().length()) {
            Logger.getInstance().logErrorDetailed("in Command.FillData() out of bounds");
            return;
        }

        source.skip(source.readText(closeTagPos).indexOf("fld") + "fld".length());

        ArrayList<String> tokens = XmlParser.splitTokensDefault( source.readText(closeTagPos), "\"");

        initElements(tokens, table);

        source.setPosition(closeTagPos + (firstPass ? 1 : 2));
    }

    private void initElements(ArrayList<String> tokens, DataView table) {
        String name, value;

        FieldDefinition field;
        for (int i = 0; i < tokens.size(); i += 2) {
            name = tokens.get(i);
            value = tokens.get(i + 1);

            if (name.equals("id"))
            {
                // On the first pass the field becomes the owner and gets this recompute as its
                // data link. On later passes the field is refreshed and kept as a dependent.
                field = (FieldDefinition) table.getField(XmlParser.parseIntTrimmed(value));
                if (firstPass) {
                    setForm(field);
                    getForm().setDataLink(this);
                } else {
                    field.onRefresh();
                    addInnerObject(field);
                }
            } else if(name.equals("recompute_by")) {
                // The first character's code is looked up: 'C' is 67 as a Java char, so a value
                // starting with C maps to CLIENT. An unregistered character gives a null mode.
                setMode(RecomputeMode.fromCode(value.charAt(0)));
            } else if (name.equals("sub_form_recomp")) {
                subFormRecompute = true;
            } else if (name.equals("has_link_recomputes")) {
                hasLinkRecomputes = true;
            } else if (name.equals("name")) {
                // ignore
            } else {
                Logger.getInstance().logErrorDetailed("There is no such tag in Recompute class. Insert case to Recompute.initElements for "+ name);
            }
        }
    }

    /**
     * The record stays in batch mode for the whole recompute. The finally block ends the batch and
     * leaves batch mode even if a step throws.
     */
    public void execute(Record record) {
        TaskQueue queue;
        boolean needHandling;

        queue = getCurrentTask().getTaskList().getCommands();
        try {
            record.setBatchMode(true);
            // && binds tighter than ||, so this reads as hasLinkRecomputes || (interactive &&
            // hasPendingTasks()). The pending check, and with it the loading of child tasks, runs
            // only for interactive tasks when there are no link recomputes.
            needHandling = hasLinkRecomputes || getCurrentTask().isInteractive()  && hasPendingTasks();
            // A null mode also takes this path when handling is needed. CLIENT mode, or no need
            // for handling, takes the client path.
            if(getMode() != RecomputeMode.CLIENT && needHandling) {
                // Without a sub-form recompute this stays false, so the recompute command is always
                // sent to the server.
                boolean subFormSaved = subFormRecompute;
                // Cleared before the save so that the isSkipGlobal check below sees only what was
                // set after this point.
                getCurrentTask().setSkipGlobal(false);

                //If recompute is sub form data, validate and save the record
                if(subFormSaved) {
                    // A save is tried only after validation succeeds. If the save succeeds, the
                    // server is not asked to recompute.
                    subFormSaved = getCurrentTask().validateRecord(true);

                    if(subFormSaved) {
                        subFormSaved = getCurrentTask().saveRecord(true);
                    }
                }
                // If validation or save failed, or none was tried, the server is asked to recompute
                // the field's dependents, and the request goes out right away.
                if(!subFormSaved) {
                    ((DataView)getCurrentTask().getDataView()).getFieldTable().setPopulated(true);
                    // The command carries the task tag, the owning field's index and whether the
                    // task is non-interactive. The session then sends the queued tasks and
                    // commands at once.
                    queue.add(CommandFactory.createRecompute(getCurrentTask().getTaskTag(), _form.getIndex(),
                            ! getCurrentTask().isInteractive()));
                    ServerSession.getInstance().send(TaskMode.TASKS_AND_COMMANDS);
                }
      	        
                // With skip-global set, active child tasks are only refreshed locally. Otherwise
                // changed sub-forms are processed, refreshed only if processing left no events
                // pending, and child selections are reset.
                if(getCurrentTask().isSkipGlobal()) {
                    recomputeClientTasks();
                }  else {
                    if(processTasks()) {
                        refreshTasks();
                    }
                    getCurrentTask().resetChildSelections();
                }
            } else {
                //Recompute is executed on the client side
                try {
                	FlowMonitorQueue.getInstance().recordRecompute(getForm().getName());
                	
                    if (propertiesWindow != null) {
                        propertiesWindow.applyAll(false, false, false);
                    }
                    if (controlWindow != null) {
                        controlWindow.applyAll(false, false, false);
                    }

                    if (innerObjects != null) {
                        for (int i = 0; i < innerObjects.size(); i++) {
                            // Dependent fields go through applyForm with groupField true, which
                            // switches them to their database value. A TableEntry is evaluated
                            // against the record, and its owned fields are then re-applied with
                            // their current value.
                            if (innerObjects.get(i) instanceof FieldDefinition) {
                                applyForm((FieldDefinition) innerObjects.get(i), true);
                            } else if (innerObjects.get(i) instanceof TableEntry) {
                                TableEntry tableEntry = (TableEntry) innerObjects.get(i);
                                tableEntry.evaluate(record);

                                ArrayList<FieldDefinition> fields = ((FieldTable) getCurrentTask().getDataView().getFieldTable()).fieldsByOwner(tableEntry.getId());
                                record.setGrouping(true);

                                // Suppression is lifted while the owned fields are re-applied and
                                // flagged, then restored to its earlier state.
                                boolean isSuppressed = record.isSuppressed();
                                record.setSuppressed(false);
                                for (int j = 0; j < fields.size(); j++) {
                                    applyForm(fields.get(j), false);
                                    record.setFieldFlag(fields.get(j).getFieldName(), (byte) 8);
                                    record.setFieldFlag(fields.get(j).getFieldName(), (byte) 4);
                                    record.setFieldFlag(fields.get(j).getFieldName(), (byte) 16);
                                    record.resetFieldState(fields.get(j).getFieldName());
                                }
                                record.setSuppressed(isSuppressed);
                                // The entry's record2 field, which CachedRecompute.evaluate sets
                                // to "1" or "0", is re-applied after the owned fields.
                                FieldDefinition record2 = tableEntry.getRecord2();
                                if (record2 != null) {
                                    applyForm(record2, false);
                                }
                                record.setGrouping(false);
                                record.setRecomputed(true);
                            }
                            else if (innerObjects.get(i) instanceof ConditionCheck) {
                                ((ConditionCheck) innerObjects.get(i)).evaluate(getCurrentTask(), record);
                            }
                        }
                    }
                    // Runs after every inner object and inside the try, so an exception skips this
                    // refresh.
                    this.recomputeClientTasks();
                } catch (Exception e) {
                    // Exceptions on the client path are logged and not rethrown; the finally block
                    // still closes the batch.
                    Logger.getInstance().logErrorDetailed("in Recompute.execute(): " + e.getMessage());
                }
            }
        } finally {
            record.endBatch();
            record.setBatchMode(false);
        }
    }

    private void applyForm(FieldDefinition field, boolean groupField) {
        // A field is re-applied only if it is virtual, the task mode is not 'E', or the
        // environment allows update in query for the task's component. In every case the field
        // must also not be converting.
        if ((field.isVirtual() || getCurrentTask().getMode() != 'E' || ClientManager.getInstance().getEnvironment().isUpdateInQuery(getCurrentTask().getCompIdx())) && (!field.isConverting())) {
            // Group fields switch to their database value. Other fields write their current value
            // and null state back through setValueSimple before applyCurrentValue.
            if (groupField) {
                field.setUseDbValue(true);
            } else {
                field.setValueSimple(field.getValue(false), field.isNull(), true, false, false);
            }
            field.applyCurrentValue();
        }
    }

    public void addTask(Task client) {
        if (tasks == null) {
            tasks = new ArrayList<Task>();
        }

        if (!tasks.contains(client)) {
            tasks.add(client);
        }
    }

    private void loadTasks() {
        // The list is built once, and later calls keep it as addTask and removeTask edit it. A
        // child qualifies when its form has a parent control and it has a field with the owning
        // field's name.
        if (tasks == null ) {
            Task task;
            tasks = new ArrayList();

            TaskList children = getCurrentTask().getChildren();

            if (children != null)
                for (int i = 0; i < children.getTaskCount(); i++) {
                    task = children.getTaskAt(i);

                    if (task.getForm().getParentControl() != null && task.findFieldByName(getForm().getFieldName()) != null) {
                        tasks.add(task);
                    }
                }

        }
    }

    private boolean hasPendingTasks() {
        // Without a sub-form recompute, handling is always needed; with one, it is needed only
        // when a child task is active. getActiveTasks runs either way, so child tasks are loaded
        // and hidden controls may be set to stretch.
        boolean needHandling = !subFormRecompute;

        if (getActiveTasks().size() > 0) {
            needHandling = true;
        }

        return needHandling;
    }

    private ArrayList<Task> getActiveTasks() {
        // This local list shadows the tasks field, and the loop reads this.tasks.
        ArrayList tasks = new ArrayList();
        Task task;
        com.torrazo.unipaas.management.gui.ControlBase control;

        loadTasks();

        for (int i = 0; i < this.tasks.size(); i++) {
            task = this.tasks.get(i);
            control = (FormControl) task.getForm().getParentControl();
            // A task qualifies when recompute is enabled, property 312 of its parent control is
            // true, and it is neither printed nor busy. It is active if the control is visible or
            // property 472 is true; otherwise its control is set to stretch, which processTasks
            // and refreshTasks then skip.
            if (task.isRecomputeEnabled() && control.getPropValue(312, true) &&
                    !task.isPrinted() && !task.isBusy()) {
                control.getPropValue(61, true);
                if (control.isVisible() || control.getPropValue(472, false)) {
                    tasks.add(task);
                } else {
                    control.setStretch(true);
                }
            }
        }
        return tasks;
    }

    /**
     * Runs through the active tasks and processes them.
     * @return True if all the active tasks successfully processed (i.e., there were no
     * pending events to process after task step).
     */
    private boolean processTasks() {
        boolean result = true;
        Task task;

        loadTasks();

        // The loop stops at the first task that leaves events pending, so the tasks after it are
        // not processed.
        for (int i = 0; result && i < this.tasks.size(); i++) {
            task = this.tasks.get(i);
            com.torrazo.unipaas.management.gui.ControlBase control = (FormControl) task.getForm().getParentControl();
            if ( (task.isRecomputeEnabled()) && !control.isStretch() && (control.getPropValue(312, true))
             && (!task.isPrinted()) && (task.isDataChanged()) ) {
                // Event 1003 is queued for each changed task on a non-stretched control. A table
                // form's sort mark is cleared only when no events remain.
                ClientManager.getInstance().getEventPump().queueEvent(task, 1003, true);
                result = !ClientManager.getInstance().getEventPump().hasPendingEvents();
                if (result && task.getForm() instanceof TableForm) {
                    ((TableForm) task.getForm()).clearSortMark(true);
                }
            }
        }

        return result;
    }

    /**
     * Runs through the active tasks and refreshes them.
     * @return True if all the active tasks were refreshed (i.e., there were no
     * pending events to process after refresh).
     */
    private boolean refreshTasks() {
        boolean result = true;
        Task task;

        loadTasks();

        for (int i = 0; result && i < this.tasks.size(); i++) {
            task = this.tasks.get(i);
            com.torrazo.unipaas.management.gui.ControlBase control = (FormControl) task.getForm().getParentControl();
            if ( (task.isRecomputeEnabled())  && !control.isStretch() && (control.getPropValue(312, true))
             && (!task.isPrinted()) && (task.isDataChanged())) {
                // Event 1004 is dispatched the same way. The current record is marked afterwards
                // even when the loop stopped early.
                ClientManager.getInstance().getEventPump().dispatchEvent(task, 1004);
                result = !ClientManager.getInstance().getEventPump().hasPendingEvents();
            }
        }

        ((DataView)getCurrentTask().getDataView()).markCurrRec();


        return result;
    }

    private void recomputeClientTasks() {
        if (getCurrentTask().isInteractive()) {
             for(Task task : getActiveTasks()) {
                getCurrentTask().refreshChildTask(task, true);
            }
        }
    }

}
