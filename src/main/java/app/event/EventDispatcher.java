/*
 * Keeps a thread-safe queue of RTEvent objects, fed by the ControlHandler callbacks and the add
 * and post methods, and drains it on the worker thread in runEventLoop or processEvents. Each
 * event goes through handleEvent, which sets the current event and task and runs the matching
 * EventHandlers in order until one stops execution. It then does the built-in work tied to the
 * internal event id, often by handling further events recursively. The stop flag and the current
 * task, event and parked control are state that the runtime reads while handlers run. pushScope
 * and popScope save and restore part of that state around nested work.
 */
package app.event;

import app.client.ClientManager;
import app.client.bridge.ui.control.ControlHandler;
import app.command3.FlowMonitorQueue;
import app.common.ExitReason;
import app.common.FileType;
import app.common.Placeholder;
import app.common.Priority;
import app.data.query.FormControl;
import app.data.query.TableForm;
import app.device.xml.XmlParser;
import app.field.FieldDefinition;
import app.gui.subform.MGData;
import app.gui.subform.Task;
import app.links.IndexList;
import app.task.schedule.BaseTask;
import app.task.schedule.TaskDescriptor;

import com.prirara.java.elemnts.Holder;
import com.torrazo.unipaas.gui.KeyboardItem;
import com.torrazo.unipaas.gui.ModifierKey;
import com.torrazo.unipaas.gui.TaggedValue;
import com.torrazo.unipaas.gui.TmpEditorInfo;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.Form;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * The client's event pump: the GUI and the runtime queue runtime events here, and the client's
 * worker thread takes them in its event loop and runs the handlers of their task. It also holds
 * the context of the event being handled (its task, control and field) and the stop and ending
 * flags that the runtime reads.
 */
public class EventDispatcher implements ControlHandler {

	// How long the event loop waits for an event before it looks at its flags again.
	private static final long POLL_MILLIS = 100;

	/**
	 * Unbounded and thread-safe: GUI callbacks may add at either end from other threads, while
	 * events are removed only in takeEvent and resetState.
	 */
	private final LinkedBlockingDeque<RTEvent> queue = new LinkedBlockingDeque<RTEvent>();
	/**
	 * A stack of saved contexts. Each pushScope needs one matching popScope, because popping an
	 * empty ArrayDeque throws NoSuchElementException.
	 */
	private final ArrayDeque<Scope> scopes = new ArrayDeque<Scope>();
	/**
	 * A stack of lists that is never empty after construction or reset. pushExecStack and
	 * reverseExecStack both work on the top list through peek.
	 */
	private final ArrayDeque<ArrayList<String[]>> execStacks = new ArrayDeque<ArrayList<String[]>>();

	/**
	 * Set by handlers or by the built-in record and control checks to end the current chain of
	 * handlers. The loops clear it before every event they take from the queue.
	 */
	private volatile boolean stopExecution;
	/**
	 * volatile because setTerminated may run on a thread other than the looping one. Both loops
	 * test it before each event.
	 */
	private volatile boolean terminated;
	/**
	 * Suspension and pausing both make takeEvent return null without touching the queue, so events
	 * pile up until both are lifted.
	 */
	private volatile boolean eventsSuspended;
	/**
	 * Checked only by the ControlHandler callbacks; the add, post and dispatch methods queue or
	 * run events regardless of it.
	 */
	private volatile boolean enabled = true;
	/**
	 * A nesting count: two pause calls need two resume calls before events flow again.
	 */
	private int pauseCount;
	/**
	 * Greater than zero between beginBatch and endBatch; every handler receives that test as the
	 * third argument of execute.
	 */
	private int batchDepth;
	/**
	 * True while handleEvent runs. It is saved and restored around each call, so a nested event
	 * leaves it true for the outer one.
	 */
	private boolean processing;
	private InteractionMode interactionMode = InteractionMode.NONE;
	/**
	 * The event being handled; when a nested handleEvent returns it goes back to the enclosing
	 * event. lastRtEvent keeps the most recent event even after it finishes.
	 */
	private RTEvent currentEvent;
	private RTEvent lastRtEvent;
	private Task currentTask;
	private Task focusTask;
	/**
	 * The control of the most recent event that had one, kept after that event ends;
	 * getCurrentField falls back to it.
	 */
	private FormControl lastParkedCtrl;
	private IndexList indexList;

	/** The context saved by pushScope and restored by popScope. */
	private static final class Scope {
		final boolean stopExecution;
		final RTEvent currentEvent;
		final Task currentTask;

