/*
 * Singleton that wires listeners onto button-like views and filters the resulting events before
 * they reach the shared EventDispatcher. attachListeners gives check boxes, switches and two-state
 * buttons a check listener from ViewUtils. It gives an MgButton click, focus and touch listeners;
 * its touch listener reports focus on ACTION_DOWN and routes ACTION_UP and ACTION_CANCEL as
 * MOUSE_DOWN. dispatch looks up the view's ControlRef and drops the event if there is none. It
 * handles CLICK itself, and for MOUSE_DOWN and GOT_FOCUS it keeps button-like views from reaching
 * the dispatcher.
 */
package com.torrazo.unipaas.gui.low;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import app.bridge.CallbackHub;
import app.bridge.ClientManager;
import app.data.query.Control;
import app.data.query.FormControl;

import com.torrazo.controls.MgButton;
import com.torrazo.controls.MgCheckBox;
import com.torrazo.controls.MgTwoStateButton;
import com.torrazo.controls.SwitchControl;
import com.torrazo.controls.TableControl;
import com.torrazo.core.CoreApplication;

/**
 * Handle buttons events (including check box)
 */
public class ButtonEventHandler extends EventHandler {

	private static ButtonEventHandler instance;

	/**
	 * Reports the check change, then asks the form at g_FormNumber to take focus; any exception is
	 * printed and swallowed.
	 */
	CompoundButton.OnCheckedChangeListener checkedChangeListener =

			new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
					try {
						ButtonEventHandler.this.checkStateChanged(checkBox, null);
						CoreApplication.getInstance().g_Forms.get(CoreApplication.getInstance().g_FormNumber).requestFocus();

					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			};
	/**
	 * Same as checkedChangeListener but leaves focus where it is.
	 */
	CompoundButton.OnCheckedChangeListener checkedChangeListenerSimple =

            new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                    try {
                        ButtonEventHandler.this.checkStateChanged(checkBox, null);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            };

	/**
	 * Private constructor (this is a singleton)
	 * 
	 */
	private ButtonEventHandler() {
	}

	/**
	 * @return See {@link ButtonEventHandler}
	 */
	public static ButtonEventHandler getInstance() {
		if (instance==null)
			instance = new ButtonEventHandler();
		return instance;
	}

	/**
	 * Attach button events to a button (only relevant events!)
	 * 
	 * @param view
	 */
	public void attachListeners(View view) {

		if ((view instanceof MgCheckBox)||(view instanceof SwitchControl)||(view instanceof MgTwoStateButton)) {
			CompoundButton button = (CompoundButton) view;
			button.setOnCheckedChangeListener(ViewUtils.getCheckListener(button));
		}

		if (view instanceof MgButton) {

			((MgButton)view).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					try {
						ButtonEventHandler.this.click(view, null);
					}
					catch (Exception e) {
						e.printStackTrace();

					}
				}
			});

			(view).setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus)
					{
						// A button gaining focus hides the soft keyboard.
						GuiUtils.hideKeyboard(v);
					}
				}
			});

			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					ControlRegistry handler = ControlRegistry.getInstance();
					// The touched view must be registered in ControlRegistry and its screen must
					// be a FormControl, or this line throws.
					FormControl fc = (FormControl) handler.getControlFor(v).getScreen();
					FormControl ancestor = fc.getParentFormControl();
					// While the enclosing form's table reports a touch in progress, the button's
					// long press is cancelled; the parent's registered view must be a
					// TableControl.
					if (ancestor!=null && ((TableControl)handler.get(ancestor)).isTouching()){
						v.cancelLongPress();
					}
					// Focus is reported only on a down event while the view lacks focus, so
					// further taps on a focused button do not resend it.
					if (event.getAction() == MotionEvent.ACTION_DOWN && !v.isFocused()) {
							try {
								ButtonEventHandler.getInstance().gotFocus(v, null);
							} catch (Exception e) {
								e.printStackTrace();
							}

					}
					// Release and cancel are both sent as MOUSE_DOWN with the MotionEvent as
					// bundle, which dispatch hands to ViewUtils.handleTouch for buttons.
					if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
					{
						MgButton button = (MgButton)v;
						FormControl control = (FormControl) ControlRegistry.getInstance().getControlFor(button).getScreen();
						ButtonEventHandler.this.dispatch(EventType.MOUSE_DOWN, button, event);
					}
					// Not consuming the touch lets the view's own handling, including the click
					// listener, still run.
					return false;
				}
			});
		}
	}

	// Intentionally does nothing.
	private static void applyFocus(View view, boolean onGotFocus) {
	}

	@Override
	public void dispatch(EventType eventType, Object target, Object bundle) {

		ControlRegistry handler = ControlRegistry.getInstance();
		View view = (View) target;

		Control control = null;
		ControlRef control_ref = handler.getControlFor(view);
		// Views with no registration are ignored entirely.
		if (control_ref==null)
			return;
		control = control_ref.getScreen();

		boolean isButton = view instanceof Button;
		boolean isCheckBox = (view instanceof MgCheckBox)||(view instanceof SwitchControl);

		switch (eventType) {

			case CLICK:
				if (isButton) {
					// The clipped flag is set on MOUSE_DOWN and cleared on GOT_FOCUS and after
					// every click, so it must be read before it is reset below.
					boolean isControlBar= ((ViewTag) view.getTag()).clipped;
					// A null control yields an empty pending text.
					ClientManager.setPendingText(control==null?"":control.getName());

					CallbackHub.setFieldValue(ViewUtils.getControlText(view), control, control_ref.getPosition(), isControlBar);
					ViewUtils.setClipped(view,false);
					ViewUtils.refreshView(view);
				}
				return;

			case MOUSE_DOWN:
				// Set before the button check, so non-button views are marked too and then
				// continue to the dispatcher.
				ViewUtils.setClipped(view,true);
				if (isButton) {
					ViewUtils.refreshView(view);
				}
				if (isButton) {
					ViewUtils.handleTouch(control_ref,view,(MotionEvent)bundle);
					return;
				}
				break;


			case GOT_FOCUS:
				ViewUtils.setClipped(view, false);
				if (isButton) {
					ViewUtils.refreshView(view);
					applyFocus(view, false);
				}
				// Check boxes and switches are swallowed here as well as buttons.
				if (isButton || isCheckBox)
					return; // ignore GOT FOCUS on buttons
				break;

			default:
				break;
		}
		// Reached only by MOUSE_DOWN on non-buttons, GOT_FOCUS on views that are neither buttons
		// nor check boxes, and all other event types except CLICK.
		EventDispatcher.getInstance().dispatch(eventType, target, bundle);
	}

}
