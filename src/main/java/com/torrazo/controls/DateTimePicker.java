/*
 * Opens a date or time picker dialog for an MgTextBox and writes the chosen value back in the text
 * box's own picture format. show builds the dialog once and on later calls reuses it, seeding it
 * from the last pick stored in selectedValues or, after clearSelection, from the box's current
 * text. The set listeners format the pick into the box and record it. The dismiss listener
 * compares the box text with a snapshot taken when the dialog opened and dispatches CTRL_MODIFY
 * only when it changed.
 */
package com.torrazo.controls;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.TimePicker;

import app.data.query.FormControl;
import app.common.FieldType;

import com.torrazo.core.CoreApplication;
import com.torrazo.unipaas.gui.low.ControlRegistry;
import com.torrazo.unipaas.gui.low.EventDispatcher;
import com.torrazo.unipaas.gui.low.TextBoxHandler;
import com.torrazo.unipaas.management.gui.Picture;
import com.torrazo.unipaas.management.gui.ValueFormatter;

import java.util.Calendar;

public class DateTimePicker {
	private MgTextBox textBox;
	private Dialog dialog;
	String originalText;
	/**
	 * Shared by both dialog kinds: three slots (day, zero-based month, year) for dates, two (hour,
	 * minute) for times.
	 */
	private int[] selectedValues;
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() 
	{
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
        {
        	// The box text is set first; the listener allocates storage only if the array was
        	// cleared.
        	textBox.setText(formatDate(year, monthOfYear, dayOfMonth));
        	
        	if(selectedValues == null)
        		selectedValues = new int[3];
        	selectedValues[0] = dayOfMonth;
        	selectedValues[1] = monthOfYear;
        	selectedValues[2] = year;
        }
    };
    
    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener()
    {
    
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) 
		{
			textBox.setText(formatTime(hourOfDay, minute));
			
			if(selectedValues == null)
				selectedValues = new int[2];
			selectedValues[0] = hourOfDay;
        	selectedValues[1] = minute;
		}
    };
	
	public DateTimePicker(MgTextBox textBox) 
	{
		this.textBox = textBox;
	}
	
	private TimePickerDialog createTimeDialog()
	{
		int[] values = parseTime();
		// The clock style follows the device's 24-hour setting.
		TimePickerDialog dialog = new TimePickerDialog(CoreApplication.getInstance().currentActivity, timeSetListener, values[0], values[1], DateFormat.is24HourFormat(CoreApplication.getInstance().getApplicationContext()));
		// Priming the selection makes a reused dialog reopen at these values instead of re-parsing
		// the text.
		selectedValues = new int[] { values[0], values[1] };
		return dialog;
	}

	private Picture getPictureControl() 
	{
		// The registry's screen object must be a FormControl; its picture decides the final text
		// format.
		return ((FormControl)ControlRegistry.getInstance().getControlFor(textBox).getScreen()).getPicture();
	}
	
	/*
	 * parses the date from text box in the form of day, month, year.
	 */
	private int[] parseDate() 
	{
	    String text = textBox.getPureValue();
		Picture picture = new Picture("DD,MM,YYYY", FieldType.DATE, 0);
		
		// Reformats the stored value into comma-separated day, month and year fields so they can
		// be split.
		text = ValueFormatter.getInstance().formatKeyed(text, picture, 0, false);
		
		int day, month, year;
		String[] parts = text.split(",");
		day = Integer.parseInt(parts[0]);
		// The month is made zero-based for Calendar and DatePickerDialog: a month field of 03
		// becomes 2.
		month = Integer.parseInt(parts[1]) - 1;
		year = Integer.parseInt(parts[2]);
		
		// A zero day, month or year, or the zero-based triple (1, 0, 1901), falls back to the
		// current date.
		if(day == 0 || month == -1 || year == 0 || (day == 1 && month == 0 && year == 1901))
		{
			Calendar calendar = Calendar.getInstance();
		    day = calendar.get(Calendar.DAY_OF_MONTH);
		    month = calendar.get(Calendar.MONTH);
		    year = calendar.get(Calendar.YEAR);
		}
		
		return new int[] { day, month, year };
	}
	
	/*
	 * parses the time from text box in the form of hours, minutes.
	 */
	private int[] parseTime()
	{
		String text = textBox.getPureValue();
		Picture picture = new Picture("HH,MM", FieldType.TIME, 0);
		
		// Unlike dates, a time has no fallback; a non-numeric part makes parseInt throw
		// NumberFormatException.
		text = ValueFormatter.getInstance().formatWithMask(text, picture, false);
		
		int hour, minutes;
		String[] parts = text.split(",");
		hour = Integer.parseInt(parts[0]);
		minutes = Integer.parseInt(parts[1]);
		
		return new int[] { hour, minutes };
	}
	
	private void attachDismissListener() 
	{
		// The snapshot is taken after show and is what onDismiss compares with.
		originalText = textBox.getText().toString();
		
		if (dialog != null)
		{
			// Setting the listener again on each show replaces the previous one.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
			{
	
				@Override
				public void onDismiss(DialogInterface dialog) 
				{
					if(!originalText.equals(textBox.getText().toString()))
					{
						TextBoxHandler.getInstance().dispatch(EventDispatcher.EventType.CTRL_MODIFY, textBox, null);
					}
				}			
			});
		}		
	}
	
	private void updateDatePicker() 
	{
		// Null means nothing has been picked since the last clearSelection, so the text box is the
		// source.
		if(selectedValues == null)
		{
			int[] values = parseDate();
			((DatePickerDialog)dialog).updateDate(values[2], values[1], values[0]);
			selectedValues = new int[] { values[0], values[1], values[2] };
		}
		else
			((DatePickerDialog)dialog).updateDate(selectedValues[2], selectedValues[1], selectedValues[0]);
	}
	
	private void updateTimePicker() 
	{
		if(selectedValues == null)
		{
			int[] values = parseTime();
			((TimePickerDialog)dialog).updateTime(values[0], values[1]);
			selectedValues = new int[] { values[0], values[1] };
		}
		else
			((TimePickerDialog)dialog).updateTime(selectedValues[0], selectedValues[1]);
	}
	
	private DatePickerDialog createDateDialog()
	{
		int[] values = parseDate();
		// DatePickerDialog takes year, month, day, the reverse of the array order.
		DatePickerDialog dialog = new DatePickerDialog(CoreApplication.getInstance().currentActivity, dateSetListener, values[2], values[1], values[0]);
		selectedValues = new int[] { values[0], values[1], values[2] };
		return dialog;
	}
	
	public void show(FieldType fieldType) 
	{
		switch (fieldType) 
		{
        case DATE:
            // The dialog is cached and the update methods cast it to the matching dialog class, so
            // one instance is expected to serve a single field type.
            if (dialog == null)
                dialog = createDateDialog();
            else
                updateDatePicker();
            break;

        case TIME:
            if (dialog == null)
                dialog = createTimeDialog();
            else
                updateTimePicker();
            break;

        default:
            // Other field types show nothing and drop any cached dialog, so the next date or time
            // call builds a new one.
            dialog = null;
            break;
        }
		
		if(dialog != null)
		{
			dialog.show();

			// Window settings are applied after show; the soft keyboard stays hidden while
			// picking.
			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			attachDismissListener();
		}
	}

	/*
	 * formats the date into the picture of the text box's control.
	 */
	String formatDate(int year, int monthOfYear, int dayOfMonth) 
	{
		Picture format = new Picture("DD/MM/YYYY", FieldType.DATE, 0);
		  
		Calendar calendar = Calendar.getInstance();
        // Only the date fields are set; the time of day left by getInstance does not reach the
        // dd/MM/yyyy output.
        calendar.set(year, monthOfYear, dayOfMonth);
        String command = DateFormat.format("dd/MM/yyyy", calendar).toString();
        
        // The pick is normalized through a fixed DD/MM/YYYY picture, then reformatted into the
        // control's own picture.
        String src = ValueFormatter.getInstance().formatTextByKey(command, format, 0);
        
        format = getPictureControl();
        return ValueFormatter.getInstance().formatKeyed(src, format, 0, false);
	}
	
	/*
	 * formats the time into the picture of the text box's control.
	 */
	String formatTime(int hour, int minute) 
	{
		Picture picture = new Picture("HH:MM", FieldType.TIME, 0);
		Calendar calendar = Calendar.getInstance();
		
        // The date part is irrelevant because only hours and minutes are formatted.
        calendar.set(0, 0, 0, hour, minute);
        String command = DateFormat.format("kk:mm", calendar).toString();
        
        String src = ValueFormatter.getInstance().formatTrimmed(command, picture);
        
        picture = getPictureControl();
        return ValueFormatter.getInstance().formatWithMask(src, picture, false);
	}
	
	public void clearSelection()
	{
		// Makes the next show seed the dialog from the text box instead of the last pick.
		selectedValues = null;
	}
}