		Scope(boolean stopExecution, RTEvent currentEvent, Task currentTask) {
			this.stopExecution = stopExecution;
			this.currentEvent = currentEvent;
			this.currentTask = currentTask;
		}
	}

	public EventDispatcher() {
		// The base list for pushExecStack, so the stack always has a top.
		execStacks.push(new ArrayList<String[]>());
	}

	/** Back to a fresh pump, before the program starts. */
	public void resetState() {
		queue.clear();
		scopes.clear();
		execStacks.clear();
		// Refilled with one empty list so that the stack is never left empty.
		execStacks.push(new ArrayList<String[]>());
		stopExecution = false;
		terminated = false;
		eventsSuspended = false;
		enabled = true;
		pauseCount = 0;
		batchDepth = 0;
		processing = false;
		interactionMode = InteractionMode.NONE;
		currentEvent = null;
		lastRtEvent = null;
		currentTask = null;
		focusTask = null;
		lastParkedCtrl = null;
	}

	// ---------------------------------------------------------------- the queue

	public void addEvent(RTEvent event) {
		// Never blocks, since the deque has no capacity limit.
		queue.addLast(event);
	}

	/** Queues the event, at the head of the queue when first is true. */
	public void addEvent(RTEvent event, boolean first) {
		// An event added at the head is taken before all earlier events, so two head insertions
		// run in the reverse of the order they were added.
		if (first)
			queue.addFirst(event);
		else
			queue.addLast(event);
	}

	/** Queues the event at the tail; a copy of it when copy is true. */
	public void addToTail(RTEvent event, boolean copy) {
		queue.addLast(copy ? event.copyEvent() : event);
	}

	public void postEvent(RTEvent event) {
		addEvent(event);
	}

	/** Queues the internal event on the task. */
	public void postEvent(Task task, int eventCode) {
		addInternalEvent(task, eventCode);
	}

	public void addInternalEvent(Task task, int eventCode) {
		addEvent(internalEvent(task, eventCode));
	}

	public void addInternalEvent(FormControl control, int eventCode) {
		addEvent(controlEvent(control, eventCode));
	}

	/** Queues the internal event on the task, at the head of the queue when first is true. */
	public void queueEvent(Task task, int eventCode, boolean first) {
		addEvent(internalEvent(task, eventCode), first);
	}

	/** Queues the internal event on the control, for the given row. */
	public void addControlEvent(ControlBase control, int eventCode, int row) {
		// The cast requires a FormControl; any other ControlBase throws ClassCastException here.
		RTEvent event = new RTEvent((FormControl) control, row, false);
		event.initInternal(eventCode);
		addEvent(event);
	}

	/** Queues the internal event on the control with the rows it concerns (a multiple selection). */
	public void addControlEvent(FormControl control, int eventCode, ArrayList<ControlBase> rows) {
		RTEvent event = new RTEvent(control, rows, false);
		event.initInternal(eventCode);
		addEvent(event);
	}

	/** Queues the internal event on the control for the given row; flagged events go at low priority. */
	public void addEvent(ControlBase control, int row, int eventCode, boolean flagged) {
		RTEvent event = new RTEvent((FormControl) control, row, flagged);
		event.initInternal(eventCode);
		addEvent(event);
	}

	/**
	 * Only reports queued events. It stays true while the pump is suspended or paused, because
	 * takeEvent leaves the events in the queue.
	 */
	public boolean hasPendingEvents() {
		return !queue.isEmpty();
	}

	public IndexList getIndexList() {
		return indexList;
	}

	public void setIndexList(IndexList indexList) {
		this.indexList = indexList;
	}

	// ---------------------------------------------------------------- the event loop

	/** Runs the events of the queue until the data is done or the pump ends. */
	public void runEventLoop(MGData data) {
		// Ends when terminated is set, when the data reports filled, or when the wait is
		// interrupted. Each pass waits at most POLL_MILLIS, so a change of flags is seen within
		// that time.
		while (!terminated && !data.isFilled()) {
			RTEvent event;
			try {
				// A null result means no event came within the wait, or that the pump is suspended
				// or paused.
				event = takeEvent(POLL_MILLIS);
			} catch (InterruptedException e) {
				// An interrupt during the wait ends the loop at once.
				return;
			}
			// each event from the queue starts with execution not stopped
			if (event != null) {
				stopExecution = false;
				handleEvent(event);
			}
			// the commands the event's handlers queued go to the server
			if (event != null && data.getContent().size() > 0)
				app.client.ClientStarter.getActive().send(app.client.SyncSession.TaskMode.TASKS_AND_COMMANDS);
			// and the GUI commands of its work go to the windows
			if (event != null)
				app.client.GuiController.getInstance().repaint();
			// with no event to handle, it paints the table rows an answer left unpainted (TableForm.invalidateTable)
			if (event == null)
				app.gui.subform.DataManager.getInstance().forEachTask((task, now) -> {
					if (task.getForm() instanceof TableForm && ((TableForm) task.getForm()).hasPendingRefresh()) {
						((TableForm) task.getForm()).refreshPendingRows();
						app.client.GuiController.getInstance().repaint();
					}
				}, null);
		}
	}

