/*
 * Keeps an enabled flag for every event code from 0 to 585, plus a sequence number recording when
 * each code was last enabled, and tells the listener Task only when a code's flag actually
 * changes. The group setters pass a fixed array of codes to applySelection, which calls enable for
 * each code. setControl turns code 240 on or off depending on the control and the clipboard.
 * setLocked freezes the whole table, so every later enable call does nothing until the lock is
 * cleared.
 */
package app.event;

import app.bridge.ClientManager;
import app.gui.subform.Task;
import app.ui.control.ControlSettings;

import com.torrazo.unipaas.management.gui.ControlBase;


public class EventEnablementTable implements ControlSettings {

	public static int [] interactiveEventCodes =
	new int[]{13, 14, 30, 31, 32, 189, 33, 62, 63, 68, 69, 70, 75, 275, 71, 155, 156, 157, 242, 245,
	249, 250, 301, 302, 303, 304, 293, 294, 295, 393, 409, 410, 420, 432, 539, 28, 545, 268, 544, 387, 529, 377,
	555, 564, 568, 569, 572, 585} ;


	public static int [] selectionEventCodes =
	new int[]{13, 14, 156, 249, 250, 28, 569};

	private static int [] navigationEventCodes =
	new int[]{1, 4, 5, 6, 7, 9, 10, 43, 44, 47, 48, 59, 60, 180, 286};


	private static int[] rowEventCodes = new int[]
	                    {49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 61, 113};


	private	static int [] cursorEventCodes =
            new int [] {256, 257, 258, 216, 215, 255, 214, 213};

	private static int [] scrollEventCodes =
		new int [] {378, 379, 383, 384, 385, 386};

	private static int [] sortEventCodes =
		new int []{64, 66, 72, 65, 67, 73};

	private static int [] refreshEventCodes = new int [] {240};


	private Task listener;
	/**
	 * Counts every enable(true) call and is never reset, so each newly enabled code gets a higher
	 * number than any earlier one.
	 */
	private int enabledCount;
	private boolean[] enabledFlags;
	
	/**
	 * Holds the enabledCount value from the code's most recent enable(true); disabling a code
	 * leaves its old number in place.
	 */
	private int[] enableOrder;
	private boolean locked;

	
	public EventEnablementTable(Task listener) {
		this.listener = listener;
		enabledCount = 0;
		// Both arrays hold 586 entries, so codes 0 to 585 are valid (the highest listed code is
		// 585); a larger code throws ArrayIndexOutOfBoundsException in enable.
		this.enabledFlags = new boolean[586];
		this.enableOrder = new int[586];
	}

	@Override
	public void enable(int index, boolean enabled) {
		// The lock check comes first, so while locked neither the flag, the order number nor the
		// listener is touched.
		if (locked)
			return;
		boolean different = enabledFlags[index] != enabled;
		enabledFlags[index] = enabled;
		// Re-enabling a code that is already on still gives it a new number: with the count at 0,
		// enable(13, true) twice stamps 1 and then 2, but the listener is called only once.
		if(enabled)	enableOrder [index] = ++enabledCount;
		if(different) listener.setFieldEnabled(index, enabled);
	}
	
	@Override
	public void setReadOnly(boolean enabled) {
		applySelection(rowEventCodes, enabled, false);
	}


	@Override
	public void setBold(boolean enabled) {
		applySelection(sortEventCodes, enabled, false);

	}
	@Override
	public void setItalic(boolean enabled) {
		applySelection (scrollEventCodes, enabled, false);

	}

	@Override
	public void setUnderline(boolean enabled) {
		applySelection (cursorEventCodes, enabled, false);

	}

	/** While locked, enabling and disabling change nothing. */
	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	@Override
	public boolean isEnabled(int index) {
		return enabledFlags[index];
	}
	
	@Override
	public int getFlagAt(int index){
		return enableOrder [index];
	}
	
	@Override
	public void applySelection(int[] eventcodes, boolean enabled, boolean byCondition)
	{
		for( int i =0; i< eventcodes.length; i++)
			{
			
				int index = eventcodes[i];
				// With byCondition false every code goes through enable, so codes that are already
				// on are stamped again; with true, codes already at the wanted value are skipped
				// and keep their order number.
				if (!byCondition || enabledFlags[index] != enabled) enable (index, enabled);

			}	
		
	}
	@Override
	public void setVisible(boolean enabled) {
		applySelection(navigationEventCodes,enabled, false);
	}
	
	@Override
	public void setControl(ControlBase control)
	{
		// For example, an editable complex control with a null clipboard gives false, and so does
		// a null control; all four conditions must hold to enable.
		boolean enable =  control != null && control.isComplexType()
		&& control.isEditable() &&  ClientManager.getClipboardContent() != null;
		applySelection(refreshEventCodes, enable, true);
	}
	
}
