/*
 * Opens a task either inside a subform control of the calling task's form or in window data of its
 * own, then starts it and runs a modal or deferred event loop. setArgs first gathers the calling,
 * parent and current tasks, and suspends events while startWithSlots runs. After that it attaches
 * the subform, merges task ids, starts the task with the argument list and flushes the commands
 * parked on the window data. Attributes or the long constructor fill the fields before setArgs
 * runs.
 */
package app.command2;

import app.client.ClientManager;
import app.client.GuiController;
import app.field.FieldDefinition;
import app.data.query.FormControl;
import app.data.query.TableForm;
import app.links.ArgumentList;
import app.links.AttributeSetter;
import app.gui.subform.DataManager;
import app.gui.subform.MGData;
import app.gui.subform.Task;
import app.gui.subform.TaskSlots;
import app.common.CommonUtils;
import app.common.TextUtils;
import app.device.xml.XmlParser;

import java.util.ArrayList;

public class RunTaskAction extends BaseTaskAction {

	public RunTaskAction() {
		super();
	}

	private String objectName;
	int ditIndex = Integer.MIN_VALUE;
	boolean modal = true;
	boolean keepOpen = false;

	String key;
	String callingTask;
	String newId;
	ArgumentList argList;
	FieldDefinition argumentsSpec;
	String subformCtrl;
	String parentTaskId;
	String newTransOwner;

	@Override
	public void setArgs(AttributeSetter currentTask) {
		final DataManager dm = DataManager.getInstance();
		// Holds the subform window data's task ids from before the open. modalForms2 stays empty
		// and is passed as the list after the open when no list exists then.
		ArrayList<Integer> modalForms =  new ArrayList<Integer>();
		ArrayList<Integer> modalForms2 =  new ArrayList<Integer>();
		if (this.callingTask!=null){
			dm.findTask(this.callingTask);
		}
		Task parentTask = null;
		if (this.parentTaskId!=null)
			parentTask = (Task)dm.findTask(this.parentTaskId);
		Task trueTris = ClientManager.getInstance().getCurrentTaskOrDefault();
		TableForm activating = null;
		// The current task's form is passed to startWithSlots as the activating form only when
		// that form is open.
		if (trueTris!=null && trueTris.isFormOpen()){
			activating = (TableForm) trueTris.getForm();
		}
		Task triggerer = (Task)dm.findTask(this.callingTask);
		MGData modalData = null;
		if (triggerer!=null){
			modalData = triggerer.getTaskList();
		}

		ClientManager.getInstance().getEventPump().suspendEvents();
		FormControl ditBox;
		// There are three cases. With no subform name and no index there is no control. A set
		// ditidx wins and picks the control by index on the calling task's form. Otherwise the
		// control is looked up by name. Both lookups need a calling task.
		if (this.subformCtrl==null && ditIndex==Integer.MIN_VALUE){
			ditBox = null;
		} else if (ditIndex!=Integer.MIN_VALUE){
			ditBox = (FormControl)triggerer.getForm().getControlAt(ditIndex);
		} else {
			ditBox = ((TableForm)triggerer.getForm()).getSubformCtrl(this.subformCtrl);
		}
		Task tris;
		int taskIndex;
		boolean getTag;
		boolean refreshTag;
		boolean countArgs;
		MGData mgParentFix;
		// ditidx sets getTag and refreshTag both false. A named subform sets both true. No control
		// gives getTag false and refreshTag true, which means the task gets its own window data.
		if (ditBox!=null){
			Task selectedDitTask = ditBox.getSubformTarget();
			tris = (Task)ditBox.getForm().getTask();
			taskIndex = tris.getWindowIndex();
			mgParentFix = tris.getTaskList();
			if (mgParentFix.getTaskList()!=null) {
				modalForms = mgParentFix.getTaskList().getDistinctIds();
			}
			if (ditIndex!=Integer.MIN_VALUE){
				getTag = false;
				countArgs = false;
				refreshTag = false;
			} else {
				if (this.newTransOwner!=null) {
					Task selectedTask = (Task) dm.findTask(this.newTransOwner);
					if (selectedTask!=null) {
						selectedTask.registerWithStore();
					}
				}
				// Any task already shown in the subform is forced closed before the new one opens.
				if (selectedDitTask!=null){
					selectedDitTask.setForceClose(true);
					selectedDitTask.closeTask();
				}
				if (!ClientManager.getInstance().isNotReady()){
					FormControl focused = GuiController.getCurrentWindow();
					ClientManager.getInstance().setCurrentWindow(focused);
				}
				getTag = true;
				countArgs = true;
				refreshTag = true;
			}
			ditBox.lookupField(newId);
		} else {
			tris = triggerer;
			taskIndex = 0;
			mgParentFix = null;
			getTag = false;
			countArgs = true;
			refreshTag = true;
		}

		MGData mgParent;
		if (triggerer==null){
			mgParent = dm.getData(0);
		} else {
			mgParent = triggerer.getTaskList();
		}
		// the task does not go into a subform: it gets window data of its own
		if (!getTag && refreshTag){
			taskIndex = dm.findFreeIndex();
			// The index from findFreeIndex must be positive. Index 0 holds the data used as the
			// parent when there is no calling task.
			CommonUtils.assertTrue (taskIndex>0);
			modalData = new MGData(taskIndex, mgParent, this.modal, this.keepOpen);
			modalData.register();
			dm.setData(modalData, taskIndex, false);
			dm.setActiveIndex(taskIndex);
		}
		// The key becomes the target name and is then cleared, so a later run without a new key
		// attribute passes null.
		this.setTargetName ( this.key);
		this.key = null;
		try {	
			Runtime rt=Runtime.getRuntime();
			// When the JVM's total memory exceeds 30,000,000 bytes, a garbage collection is
			// requested before the task starts.
			if (rt.totalMemory()>30000000L)
				rt.gc();	
			ClientManager.getInstance().startWithSlots(getObjectName(),taskIndex , new TaskSlots (triggerer, parentTask, activating ), null);
		} finally {
			ClientManager.getInstance().getEventPump().setEventsSuspended( false);
		}
		if (triggerer!=null && ditBox!=null) {
			triggerer.attachSubform(ditBox);
		}
		// Covers both subform cases, by name and by index; ditBox is non-null in each of them.
		if (getTag || !refreshTag){
			ditBox.loadSubformTarget();
			if (getTag) {
				Task subformTask = ditBox.getSubformTarget();
				// For a named subform, arguments are counted only when the calling task is not
				// suspended.
				countArgs = !triggerer.isSuspended();
				subformTask.setOpenedInSubform(true);
			}
		}
		if (ditBox!=null){
			// Merges the timer intervals recorded before opening with those after it: timers that
			// went are stopped and new ones started.
			mgParentFix.mergeTaskIds(modalForms, mgParentFix.getTaskList()!=null ? mgParentFix.getTaskList().getDistinctIds() : modalForms2);
		}
		// The third argument is true only when the subform was chosen by index.
		Task winTask = ClientManager.getInstance().startTask(getTag, countArgs, !refreshTag, this.argList, this.argumentsSpec);
		if (getTag || !refreshTag)
			tris.refreshAfterOpen();
		// The modal flag is replaced by the window data's keep-old-data setting, and isHidden
		// reads that flag later.
		this.modal = modalData.isKeepOldData();
		// the commands the answer sent after this open (TaskQueue.flush parked them) run on its started task
		modalData.flushCommands();
		modalData.getCommands().flush(null);
		// When no window task was started and there is a calling task, a nested event loop runs on
		// the window data. This happens if the task was opened modally into its own window, or if
		// the calling task is no longer running. A modal open first disables every enabled task.
		if (winTask==null){
			if (triggerer!=null && (this.modal && !getTag && refreshTag || !triggerer.isRunning())){
				if (this.modal){
					DataManager mgr = DataManager.getInstance();
					mgr.resetIterator();
					Task behind = null;
					while ((behind =mgr.nextTask() )!=null){
						if (behind.isEnabled())
							behind.disable();
					}
				}
				ClientManager.getInstance().getEventPump().runEventLoop(modalData);
			}
		} else {
			// A started window task gets a deferred event loop on the window data instead.
			ClientManager.getInstance().getEventPump().runDeferredEventLoop(modalData, winTask);
		}


	}