	/** Starts the task that was held back, then runs the event loop of the data. */
	public void runDeferredEventLoop(MGData data, Task task) {
		// With interactive true, the task also becomes the focus task before any event runs.
		enterTask(true, task);
		runEventLoop(data);
	}

	/** Runs the events queued now; waits up to timeout milliseconds for the first one. */
	public void processEvents(MGData data, long timeout) {
		try {
			// Only the first take waits, for up to timeout; later takes use 0 and return at once,
			// so the call ends as soon as the queue is empty.
			RTEvent event = takeEvent(timeout);
			while (event != null && !terminated && !data.isFilled()) {
				stopExecution = false;
				handleEvent(event);
				event = takeEvent(0);
			}
		} catch (InterruptedException e) {
			// Sets the interrupt flag again so that the caller can see it; runEventLoop simply
			// returns instead.
			Thread.currentThread().interrupt();
		}
	}

	// Events stay in the queue while the pump is suspended or paused.
	private RTEvent takeEvent(long timeout) throws InterruptedException {
		// While suspended or paused, a positive timeout still costs its full sleep, and a zero
		// timeout returns null at once.
		if (eventsSuspended || pauseCount > 0) {
			if (timeout > 0)
				Thread.sleep(timeout);
			return null;
		}
		// A timeout of 0 means no wait at all, not an endless one.
		return timeout > 0 ? queue.pollFirst(timeout, TimeUnit.MILLISECONDS) : queue.pollFirst();
	}

	public void setTerminated(boolean terminated) {
		this.terminated = terminated;
	}

	/** The pump is ending: its loop has stopped or stops now. */
	public boolean isStopping() {
		return terminated;
	}

	public void suspendEvents() {
		eventsSuspended = true;
	}

	public void setEventsSuspended(boolean suspended) {
		eventsSuspended = suspended;
	}

	public void pause() {
		// For example, pause, pause, resume leaves pauseCount at 1, so the pump is still paused; a
		// resume at 0 is ignored.
		pauseCount++;
	}

	public void resume() {
		if (pauseCount > 0)
			pauseCount--;
	}

	/** A disabled pump takes no more events from the GUI. */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	// ---------------------------------------------------------------- running an event

	/** Runs the handlers of the event's task chain for the event, now. */
	public void dispatchEvent(RTEvent event) {
		// Runs synchronously on the caller's thread and skips the queue and the suspend, pause and
		// enabled checks.
		handleEvent(event);
	}

	public void dispatchEvent(FormControl control, int eventCode) {
		handleEvent(controlEvent(control, eventCode));
	}

	public void handleInternalEvent(BaseTask task, int eventCode) {
		handleEvent(internalEvent((Task) task, eventCode));
	}

	public void handleInternalEvent(Task task, int eventCode, boolean subform) {
		handleEvent(internalEvent(task, eventCode));
	}

	public void handleInternalEventWithReason(Task task, int eventCode, ExitReason reason) {
		RTEvent event = internalEvent(task, eventCode);
		// The exit reason travels with the event as its mode.
		event.setMode(reason);
		handleEvent(event);
	}

	/** Runs the internal event on the control's task, with the control as its context. */
	public void handleControlEvent(FormControl control, int eventCode) {
		// The control is parked before the event runs, so getCurrentField sees it even if the
		// event ends early.
		lastParkedCtrl = control;
		handleEvent(controlEvent(control, eventCode));
	}

