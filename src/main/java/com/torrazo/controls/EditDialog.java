/*
 * Edits a text box's value in a full-width dialog docked at the bottom of the current activity and
 * writes the result back when the dialog closes. show pins the activity's soft input mode to
 * ADJUST_NOTHING, builds the dialog from the edit_dialog layout, copies the box's input type, IME
 * options, transformation and typeface, pre-fills a normalized copy of the text and caps its
 * length by the panel picture. Any dismissal, from Back or an editor action, runs commitText,
 * which pushes the text to the owner and box and dispatches CTRL_MODIFY when it differs from the
 * pre-filled value, then schedules a return to ADJUST_PAN. Editor actions then route to the
 * callback hub or the event pump.
 */
package com.torrazo.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.bridge.CallbackHub;
import app.client.ClientManager;
import app.data.query.FormControl;
import app.common.ViewUtils;
import app.common.FieldType;

import com.torrazo.core.CoreApplication;
import com.torrazo.core.R;
import com.torrazo.unipaas.gui.ModifierKey;
import com.torrazo.unipaas.gui.low.ControlRegistry;
import com.torrazo.unipaas.gui.low.EventDispatcher;
import com.torrazo.unipaas.gui.low.GuiUtils;
import com.torrazo.unipaas.gui.low.TextBoxStyle;
import com.torrazo.unipaas.gui.low.TextBoxHandler;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.Picture;
import com.torrazo.unipaas.management.gui.ValueFormatter;

import java.util.Locale;

public class EditDialog 
{
	private Dialog dialog;
	/**
	 * Captured once at construction and used for every later show.
	 */
	Activity activity;
	/**
	 * Either a TextBoxStyle whose bound view is the MgTextBox, or the MgTextBox itself; getTextBox
	 * resolves both.
	 */
	private Object owner;
	/**
	 * Static, so every instance shares it: a show soon after a dismissal sets it again and stops
	 * the delayed restore from switching the mode back.
	 */
	private static boolean softInputHidden = false;
	/**
	 * Created when the class loads, so it posts to the looper of the thread that first uses the
	 * class.
	 */
	private static Handler handler = new Handler();
	EditText editText;
	FieldType editType;
	/**
	 * The pre-filled, normalized text that commitText compares against.
	 */
	String originalValue;
	/**
	 * Reset on each show so the keyboard is forced visible only on the first focus gain.
	 */
	boolean focusHandled;

	private Runnable restoreInputMode = new Runnable() 
	{
		@Override
		public void run() 
		{
			if(!softInputHidden)
			    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}
	};
	
	public EditDialog(Object owner) 
	{
		activity = CoreApplication.getInstance().currentActivity;
		this.owner = owner;
	}
	
	private void resetFocusFlag() 
	{
		this.focusHandled = false;
	}
	
