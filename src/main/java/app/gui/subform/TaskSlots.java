/*
 * Holds an optional primary task, secondary task and display form that are passed together when
 * tasks attach to their parent.
 */
package app.gui.subform;

import app.data.query.TableForm;

public class TaskSlots {
	private Task primary = null;
	private Task secondary = null;
	private TableForm display = null;

	/**
	 * Leaves all three slots null.
	 */
	public TaskSlots()
	{
		primary = null;
		secondary=null;
		display=null;
	}

	public Task getPrimary()
	{
		return primary;
	}

	public TableForm getDisplay()
	{
		return display;
	}
	
	public Task getSecondary()
	{
		return secondary;
	}

	public TaskSlots(Task primary, Task secondary, TableForm display)
	{
		this.primary = primary;
		this.secondary = secondary;
		this.display = display;		
	}
}