	private void handleEvent(RTEvent event) {
		// An event with no target falls back to the current task; when there is none, the handling
		// below returns early.
		if (event.getTarget() == null && currentTask != null)
			event.setTarget(currentTask);
		// 0: not an internal event; a key's system event (Event.initSystem) is the action the keyboard map gives it
		int internal = event.getEventType() == 'I' ? event.getInternalId()
				: event.getEventType() == 'S' ? resolveEventId(event.getTarget(), event.getSystemData(), false) : 0;
		// a timer's tick (internal 2004, EventBridge.onTimer) is the timer event of its seconds
		if (internal == 2004)
			event.initTimer(event.getSeconds());
		// a table's new visible row count (internal 2006, EventBridge.dispatchAction560): its form reads its page size
		if (internal == 2006)
			((TableForm) event.getContext().getForm()).updateTableLayout();
		// a table's request for rows (internal 2007, EventBridge.sendTableEvent) paints its rows from the event's row,
		// forced when its visible row count changed (SwipeTableManager.updateTopRow), with its open editor's text;
		// a view with no current record has no rows to paint (as TableForm.refreshTable, which leaves its top unset)
		if (internal == 2007 && event.getContext().getTask().getDataView().getCurrRec() != null) {
			TaggedValue editor = event.getWindow2();
			((TableForm) event.getContext().getForm()).refreshTableFrom(event.getSubCode(), event.isPending(), editor == null ? null
					: new TmpEditorInfo((FormControl) editor.getValueType(), editor.getSize(), editor.text));
		}
		// a click or a pick on a control (internal 2005, EventBridge.sendButtonEvent) sets the field the control is
		// bound to from the value it now shows, as a typed value is set (FormControl.updateText), before its handlers run
		FormControl control = event.getContext();
		if (internal == 2005 && control != null && control.getBoundField() != null && event.getMessage() != null)
			control.updateText(event.getMessage(), true);
		// a click on a button leaves the task's current control, as a touch on another control does (2001, below): its
		// suffix gives its field the text typed into it before the button's handlers run, which a refused text stops
		if (internal == 2005 && control != null && control.isButton() && control.getTask().getCurrentWindow() != null
				&& control.getTask().getCurrentWindow() != control)
			handleControlEvent((FormControl) control.getTask().getCurrentWindow(), 1006);
		// The enclosing event and processing flag are saved so that they are restored in the
		// finally after a nested call such as the Next Field run from a key. currentTask is not
		// restored there and keeps the task of the nested call.
		RTEvent prevEvent = currentEvent;
		boolean wasProcessing = processing;
		currentEvent = event;
		lastRtEvent = event;
		processing = true;
		try {
			Task task = event.getTarget();
			if (task == null)
				return;
			currentTask = task;
			if (event.getContext() != null)
				lastParkedCtrl = event.getContext();
			// Every event with a target gets a start mark; the end mark at the bottom is skipped
			// when an exception escapes.
			recordFlow(event, internal, 0);
			EventHandlerPosition position = new EventHandlerPosition();
			position.start(event);
			EventHandler handler;
			// Handlers run in the order EventHandlerPosition finds them. A handler that sets
			// stopExecution skips the remaining handlers and every built-in step below, since each
			// step checks the flag.
			while (!stopExecution && (handler = position.findNextHandler()) != null)
				handler.execute(event, false, batchDepth > 0);
			// the record suffix's own work, after its handlers: the task writes its changed record; a write
			// the local database refuses keeps the user on the record (the suffix fails)
			if (!stopExecution && internal == 1004 && !task.writeChangedRecord())
				stopExecution = true;
			// a key on a control (internal 2003, EventBinder.doCharacters): a key the keyboard map names runs as
			// its action, a system event of the key; a typed text goes into the edit (EditKeyHandler's action 1), and
			// one that fills the edit's last place of an autoskip picture moves on, as Next Field (63)
			if (!stopExecution && internal == 2003) {
				// resolveEventId gives -1 when the map has no entry, so only a mapped key with a
				// positive id turns into a system event.
				if (resolveEventId(task, event.getData(), false) > 0) {
					RTEvent action = new RTEvent(task, control);
					action.initSystem(event.getData());
					// Handled recursively inside this event, so it shares this event's stop flag.
					handleEvent(action);
				} else if (control != null && event.getMessage() != null && app.bridge.ClientManager.gestureDispatcher.handleKey(control, 1,
						event.getMessage(), null) == com.torrazo.unipaas.gui.EditKeyHandler.EditResult.EDIT_AUTOSKIP)
					handleControlEvent(control, 63);
			}
			// an action on an edit's text (as Backspace's Previous Char, 60) changes its text, and a paste into an
			// edit (internal 240, its context menu's Paste) inserts the clipboard's text
			if (!stopExecution && (event.getEventType() == 'S' || internal == 240) && control != null)
				app.bridge.ClientManager.gestureDispatcher.handleKey(control, internal, null, null);
			// Create Line (37) and Delete Line (36): the task's form adds a record after the current one, or takes
			// the current one out of its view, whose deletion the task then writes
			if (!stopExecution && (internal == 37 || internal == 36) && task.getForm() != null) {
				if (internal == 37) {
					((TableForm) task.getForm()).addRec(true, 0, 0);
					// the user is in the new record: the form shows it, its record prefix runs, and its first control is entered
					if (!stopExecution) {
						((TableForm) task.getForm()).refreshDisplay('C');
						// A nested record prefix for the new record, which runs only if adding the
						// record did not stop execution.
						handleInternalEvent(task, 1003);
						((TableForm) task.getForm()).moveToFirstCtrl(false, false);
					}
				} else {
					((TableForm) task.getForm()).delRecord();
					task.writeChangedRecord();
				}
			}
			// the control prefix's: the control is the task's current one and takes the focus
			if (!stopExecution && internal == 1005) {
				task.setCurrentWindow(control);
				app.bridge.ClientManager.focusControl(control, -1);
			}
			// Next Field (63) and Previous Field (62) move to the next or previous control of the record
			if (!stopExecution && (internal == 63 || internal == 62))
				((TableForm) task.getForm()).moveInRow(null, internal == 63 ? 'N' : 'P');
			// the control suffix's: the control validates the text typed into it; a refused text
			// stops the move out of it
			if (!stopExecution && internal == 1006 && control != null
					&& !control.updateText(app.bridge.ClientManager.getControlValue(control), true))
				stopExecution = true;
			// an OS command (a menu's entry, EventDispatch.sendDataSourceEvent) and a link's click (a hypertext
			// button's 2005, LinkLabelHandler.openLink) open their command or text through Android
			if (!stopExecution && (event.getEventType() == 'O' || internal == 2005 && control != null && control.isHypertextButton())) {
				// launchUri reports a failure through the holder. A non-null value is logged and
				// the handling goes on.
				Holder<String> error = new Holder<String>(null);
				app.link.IntentLauncher.launchUri(event.getEventType() == 'O' ? event.getLabel()
						: app.bridge.ClientManager.getControlValue(control), event.isFlagged(), event.getWindow(), error);
				if (error.value != null)
					app.common.Logger.getInstance().logError(error.value);
			}
			// a touch on another control (internal event 2001: the GUI's touch on the control it gave the focus, or
			// TableAdapter's row click on a cell): the current control is left (its suffix)
			FormControl left = (FormControl) task.getCurrentControl();
			// Computed before the suffix runs. A touch on the current control, or on one that
			// cannot take the focus, neither leaves one control nor enters another.
			boolean enter = internal == 2001 && control != null && control != left && control.canGetFocus(false);
			if (!stopExecution && enter && left != null) {
				handleControlEvent(left, 1006);
				// a refused text keeps the user in the control left, and the screen's focus goes back to it
				if (stopExecution)
					app.bridge.ClientManager.focusControl(left, -1);
			}
			// a click on a table's row: the row's record becomes current, after the suffix of the record left; the view's top
			// is the one the list shows, where the user's drag left it, and the form shows the record (a refresh of the
			// whole table would send the list the top again, which puts the top row flush and can hide the touched one)
			if (!stopExecution && internal == 2001 && control != null && control.isRepeatable()
					&& event.getSubCode() != task.getDataView().getCurrRecIdx())
				try {
					((TableForm) control.getForm()).setCurrRow(event.getSubCode(), true, false);
					((TableForm) control.getForm()).syncTopIndexFromGui();
					((TableForm) control.getForm()).refreshDisplay('C');
				} catch (app.data.view.RecordException e) {
					app.common.Logger.getInstance().logException(e);
				}
			// and the touched control is entered (its prefix)
			if (!stopExecution && enter)
				control.validateOnExit();
			// a column's sort (internal event 125, onControlText): the task's user sort is the field of the table's
			// control in the column, in the direction asked, the header shows it, and the view is read again (295)
			ControlBase cell = null;
			// Scans every control; when several match, the last one in form order wins.
			for (int i = 0; internal == 125 && control != null && i < control.getForm().getControlCount(); i++)
				if (control.getForm().getControlColumn(control.getForm().getControlAt(i)) == control
						&& control.getForm().getControlAt(i).getBoundField() != null)
					cell = control.getForm().getControlAt(i);
			if (!stopExecution && cell != null) {
				app.engine.sort.SortEntry sort = new app.engine.sort.SortEntry();
				// Field indexes count from 0 and the sort id is one higher, so field index 2 gives
				// id 3.
				sort.setId(cell.getBoundField().getIndex() + 1);
				// Sub code 0 gives ascending; any other value gives descending, not only 1.
				sort.setAscending(event.getSubCode() == 0);
				// The reset comes before the add, so the new sort replaces any earlier user sort
				// instead of adding a second key.
				task.getDataController().execute(app.command.element.CommandFactory.createWithCode(task.getTaskTag(),
						app.dataview.OperationCode.RESET_USER_SORT));
				task.getDataController().execute(app.command.element.CommandFactory.createAddUserSort(task.getTaskTag(), sort));
				app.bridge.RuntimeFacade.notifyLayoutOption(com.torrazo.unipaas.gui.GuiCommand.CHANGE_COLUMN_SORT_MARK, control,
						event.getSubCode(), false);
				// The 295 refresh runs nested, so the view is read again before this event
				// finishes.
				handleInternalEvent(task, 295);
			}
			// a touch on a date edit (internal 2020) or on an edit with the edit dialog (2021; TextBoxHandler's MOUSE_DOWN,
			// through EventBinder) opens its date picker or its dialog on the touched row
			if (!stopExecution && internal == 2020)
				control.openDatePicker(event.getSubCode());
			if (!stopExecution && internal == 2021)
				control.openEditDialog(event.getSubCode());
			// a view refresh (internal event 295) then reads the task's view again, from the place its
			// argument names; a view on the client then shows its first record, as after its first read
			if (!stopExecution && internal == 295) {
				// The display is refreshed only when the command's result isDefault, the
				// controller uses a data view and the task has a form.
				boolean done = task.getDataController().execute(app.command.element.CommandFactory.createUserSortFromTask(
						task.getTaskTag(), 295, 0, event.getRollbackLog(), 0)).isDefault();
				if (done && task.getDataController().isUseDataView() && task.getForm() != null)
					((TableForm) task.getForm()).refreshDisplay('F');
			}
			// the Exit action (internal event 14) ends the task through its data source: the server answers it
			// with the task's abort; offline, SyncManager ends it itself (TaskLookupCommand). The main program's
			// ends the program: the client's log goes first (SyncSession.disconnect). The task's suffix (1002)
			// runs first, as its prefix (1001) runs when it starts: its handlers' commands go with the Exit
			if (!stopExecution && internal == 14) {
				// Only the block's outer check guards what follows, so the exit command is queued
				// even when this suffix stops execution.
				handleInternalEvent(task, 1002);
				// For the main program the session disconnects before the exit command is queued.
				if (task.isMainProg())
					app.client.ClientStarter.getActive().disconnect();
				task.getCommandQueue().add(app.command.element.CommandFactory.createCoded(task.getTaskTag(), 14));
			}
			// a menu's program entry (EventDispatch.sendRecordUpdate) runs on the server: the entry the choice
			// recorded (MenuManager.showMenu) goes out as an execmenu command, by its uid and its menu's component
			if (!stopExecution && event.getEventType() == 'M') {
				app.bridge.MenuManager menus = app.bridge.ClientManager.getClientFactory();
				com.torrazo.unipaas.management.gui.MgMenuItem item = menus.getMenuSet(task).findItemById(menus.getMainMenuId());
				task.getCommandQueue().add(app.command.element.CommandFactory.createExecMenu(task.getTaskTag(), item.getMenuId(),
						item.getMenu().getSelectedIndex()));
			}
			// The end mark, matching the start mark above.
			recordFlow(event, internal, 1);
		} finally {
			// Runs after an early return or an exception too. stopExecution is left as it was set,
			// so the caller sees a stop.
			currentEvent = prevEvent;
			processing = wasProcessing;
		}
	}