	private void configureDialog() 
	{
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		
		// Numeric input keeps the box's alignment; other types keep the layout's.
		if (editType == FieldType.NUMERIC)
			editText.setGravity(getTextBox().getGravity());

		WindowManager.LayoutParams WMLP = new WindowManager.LayoutParams();

		Window window = dialog.getWindow();

		// Copying the current attributes first keeps everything but the size: the dialog spans the
		// screen width and wraps its height.
		WMLP.copyFrom(window.getAttributes());
		WMLP.width = WindowManager.LayoutParams.MATCH_PARENT;
		WMLP.height = WindowManager.LayoutParams.WRAP_CONTENT;

		window.setAttributes(WMLP);
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
		{
			@Override
			public void onDismiss(DialogInterface dialog) 
			{
				// Every dismissal commits, including Back, because the dialog itself is not
				// cancelable.
				commitText();

				softInputHidden = false;
				// The restore is delayed by 200 ms and applies ADJUST_PAN only if no new show has
				// set the flag in between.
				handler.postDelayed(restoreInputMode, 200);
			}
		});
		
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() 
		{
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
		    {
		        if (keyCode == KeyEvent.KEYCODE_BACK) 
		        {
		            // With setCancelable(false) this is what lets Back close the dialog; returning
		            // false leaves the key unconsumed.
		            dialog.dismiss();
		        }
		        return false;
		    }
		});
	}
	
	private void applyLengthFilter() 
	{
		// The limit equals the picture's buffer length and is applied after pre-filling, so it
		// governs only further typing.
		int length = ViewUtils.findPanel(getTextBox()).getPicture().getBufferString().length();
		InputFilter filter = new InputFilter.LengthFilter(length);
		InputFilter[] filters = {filter};
		editText.setFilters(filters);
	}

	private void commitText() 
	{
		String newText = editText.getText().toString();

		// Entry uses '.' as the decimal point; with a ',' decimal character, 12.5 is committed as
		// 12,5.
		if (editType == FieldType.NUMERIC && ClientManager.getInstance().getEnvironment().getDecimalChar() != '.')
			newText = newText.replace('.', ClientManager.getInstance().getEnvironment().getDecimalChar());

		if(owner instanceof TextBoxStyle)
		    ((TextBoxStyle)owner).setText(newText);
		
		if(getTextBox() != null)
		{
		    getTextBox().setText(newText);
		    // Tells the box its edit dialog is closed.
		    getTextBox().setEditDialogOpened(false);
		}	
		
		if (!originalValue.equals(newText)) 
		   TextBoxHandler.getInstance().dispatch(EventDispatcher.EventType.CTRL_MODIFY, getTextBox(), null);
	}

	private Dialog createDialog() 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.edit_dialog, null);
		builder.setView(layout);
		return builder.create();
	}

	private void hideSoftInputOnShow() 
	{
		softInputHidden = true;
		activity.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

	}

	private MgTextBox getTextBox() 
	{
		// Any other owner must be an MgTextBox or the cast fails.
		if(owner instanceof TextBoxStyle)
		    return (MgTextBox)((TextBoxStyle)owner).getBoundView();
		else
			return (MgTextBox)owner;
	}

	public void setOwner(Object textBox) 
	{
		this.owner = textBox;
	}

	public void show(FieldType type) 
	{
		resetFocusFlag();
		editType = type;
		hideSoftInputOnShow();
		// A new dialog is built on every show; the soft input mode is switched before it appears.
		dialog = createDialog();
		
		// Back and outside touches do not cancel; closing goes through dismiss so the text is
		// always committed.
		dialog.setCancelable(false);
		
		dialog.show();
		// Looked up after show, once the dialog has installed its content view.
		editText = (EditText) dialog.findViewById(R.id.editDialog_editText);
		configureDialog();

		editText.setInputType(getTextBox().getStoredInputType());
		editText.setImeOptions(getTextBox().getImeOptions());
		editText.setTransformationMethod(getTextBox().getTransformationMethod());

		// Multi-line boxes add the multi-line flag on top of the copied input type.
		if (!getTextBox().isSingleLineMode())
			editText.setInputType(editText.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		
		editText.setTypeface(getTextBox().getTypeface());
		
		String text = getTextBox().getText().toString();
		String newText = "";
		if (type == FieldType.NUMERIC) 
		{
			// Thousands separators are stripped and the local decimal character becomes '.': with
			// ',' thousands and '.' decimal, 1,234.5 becomes 1234.5; with '.' thousands and ','
			// decimal, 1.234,5 becomes 1234.5.
			newText = text.replace(String.valueOf(ClientManager.getInstance().getEnvironment().getThousandsSeparator()), "");
			if (ClientManager.getInstance().getEnvironment().getDecimalChar() != '.') {
				char separator = ClientManager.getInstance().getEnvironment().getDecimalChar();
				newText = newText.replace(separator, '.');
			}
		}
		else
		{
			ControlBase framePanel = ViewUtils.findPanel(getTextBox());
			// The picture is the panel's total length as a plain number, so a length of 20 gives
			// "20"; Locale.US keeps the digits ASCII.
			String picture = String.format(Locale.US, "%d", framePanel
					.getPicture().getTotalLength());
			Picture pic = new Picture(picture, type, 0);

			String results = ValueFormatter.getInstance()
					.formatTextWithFlag(
							getTextBox().getText().toString(),
							null, pic, false, 0, false);

			// A null result leaves the field empty.
			if (results != null)
				newText = results;
		}
		editText.append(newText);
		originalValue = newText;
		applyLengthFilter();
		
		// Focus is requested explicitly only from API level 28.
		if (Build.VERSION.SDK_INT >= 28) 
		{
			editText.requestFocus();
		}
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() 
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				if(hasFocus && !focusHandled)
				{
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					focusHandled = true;
				}
			}
		});
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{

			@Override
			public boolean onEditorAction(TextView editText, int actionId,
					KeyEvent event) 
			{
				// Boxes with a return key set close the dialog, then hand the action to the
				// callback hub; the panel is looked up before dismissal.
				if (getTextBox().getIsReturnKeySet())
				{
					ControlBase framePanel = ViewUtils.findPanel(getTextBox());
					if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_PREVIOUS) // in case
																											// next/previous
																											// was
																											// pressed
						getTextBox().setNextPressed(true);
					GuiUtils.hideKeyboard(EditDialog.this.editText);
					dialog.dismiss();
					// DONE, GO and SEARCH call notifyPostItem, NEXT calls notifyItemAfter and
					// PREVIOUS calls notifyItemDispose; other actions get no callback, and
					// failures are only printed.
					switch (actionId) {
					case EditorInfo.IME_ACTION_DONE:
					case EditorInfo.IME_ACTION_GO:
					case EditorInfo.IME_ACTION_SEARCH:
						try {
							CallbackHub.notifyPostItem(framePanel);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case EditorInfo.IME_ACTION_NEXT:
						try {
							CallbackHub.notifyItemAfter(framePanel);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case EditorInfo.IME_ACTION_PREVIOUS:
						try {
							 CallbackHub.notifyItemDispose(framePanel);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} 
				else 
				{
					// Without a return key set, DONE only closes the dialog; NEXT and PREVIOUS
					// also push an event to the event pump for the box's form; other actions do
					// nothing.
					if (actionId == EditorInfo.IME_ACTION_DONE) 
					{
						GuiUtils.hideKeyboard(EditDialog.this.editText);
						dialog.dismiss();
					}
					else if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_PREVIOUS) 
					{
						getTextBox().setNextPressed(true);
						GuiUtils.hideKeyboard(EditDialog.this.editText);
						dialog.dismiss();
						FormControl formControl = (FormControl)ControlRegistry.getInstance().getControlFor(getTextBox()).getScreen();
						try 
						{
							ClientManager.getInstance().getEventPump().onControlCreate(null, formControl, ModifierKey.MODIFIER_NONE, 9, 0, 0, null, null, false, "-1", 2003);
						}
						catch (Exception e) 
						{
							e.printStackTrace();
						}
					}

				}
				// Returning false leaves the action unconsumed, so the editor's default handling
				// still runs.
				return false;
			}
		});

	}

}
