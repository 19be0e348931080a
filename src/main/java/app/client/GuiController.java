/*
 * Keeps a static list of window controls indexed by window number and passes GUI work to
 * RuntimeFacade: timers, field refresh, message boxes, text selection and layout flushes. attach
 * stores a task's control at the task's window index and registers the task with ClientManager;
 * getCurrentWindow then finds it through DataManager's active index. The window list is static, so
 * all callers share it, and it survives resetInstance, which only drops the singleton.
 */
package app.client;

import app.common.CommonUtils;
import app.common.MessageCatalog;
import app.bridge.FieldDisplay;
import app.bridge.RuntimeFacade;
import app.data.query.FormControl;
import app.data.query.TableForm;
import app.gui.subform.DataManager;
import app.gui.subform.MGData;
import app.gui.subform.Task;
import app.gui.subform.TimerTask2;

import com.prirara.java.elemnts.TextUtils;
import com.torrazo.unipaas.gui.GuiCommand;
import com.torrazo.unipaas.gui.TextSelectionAction;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.ControlList;

public class GuiController {
    private static GuiController instance;
	/**
	 * Slot i holds the control of window i; removeWindow clears a slot.
	 */
	private static ControlList uiManager = new ControlList();

	private GuiController() {
    }

    /**
     * Created lazily on the first call; the lock stops two threads from each creating an instance.
     */
    public static GuiController getInstance() {
        if (instance == null) {
            synchronized (GuiController.class) {
                if (instance == null) {
                    instance = new GuiController();
                }
            }
        }
        return instance;
    }

    public static void resetInstance() {
        if (instance != null) {
            instance = null;
        }
    }

    public static FormControl getCurrentWindow() {
		// Returns the control stored at DataManager's active window index, cast to FormControl.
		return (FormControl) uiManager.getAt(DataManager.getInstance().getActiveIndex());
	}
    
    public static FormControl getWindow(int index) {
		return (FormControl) uiManager.getAt(index);
	}

    public static void handleAction(ControlBase iuiElem, int iIndex) {
		uiManager.setAt(iuiElem, iIndex);
	}

    public static void attach(Task task, ControlBase iuiElem) {
		int index = task.getWindowIndex();
		// A control may only be attached to the task it belongs to; null passes the check and is
		// stored as is.
		CommonUtils.assertTrue((iuiElem == null) || (task == iuiElem.getTask()));

		handleAction(iuiElem, index);
		ClientManager.getInstance().registerTask(task);
	}
    
    public static void removeWindow(int value) {
		if (uiManager != null) {
			uiManager.clearAt(value);
		}
	}
	
	public void startTimer(MGData mgData, int interval, boolean once) {

		if (interval > 0) {
			// interval is in seconds, so 5 becomes a 5000 ms timer; zero or negative intervals
			// start nothing. flushLayout follows the START_TIMER notification.
			TimerTask2 t = new TimerTask2(mgData, interval * 1000, once);
			RuntimeFacade.notifyLayoutWith(GuiCommand.START_TIMER, t);
			RuntimeFacade.flushLayout();
		}
	}

	public void stopTimer(MGData mgData, int interval, boolean once) {
		if (interval > 0) {
			// Cancels by mgData, milliseconds and once, so stopTimer needs the same values that
			// startTimer got.
			TimerTask2.cancelTimer(mgData, interval * 1000, once);
		}
	}

	public void updateField(TableForm iField, boolean iImmediate) {
		if (iField != null) {
			// The field's task is looked up again by name in DataManager and passed with the field
			// to the refresh.
			FieldDisplay.refresh(iField, DataManager.getInstance().getTaskByName(iField.getTask().getTaskName()), iImmediate);
		}
	}

	public void showText(String iText, boolean iRemove) {
		TextUtils.isNullOrEmpty(iText);
	}

	public boolean confirm(TableForm iField, String iResourceNum) {
		// True only when showMessage returns 6 for the 292 button set.
		int response = showMessageDefault(iField, iResourceNum, 292);
		return response == 6;
	}

	public int showMessageDefault(TableForm iField, String iResourceNum, int iButtons) {
		return showMessage(iField, MessageCatalog.confirmStrWindowTitle, iResourceNum, iButtons);
	}

	/**
	 * Show message around given field / control
	 * 
	 * @param iField field the message belongs to
	 * @param iHeader message header
	 * @param iMessageData message body
	 * @param iButtons buttons to be displayed
	 * @return code of the clicked button
	 */
	public int showMessage(TableForm iField, String iHeader, String iMessageData, int iButtons) {
		int msgResult;
		String v1, v2;

		// Header and body are resolved first and then translated through the language data;
		// messageBox receives them in the order field, header, body.
		iHeader = ClientManager.getInstance().resolveValue(iHeader);
		iMessageData = ClientManager.getInstance().resolveValue(iMessageData);

		v1 = ClientManager.getInstance().getLanguageData().translate(iMessageData);
		v2 = ClientManager.getInstance().getLanguageData().translate(iHeader);

		msgResult = RuntimeFacade.messageBox(iField, v2, v1, iButtons);
		return msgResult;
	}

	public void selectAllText(FormControl curControl) {
		if (curControl.isText()) {
			// Only text controls are marked, and the current row control is passed so the
			// selection applies to it.
			Object control = curControl.getCurrentRow(true);
			RuntimeFacade.notifyLayoutRange(GuiCommand.SELECT_TEXT, curControl, control, TextSelectionAction.MARK_ALL_TEXT.getValue(), 0, 0);
		}
	}

	protected void refreshAll() {
		RuntimeFacade.requestDisposeAllForms();
	}

	public void onEvent(String iText) {

	}

	public void repaint() {
		RuntimeFacade.flushLayout();
	}
}