	/**
	 * The flow monitor records the start (marker 0) or end (1) of the event: a task or record prefix or
	 * suffix, a control's prefix, suffix or verification, or else the event itself.
	 */
	private static void recordFlow(RTEvent event, int internal, int marker) {
		// Ids 1001 to 1004 go to the prefix and suffix record. Ids 1005 to 1007 go to the control
		// record with the control's name, or an empty name when there is no context. Every other
		// id, 0 and -1 included, goes to the event record.
		FlowMonitorQueue monitor = FlowMonitorQueue.getInstance();
		if (internal >= 1001 && internal <= 1004)
			monitor.recordPrefixSuffix(internal, marker);
		else if (internal >= 1005 && internal <= 1007)
			monitor.recordControlDetail(internal, event.getContext() != null ? event.getContext().getName() : "", marker);
		else
			monitor.recordEvent(event.describe(), marker);
	}

	private static RTEvent internalEvent(Task task, int eventCode) {
		RTEvent event = new RTEvent(task);
		event.initInternal(eventCode);
		return event;
	}

	private static RTEvent controlEvent(FormControl control, int eventCode) {
		RTEvent event = new RTEvent(control);
		event.initInternal(eventCode);
		return event;
	}

	public void beginBatch() {
		// Nested batches count up, and endBatch never takes the depth below 0.
		batchDepth++;
	}

