/*
 * Binds a task field to the list of controls that show it and tracks which of them is current.
 * Controls join through addControl or refreshFromControl, and the first one added becomes current.
 * updateControls pushes a new value into the controls and picks the one to make current and
 * possibly focus.
 */
package app.data.view;

import app.bridge.ClientManager;
import app.data.query.Control;
import app.task.schedule.TaskDescriptor;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.ControlList;

import java.util.ArrayList;
import java.util.List;

public abstract class TaskField
	extends Field 
{
	protected boolean active;
	protected DataView view;
	private ControlBase currentControl;
	protected ControlList controls;
	protected BlobVector options;
	protected String label;

	/**
	 * Only radio controls are returned.
	 */
	public final List<ControlBase> getFocusableControls()
	{
		List<ControlBase> lst = new ArrayList<ControlBase>();
		if (controls != null)
		{
			for (int j = 0 ; j < controls.size() ; ++j)
			{
				ControlBase control = controls.getAt(j);
				boolean allowToSuflle = control.isRadio() ;
				if (allowToSuflle)
					lst.add(control);
			}
		}
		return lst;
	}
	
	protected TaskField(int fieldIndex)
	{
		super(fieldIndex);
	}

	public boolean isActive(){
		return active;
	}

	/** The field's value as shown (isDisplay) or as stored. */
	public abstract String getValueText(boolean isDisplay);

	public final ControlBase getCurrentControl()
	{
		return currentControl;
	}

	public final TaskDescriptor getViewMode()
	{
		return view.getDisplayType();
	}

	/**
	 * Only controls without positive width get the new value. A non-radio control becomes the
	 * default when none is chosen yet, or when it is current and has a non-empty value. A radio
	 * with a value wins if it is current; otherwise the first radio with a value is used when no
	 * default exists yet. In syncMode, each control's value, row value and flags are saved before
	 * the write and restored after it.
	 */
	public final void updateControls(String origDataBuffer, boolean isNull, boolean syncMode)
	{
		
		if (controls != null)
		{
			ControlBase currCtrl = getCurrentControl();
			ControlBase defaultControl = null;
			ControlBase mainDataControl = null; 

			String originalData = null;
			String databuf = null;
			boolean isNullSrcCtrl = false;
			boolean isInvalidSrcCtrl = false;
			int hasDefaultCtrl = 0;
			for (int j = 0 ; j < controls.size() ; ++j)
			{
				ControlBase control = controls.getAt(j);

				if (syncMode)
				{
					originalData = control.getValue();
					databuf = control.getRowValue(control.getCurrentRow(true));
					isNullSrcCtrl = control.isNullValue();
					isInvalidSrcCtrl = control.getRowFlag();
				}
				
				if (!control.hasPositiveWidth())
				{
					control.clearRowValue();
					control.setValueAndDisplay(origDataBuffer, isNull, false);
					
					if (!control.isRadio())
					{
						if (defaultControl == null || control.getValue() != null && !control.getValue().equals("") && control == currCtrl)
							defaultControl = control;
					}
					else  {
						if (mainDataControl == null)
							mainDataControl = control;
						if (control.getValue() != null && !control.getValue().equals(""))
						{
							if (hasDefaultCtrl == 0)
							{
								mainDataControl = control;
								hasDefaultCtrl = 1;
							}
							if (control != currCtrl)
							{
								if (defaultControl == null)
									defaultControl = mainDataControl;
							}
							else
								defaultControl = control;
						}
					}
				}
				if (syncMode)
					control.restoreState(originalData, databuf, isNullSrcCtrl, isInvalidSrcCtrl);
			}

			if (defaultControl != null)
			{
				if (syncMode)
				{
					originalData = defaultControl.getValue();
					databuf = defaultControl.getRowValue(defaultControl.getCurrentRow(true));
					isNullSrcCtrl = defaultControl.isNullValue();
					isInvalidSrcCtrl = defaultControl.getRowFlag();
				}
				this.setCurrentControl(defaultControl);
				// A lone control already received the value in the loop, so the write is repeated
				// only when there are several.
				if (controls.size() > 1)
				{
					defaultControl.clearRowValue();
					defaultControl.setValueAndDisplay(origDataBuffer, isNull, false);
				}
				if (syncMode)
					defaultControl.restoreState(originalData, databuf, isNullSrcCtrl,	isInvalidSrcCtrl);

				// Focus moves only for a radio default that its display table reports as the
				// current window.
				if (defaultControl.isRadio() && (defaultControl == defaultControl.getDisplayTable().getCurrentWindow()))
					ClientManager.focusControl(defaultControl, -1);
			}
		}
	}

	public void addControl(ControlBase c)
	{
		if (controls == null)
			controls = new ControlList();

		// Duplicates are ignored, so the first control added stays current until changed.
		if (!controls.contains(c))
		{
			controls.add(c);
			if (controls.size() == 1)
				this.setCurrentControl(c);
		}
	}

	/** The controls bound to this field, in list order. */
	public final List<ControlBase> getControls()
	{
		List<ControlBase> lst = new ArrayList<ControlBase>();
		if (controls != null)
		{
			for (int j = 0 ; j < controls.size() ; ++j)
				lst.add(controls.getAt(j));
		}
		return lst;
	}

	/** The control c now holds the field's value: it is bound to the field and becomes its current control. */
	public final void refreshFromControl(ControlBase c)
	{
		addControl(c);
		setCurrentControl(c);
	}

	public final void setCurrentControl(ControlBase c)
	{
		currentControl = c;
	}

	@Override
	public String toString()
	{
		// Calls getViewMode, so view must be set.
		return String.format("(Field %1$s-%2$s) in task %3$s", index, getRawName(), getViewMode() );
	}

	/**
	 * Removes the control from the list; it does not change the current control.
	 */
	public final void registerControl(ControlBase c) {
		controls.remove(c);	
	}

	/**
	 * The argument has no effect.
	 */
	public String getLabel(boolean explicitly) {
		return  label;
	}
}
