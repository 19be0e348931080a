/*
 * Each method takes the arguments of a GUI callback and turns them into a runtime event. In
 * EventDispatcher every method except dispatchEvent queues its event, and drops it when the pump
 * is disabled. dispatchEvent runs the task's event at once.
 */
package app.client.bridge.ui.control;

import app.common.Placeholder;
import app.common.Priority;
import app.task.schedule.BaseTask;

import com.torrazo.unipaas.gui.ModifierKey;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.Form;

/**
 * Takes the events the GUI raises on forms and controls (app.bridge.ClientManager.getControlHandler)
 * and queues them for the runtime; the client's event pump is the one set.
 */
public interface ControlHandler {
	void onControlCreate(Form form, ControlBase control, ModifierKey key, int ch, int isRecordKeys, int isApplKeys,
			String isRecordAdditionalCondition, Placeholder guiWin, boolean calledFromJPressed, String lastReadValue, int eventCode);

	void onControlChange(ControlBase control, int eventCode, int value);

	void onControlChangeArgs(ControlBase control, int eventCode, int value, Object[] oldValues);

	void onControlText(ControlBase control, int isNewValid, String newValue);

	void dispatchEvent(BaseTask task, int eventCode);

	/**
	 * EventDispatcher uses keyCode as the event's internal code and matches priority against the
	 * Priority values.
	 */
	void handleKeyEvent(ControlBase control, int keyCode, int priority);

	void postEvent(ControlBase control, int eventCode, Priority priority);

	void sendEvent(ControlBase control, int row, int eventCode);
}