	public void endBatch() {
		if (batchDepth > 0)
			batchDepth--;
	}

	// ---------------------------------------------------------------- context and flags

	public void pushScope() {
		// Saves the stop flag, current event and current task; processing, focusTask and
		// lastParkedCtrl are not part of the scope.
		scopes.push(new Scope(stopExecution, currentEvent, currentTask));
	}

	public void popScope() {
		// Popping without a matching push throws NoSuchElementException.
		Scope scope = scopes.pop();
		stopExecution = scope.stopExecution;
		currentEvent = scope.currentEvent;
		currentTask = scope.currentTask;
	}

	public boolean isStopExecution() {
		return stopExecution;
	}

	public void setStopExecution(boolean stop) {
		stopExecution = stop;
	}

	public void setStopExecutionWithFlag(boolean stop, boolean flag) {
		stopExecution = stop;
	}

	public InteractionMode getInteractionMode() {
		return interactionMode;
	}

	public void setInteractionMode(InteractionMode mode) {
		interactionMode = mode;
	}

	/** Makes the task the current one, and the one with the focus when it starts interactive. */
	public void enterTask(boolean interactive, Task task) {
		// A start that is not interactive changes the current task but leaves the focus task as it
		// was.
		currentTask = task;
		if (interactive)
			focusTask = task;
	}