	public void setObjectName (String name){
		this.objectName = name;
	}

	@Override
	public boolean isHidden() {
		// Hidden only for a modal action that is inactive and names no subform control.
		return modal && !isActive() && subformCtrl==null;
	}

	public String getObjectName(){
		return this.objectName;
	}

	public RunTaskAction(String key, String object, ArgumentList argList, FieldDefinition subform, boolean modal, String callingTask,
			String path_parent_task, int ditIndex, String subformCtrl, String newid) {
		super();
		this.key = key;
		this.callingTask = callingTask;
		this.newId = newid;
		this.setObjectName ( object);
		// This constructor stores the modal argument in the modal field.
		this.modal = modal;
		this.argList = argList;
		this.argumentsSpec = subform;
		this.ditIndex = ditIndex;
		this.subformCtrl = subformCtrl;
		this.parentTaskId = path_parent_task;
	}	

	@Override
	public void setAttribute(String attr, String value) {
		if (attr.equals("callingtask")) {
			this.callingTask = value;
		} else if (attr.equals("path_parent_task")) {
			this.parentTaskId = value;
		} else if (attr.equals("subformCtrl")) {
			this.subformCtrl = value;
		} else if (attr.equals("ditidx")) {
			// When ditidx is set, setArgs uses it in preference to subformCtrl.
			this.ditIndex = XmlParser.parseIntTrimmed(value);
		}  else if (attr.equals("modal")) {
			// Only a leading '1' makes the action modal.
			this.modal = value.charAt(0)=='1';
		} else if (attr.equals("newTransOwner")){
			this.newTransOwner = value;
		} else if (attr.equals("newid")) {
			this.newId = TextUtils.trimTrailing(value);
		} else if (attr.equals("key")) {
			this.key = value;
		} else if (attr.equals("arglist")) {
			// The argument list is filled in the context of the task found by this action's
			// current task id.
			this.argList = new ArgumentList();
			this.argList.fillFrom(value, (Task)(DataManager.getInstance()).findTask(getName()));
		} else if (attr.equals("object")) {
			// object sets the target name, not objectName; objectName is set only by the
			// constructor or by setObjectName.
			this.setTargetName (value);
		} else 
			super.setAttribute(attr, value);
	}

}
