/*
 * Singleton that attaches focus, touch and long-click listeners to an MgComboBox and filters its
 * events before the shared EventDispatcher. A touch is consumed without further action when the
 * owning form's checkChildren check fails. ACTION_DOWN sets the drop-down flag, and a long click
 * clears it. ACTION_UP moves focus to the current form and dispatches MOUSE_DOWN. On MOUSE_DOWN,
 * dispatch marks the tag read-only and notifies CallbackHub while the flag is still set. For
 * SELECTED_INDEX_CHANGED it records the last position in the tag and can drop a repeated selection
 * once the tag is dirty.
 */
package com.torrazo.unipaas.gui.low;

import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import app.bridge.CallbackHub;
import app.data.query.FormControl;

import com.torrazo.controls.MgComboBox;
import com.torrazo.core.CoreApplication;

/**
 * Handle ComboBox events 
 */
public class ComboBoxEventHandler extends EventHandler {

	private static ComboBoxEventHandler instance;

	/**
	 * Private constructor (this is a singleton)
	 * 
	 */
	private ComboBoxEventHandler() {
		// The selection listener is created here but never attached.
		new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
				dispatch(EventType.SELECTED_INDEX_CHANGED, parentView, null);

			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}

		};
	}


	public static ComboBoxEventHandler getInstance() {
		if (instance==null)
			instance = new ComboBoxEventHandler();
		return instance;
	}

	/**
	 * Attach ComboBox events to a ComboBox (only relevant events!)
	 * 
	 * @param spin
	 */
	public void attachListeners(final MgComboBox spin) {

		spin.setOnFocusChangeListener(

				new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View view, boolean isFocused) {
						try {
							if (isFocused)
								ComboBoxEventHandler.this.gotFocus(view, null);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
				});

		spin.setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						try {
							// The view must be registered with a FormControl screen; any exception
							// is printed and the touch is left unconsumed.
							FormControl form = (FormControl) ControlRegistry.getInstance().getControlFor(view).getScreen();
							// Returning true consumes the touch, so the spinner's own touch
							// handling does not run while the check fails.
							if (!form.checkChildren(false,false,true))
								return true;

							if (event.getAction() == MotionEvent.ACTION_UP) {
								// Focus moves to the current form before MOUSE_DOWN is dispatched,
								// and the release is consumed so the spinner itself does not
								// handle it.
								CoreApplication.getInstance().g_Forms.get(CoreApplication.getInstance().g_FormNumber).requestFocus();
								ComboBoxEventHandler.this.dispatch(EventType.MOUSE_DOWN, (MgComboBox) view, event);
								return true;
							}
							else if (event.getAction() == MotionEvent.ACTION_DOWN) {
								((MgComboBox)view).dropDownEnabled = true;
								// On API level 21 only, the down event is consumed as well.
								if(Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP){
									return true;
								}
							}
						}
						catch (Exception e) {
							e.printStackTrace();
						}
						return false;
					}
				});

		spin.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				((MgComboBox)v).dropDownEnabled = false;

					// The drop-down flag was cleared just above, so a MOUSE_DOWN after a long
					// press skips the CallbackHub notification; handleViewPress decides whether
					// the long click is consumed.
					return handleViewPress(v);
			}
		});
	}


	/**
	 * Override base class: dispatch the event
	 */
	@Override
	public void dispatch(EventType eventType, Object target, Object bundle) {
		ControlRegistry handler = ControlRegistry.getInstance();

		// Events from any other target are dropped.
		if ( !(target instanceof MgComboBox) )
			return;
		final MgComboBox spin = (MgComboBox) target;

		ControlRef control_ref = handler.getControlFor(spin);
		if (control_ref==null)
			return;

		switch (eventType) {
			case MOUSE_DOWN:
				((ViewTag) spin.getTag()).readOnly=true;
				if(!spin.isFocused()){
						// Focus is recorded on the form only when the combo does not already have
						// it.
						ViewUtils.setFocusedControl(ViewUtils.findForm(spin),control_ref);
				}

				// MOUSE_DOWN is passed on here, before the drop-down notification, and the case
				// returns so it is not dispatched a second time below.
				EventDispatcher.getInstance().dispatch(eventType, target, bundle);
				if (spin.dropDownEnabled) {
					CallbackHub.notifyItemKind(control_ref.getScreen(), control_ref.getPosition());
				}
				return;

			case SELECTED_INDEX_CHANGED:
				ViewTag tag = (ViewTag) spin.getTag();
				tag.setSubtitle(ViewUtils.getControlText(spin));
				if (tag.isDirty()) {
					// The tag's gravity holds the last position seen; e.g. dirty with stored 3 and
					// new 3 clears dirty and drops the event, while new 4 stores 4 and the event
					// goes on with dirty still set.
					if (spin.getSelectedItemPosition()==tag.getGravity()) {
						tag.setGravity(spin.getSelectedItemPosition());
						tag.setDirty(false);
						return;
					}
					else
						tag.setGravity(spin.getSelectedItemPosition());
				}
				break;
			default:
				break;
		}
		EventDispatcher.getInstance().dispatch(eventType, target, bundle);
	}

}