	/** A task whose form is shown now becomes the current one. */
	public void handleTaskStart(TaskDescriptor task) {
		currentTask = (Task) task;
	}

	public boolean isProcessing() {
		return processing;
	}

	public RTEvent getCurrentEvent() {
		return currentEvent;
	}

	public RTEvent getLastRtEvent() {
		return lastRtEvent;
	}

	public Task getCurrentTask() {
		return currentTask;
	}

	public Task getFocusTask() {
		return focusTask;
	}

	/** The field of the control of the event being handled. */
	public FieldDefinition getCurrentField() {
		// While an event runs, its context control is used even when it is null; between events
		// the last parked control is used.
		FormControl control = currentEvent != null ? currentEvent.getContext() : lastParkedCtrl;
		return control != null ? (FieldDefinition) control.getBoundField() : null;
	}

	public ControlBase getLastParkedCtrl() {
		return lastParkedCtrl;
	}

	// ---------------------------------------------------------------- the server's execution stack

	public void pushExecStack(String taskId, String handlerId, int operIdx) {
		// Each frame holds three strings, with operIdx stored as text, so 7 is stored as "7".
		execStacks.peek().add(new String[] { taskId, handlerId, Integer.toString(operIdx) });
	}

	public void reverseExecStack() {
		// Reverses only the top list, in place.
		Collections.reverse(execStacks.peek());
	}

	public void pushNewExecStack() {
		execStacks.push(new ArrayList<String[]>());
	}

	// ---------------------------------------------------------------- records and controls

	/** Enters create mode on the task, for a new record past the last one. */
	public boolean tryCreateRecord(Task task, Holder<Boolean> created) {
		// Always enters create mode and reports success, setting created to true on every call.
		task.enterCreateMode();
		created.value = true;
		return true;
	}

	/** A record could not be created: the move that asked for it stops. */
	public void handleCreateNotAllowed(Task task, TableForm form, boolean tellUser) {
		// Raises the stop flag, which ends the current chain of handlers and the built-in steps
		// after it.
		stopExecution = true;
	}

	/** No control of the task can take the focus: execution stops there. */
	public void handleNoValidControl(Task task) {
		stopExecution = true;
	}

	/** Leaves the record from the control: runs the record suffix (1004) of the task. */
	public void exitRecord(BaseTask task, FormControl control) {
		lastParkedCtrl = control;
		handleInternalEvent(task, 1004);
	}

	/** The current record is kept while an event of its own task is being handled. */
	public boolean shouldKeepCurrRec(Task task) {
		// True only during handleEvent, and only for the task being handled.
		return processing && task == currentTask;
	}

