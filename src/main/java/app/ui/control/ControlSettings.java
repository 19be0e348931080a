/*
 * Declares settings by index or by event code, plus bold, italic, underline, visibility, read-only
 * state and the control they apply to. Implementers decide what each index means.
 */
package app.ui.control;

import com.torrazo.unipaas.management.gui.ControlBase;

/**
 * Which of a task's events and actions are enabled, set one by one or by groups.
 */
public interface ControlSettings {

	void enable(int index, boolean enabled);

	boolean isEnabled(int index);

	int getFlagAt(int index);

	void applySelection(int[] eventCodes, boolean enabled, boolean byCondition);

	void setReadOnly(boolean enabled);

	void setBold(boolean enabled);

	void setItalic(boolean enabled);

	void setUnderline(boolean enabled);

	void setVisible(boolean enabled);

	void setControl(ControlBase control);
}