	/** Adds to the list the controls of the form that lie between the two controls, in either order. */
	public void collectRelated(ArrayList<ControlBase> controls, FormControl from, FormControl to) {
		// Both ends are left out: controls at indexes 2 and 6 add those at 3, 4 and 5. Adjacent
		// controls add nothing, and so do controls of different forms.
		Form form = to.getForm();
		if (from.getForm() != form)
			return;
		int a = -1, b = -1;
		for (int i = 0; i < form.getControlCount(); i++) {
			if (form.getControlAt(i) == from)
				a = i;
			if (form.getControlAt(i) == to)
				b = i;
		}
		// Testing a >= 0 && b >= 0 in the loop condition ends the loop before any add when either
		// control is not on the form.
		for (int i = Math.min(a, b) + 1; a >= 0 && b >= 0 && i < Math.max(a, b); i++)
			controls.add(form.getControlAt(i));
	}

	// ---------------------------------------------------------------- keys, rights and files

	/** The internal event that the key is mapped to in the keyboard map; -1 when none. */
	public int resolveEventId(Task task, KeyboardItem key, boolean ignoreState) {
		if (key == null)
			return -1;
		// Looked up by key code and modifier in the shared keyboard map; when several entries
		// match, the first entry's item id is used.
		ArrayList<KeyboardItem> entries = ClientManager.getInstance().getKeyboardMap()
				.getKeyEntries(key.getKeyCode(), key.getModifier());
		return entries == null || entries.isEmpty() ? -1 : entries.get(0).getItemId();
	}

	/** The user's right of the given index. */
	public boolean isAllowed(int major, int minor) {
		return ClientManager.getInstance().getUserRights().getRight(major, minor);
	}

	/** Reads one tag of the environment parameters file; false at its end. */
	public boolean processTag(String tagName, XmlParser parser) {
		if (tagName == null)
			return false;
		// Any non-null tag is read up to its end and accepted.
		parser.skipTagEnd();
		return true;
	}

	/** No destination file is resolved on the client: nothing is dispatched. */
	public String resolveDestinationPath(BaseTask source, int count, String key, FileType type, int index,
			String columnSizes) {
		return null;
	}

	// ---------------------------------------------------------------- ControlHandler

	@Override
	public void onControlCreate(Form form, ControlBase control, ModifierKey key, int ch, int isRecordKeys, int isApplKeys,
			String isRecordAdditionalCondition, Placeholder guiWin, boolean calledFromJPressed, String lastReadValue,
			int eventCode) {
		if (!enabled)
			return;
		// The cast requires a FormControl.
		RTEvent event = new RTEvent((FormControl) control);
		event.initInternal(eventCode);
		// A zero character means no key, so the event carries no key data; handleEvent then
		// resolves no mapped action for it.
		if (ch != 0) {
			event.setKeyChar((char) ch);
			event.setData(new KeyboardItem(ch, key));
		}
		event.setMessage(isRecordAdditionalCondition); // the text typed
		addEvent(event);
	}

	@Override
	public void onControlChange(ControlBase control, int eventCode, int value) {
		// value is used as the row of the queued event.
		if (enabled)
			addControlEvent(control, eventCode, value);
	}

	@Override
	public void onControlChangeArgs(ControlBase control, int eventCode, int value, Object[] oldValues) {
		// Queued exactly as onControlChange does it.
		if (enabled)
			addControlEvent(control, eventCode, value);
	}

	@Override
	public void onControlText(ControlBase control, int isNewValid, String newValue) {
		if (!enabled)
			return;
		// a column header's click (TableColumnClickHandler): Sort Records (125) on the column, the sort's direction
		// (0 ascending, 1 descending) as its sub code
		RTEvent event = new RTEvent((FormControl) control, isNewValid, false);
		event.initInternal(125);
		event.setMessage(newValue);
		addEvent(event);
	}

	@Override
	public void dispatchEvent(BaseTask task, int eventCode) {
		// Runs at once, without queueing, and ignores the enabled flag.
		handleInternalEvent(task, eventCode);
	}

	@Override
	public void handleKeyEvent(ControlBase control, int keyCode, int priority) {
		if (!enabled)
			return;
		RTEvent event = controlEvent((FormControl) control, keyCode);
		// The int priority is matched against each Priority's value. With no match, the event
		// keeps the priority RTEvent gave it.
		for (Priority p : Priority.values())
			if (p.getValue() == priority)
				event.setPriority(p);
		addEvent(event);
	}

	@Override
	public void postEvent(ControlBase control, int eventCode, Priority priority) {
		if (!enabled)
			return;
		RTEvent event = controlEvent((FormControl) control, eventCode);
		event.setPriority(priority);
		addEvent(event);
	}

	@Override
	public void sendEvent(ControlBase control, int row, int eventCode) {
		// row becomes the event's row, just as the third argument of addControlEvent does.
		if (enabled)
			addControlEvent(control, eventCode, row);
	}
}
