/*
 * Extends the AppCompat edit text into a form text box whose typing, deletion, paste, Tab and
 * editor actions are mostly reported to the application runtime rather than simply applied to the
 * text. Keyboard input arrives through onKeyDown or through the ComposingConnection wrapper that
 * onCreateInputConnection installs. Both paths check the field length with FieldValidator, send
 * CTRL_MODIFY or KEY_PRESS events to TextBoxHandler, and arm the filter poll through enableFilter.
 * Most handlers look up the FormControl behind the view in ControlRegistry, and its editable and
 * active state decides the input type, focus and keyboard visibility. Border, corner and color
 * setters store their values and call refreshBackground, which rebuilds the background only once a
 * back color is set.
 */
package com.torrazo.controls;

import Controls.com.torrazo.support.Activatable;
import Controls.com.torrazo.support.ColorTarget;
import Controls.com.torrazo.support.IBorder;
import Controls.com.torrazo.support.IBorderFocus;
import Controls.com.torrazo.support.ICornerRadius;
import Controls.com.torrazo.support.Paintable;
import Controls.com.torrazo.support.TextColorHolder;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.ClipboardManager;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.TintContextWrapper;

import app.client.ClientManager;
import app.field.FieldDefinition;
import app.data.query.FormControl;
import app.common.CommonUtils;
import app.common.DefaultColors;
import app.common.FieldType;
import app.common.Logger;

import app.common.TextUtils;
import com.torrazo.core.CoreApplication;
import com.torrazo.core.EmptyWindow;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.ModifierKey;
import com.torrazo.unipaas.gui.low.ControlRef;
import com.torrazo.unipaas.gui.low.ControlRegistry;
import com.torrazo.unipaas.gui.low.EventHandler;
import com.torrazo.unipaas.gui.low.GuiUtils;
import com.torrazo.unipaas.gui.low.TextBoxHandler;
import com.torrazo.unipaas.gui.low.ViewTag;
import com.torrazo.unipaas.gui.low.ViewUtils;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.FieldValidator;

/**
 * Keeps three groups of state. Border and color values are read by refreshBackground. Input flags
 * such as inputType, imeOptions, nextPressed and the edit-dialog flags are read by the key and
 * focus handlers.
 */
public class MgTextBox extends AppCompatEditText implements IBorder,
												  IBorderFocus,
												  ICornerRadius,
												  Paintable,
												  ColorTarget,
												  Activatable,
		ColorConsumer {

	/**
	 * Created in init from the view's own text colors. getColor, setColor and setTextColorStates
	 * all go through it, so it must exist before any color call.
	 */
	TextColorHolder colorDelegate;
	/**
	 * When focusedColor is non-null, it replaces the border color in the pressed and focused
	 * states built by refreshBackground. borderColor is filled in lazily with transparent by
	 * BorderColor.
	 */
	MgColor focusedColor,
			borderColor;
	/**
	 * Stays null until setBackgroundColor receives a non-transparent color. While it is null,
	 * refreshBackground does nothing.
	 */
	MgColor backgroundColor;
	/**
	 * Set to the selection ActionMode when the callback in setupActionMode creates one.
	 */
	public Object actionMode;
	private boolean singleLine;
	/**
	 * Created on the first call to getDateTimePickerManager. setPureValue clears its selection
	 * only if it already exists.
	 */
	private DateTimePicker dateTimePickerManager;
	/**
	 * Read and written through the Activatable methods isActive and setActive.
	 */
	private boolean dateTimeHandled;
	private boolean useDateTimePicker;
	/**
	 * Holds the last non-zero type passed to setInputType. onFocusChanged restores it for active
	 * controls, and setReadOnly builds on it.
	 */
	private int inputType;
	/**
	 * Separate from the composing flag inside ComposingConnection, which shadows this field within
	 * that class.
	 */
	public boolean composing = false;
	private String pureValue;
	private EditDialog inputHelper = null;
	private boolean editDialogEnabled;
	/**
	 * Set by the Next and Previous editor actions and by Tab. onFocusChanged clears it after
	 * sending CTRL_STEP_IN for a newly focused control.
	 */
	private boolean nextPressed;
	/**
	 * Once false, this stays false unless it is set from outside, because onFocusChanged ANDs it
	 * with the window's reserved flag.
	 */
	public boolean focusAllowed = true;
	/**
	 * Holds the options as given, without the no-extract flag that setImeOptions adds. For Enter,
	 * onKeyDown passes this value to onEditorAction as the action code.
	 */
	private int imeOptions;
	private boolean editDialogOpened = false;
	private boolean returnKeySet;
	private boolean keyboardTypeSet = false;
	public boolean suppressed = false;
	private int selectionStart;
	private int selectionEnd;
	/**
	 * Captured in init before any custom background is set, and returned by getDefaultBackground.
	 */
	private Drawable originalBackground;
	private boolean ignoreMagicTextProcessing;
	// true while the box draws no background of its own
	private boolean transparent;

	/**
	 * Every constructor ends with init, so the state set there holds whichever way the view is
	 * created.
	 */
	public MgTextBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public MgTextBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MgTextBox(Context context) {
		super(context);
		init();
	}

	/**
	 * Copies the text between the stored selectionStart and selectionEnd to the text
	 * ClipboardManager. The copy runs only when the form control is not editable or can get focus.
	 * Exceptions inside the try, such as an out-of-range selection, are printed and swallowed.
	 */
	private void copySelection() {
		ControlRef ctrlRef = ControlRegistry.getInstance().getControlFor(
				this);
		FormControl formControl = (FormControl) ctrlRef.getScreen();
		try {
			ClipboardManager clipboard =
					(ClipboardManager)CoreApplication.getInstance().
							getSystemService(Context.CLIPBOARD_SERVICE);
			if (!formControl.isEditable() || formControl.canGetFocus(false))
				clipboard.setText(asTextBox().getText().toString().substring(
					selectionStart, selectionEnd));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Leaves the text unchanged. Under the same condition as copySelection, it queues internal
	 * event 240 for the form control on the client event pump.
	 */
	private void pasteText() {
		FormControl formControl = (FormControl) ControlRegistry.getInstance()
				.getControlFor(this).getScreen();
		try {
			// the paste itself is done by the runtime
			if (!formControl.isEditable() || formControl.canGetFocus(false))
				ClientManager.getInstance().getEventPump()
						.addInternalEvent(formControl, 240);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// add hook to call handlers to filter rows according the control modified
	private void enableFilter() {
		// A view with no registry entry does nothing.
		ControlRef controlRef = ControlRegistry.getInstance().getControlFor(
				asTextBox());
		if (controlRef != null) {
			FormControl fCtrl = (FormControl) controlRef.getScreen();
			// Polling is turned on only for a top-level control bound to a virtual field whose
			// control has a table control. Any other control leaves the filter as it is.
			if (fCtrl.getParentFormControl() == null
					&& fCtrl.getBoundField() != null
					&& ((FieldDefinition) fCtrl.getBoundField())
							.isVirtual()
					&& fCtrl.getControl().hasTableControl()) {
				CoreApplication instance = CoreApplication.getInstance();
				instance.getFilter().setPolling(true);
			}
		}
	}

	/**
	 * Order matters here. originalBackground is captured before any custom background is set, and
	 * colorDelegate is created before setTextColorStates uses it. The cursor starts hidden;
	 * onFocusChanged shows it only while the box is focused.
	 */
	private void init() {
		setEditDialogEnabled(false);
		setIgnoreMagicTextProcessing(false);
		setIgnoreMagicSelectionHandling(true);
		useDateTimePicker = true;
		originalBackground = getBackground();
		setCursorVisible(false);

		// The custom selection callback relies on ActionMode, which exists from API level 11.
		if (Build.VERSION.SDK_INT >= 11)
			setupActionMode();

		colorDelegate = new TextColorHolder(this, null);
		setTextColorStates(getTextColors());
		// setImeOptions is overridden, so this call also records the current options in
		// imeOptions.
		setImeOptions(getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
	}

	private void setupActionMode() {
		// The callback records the mode in actionMode. Item clicks return false, so the default
		// handling of copy and paste still reaches onTextContextMenuItem.
		setCustomSelectionActionModeCallback(new ActionMode.Callback() {
			@Override
			public boolean onCreateActionMode(android.view.ActionMode mode,
					Menu menu) {
				MgTextBox.this.actionMode = (Object) mode;
				return true;
			}

			@Override
			public boolean onPrepareActionMode(android.view.ActionMode mode,
					Menu menu) {
				return false;
			}

			@Override
			public boolean onActionItemClicked(android.view.ActionMode mode,
					MenuItem item) {
				return false;
			}

			@Override
			public void onDestroyActionMode(android.view.ActionMode mode) {
			}
		});
	}

	/**
	 * Never returns null: a missing border color is replaced by transparent on each call.
	 */
	@Override
	public MgColor BorderColor() {
		if (borderColor == null)
			borderColor = new MgColor(DefaultColors.TRANSPARENT);

		return borderColor;
	}

	@Override
	public int BorderFocusWidth() {
		return borderFocusWidth;
	}

	@Override
	public boolean BorderVisible() {
		return borderVisible;
	}

	/**
	 * A hidden border counts as width 0. For example, borderWidth 1 with borderVisible false gives
	 * 0.
	 */
	@Override
	public int BorderWidth() {
		return BorderVisible() ? borderWidth : 0;
	}

	@Override
	public int CornerRadius() {
		return cornerRadius;
	}

	@Override
	public void setBorderVisible(boolean visible) {
		this.borderVisible = visible;

		refreshBackground();
	}

	/**
	 * Defaults are a visible border of width 1, no separate focus width, and a corner radius of 2.
	 */
	boolean borderVisible = true;
	int borderFocusWidth = 0, cornerRadius = 2,
			borderWidth = 1;

	/**
	 * In multi-line mode, the top padding becomes 3 and the bottom padding becomes
	 * multiLinePaddingBottom, keeping left and right. Switching back to single line leaves the
	 * padding unchanged.
	 */
	public void applySingleLine(boolean single) {
		singleLine = single;
		setSingleLine(single);

		if (!single) {
			setPadding(getPaddingLeft(), 3, getPaddingRight(),
					multiLinePaddingBottom);
		}
	}

	public int getStoredInputType() {
		return inputType;
	}

	@Override
	public void setBorderFocusWidth(int width) {
		borderFocusWidth = width;
		refreshBackground();
	}

	@Override
	public void setBorderWidth(int width) {
		borderWidth = width;
		refreshBackground();
	}

	public boolean isSingleLineMode() {
		return singleLine;
	}

	public String getAccessibilityText() {
		CharSequence description = getContentDescription();
		return description == null ? null : description.toString();
	}

	/**
	 * AppCompat may wrap the context in a TintContextWrapper. Unwrapping it gives the context that
	 * onFocusChanged casts to EmptyWindow.
	 */
	public Context getContextCompat() {
		if (getContext() instanceof TintContextWrapper) {
			return ((TintContextWrapper) getContext()).getBaseContext();
		}
		return getContext();
	}

	public DateTimePicker getDateTimePickerManager() {
		if (dateTimePickerManager == null)
			dateTimePickerManager = new DateTimePicker(this);

		return dateTimePickerManager;
	}

	public boolean getEditDialogEnabled() {
		return editDialogEnabled;
	}

	public boolean getEditDialogOpened() {
		return editDialogOpened;
	}

	public boolean getIgnoreMagicTextProcessing() {
		return ignoreMagicTextProcessing;
	}

	public boolean getIsKeyboardTypeSet() {
		return keyboardTypeSet;
	}

	public boolean getIsReturnKeySet() {
		return returnKeySet;
	}

	public boolean getNextPressed() {
		return nextPressed;
	}

	public String getPureValue() {
		return pureValue;
	}

	/**
	 * True only for DATE or TIME fields while the picker is in use. In that case
	 * onCheckIsTextEditor answers false and focus hides the keyboard.
	 */
	public boolean isDatePickerRequired() {
		return isDateOrTime(FieldValidator.getFieldType(this)) && isUseDateTimePicker();
	}

	public boolean isUseDateTimePicker() {
		return useDateTimePicker;
	}

	/**
	 * Wraps the IME connection so that composing and committed text are checked against the field
	 * length and reported as CTRL_MODIFY before the editor applies them. composingRegion holds the
	 * text offsets of the current composition.
	 */
	private class ComposingConnection extends InputConnectionWrapper {
		int[] composingRegion;

		boolean composing = false;

		public ComposingConnection(InputConnection target, boolean mutable) {
			super(target, mutable);
		}

		@Override
		public boolean finishComposingText() {
			composing = false;
			return super.finishComposingText();
		};

		/**
		 * The stored region clips end to the text length, but the unclipped values are forwarded.
		 * For example, start 2 and end 9 on a five-character text store {2,5}.
		 */
		@Override
		public boolean setComposingRegion(int start, int end) {
			composing = true;

			int maxEnd = Math.min(end, getText().length());
			composingRegion = new int[] { start, maxEnd };

			return super.setComposingRegion(start, end);
		}

		/**
		 * Builds the text as it would read once the composition replaces the stored region, or the
		 * selection when nothing is being composed, and then checks its length.
		 */
		@Override
		public boolean setComposingText(CharSequence text, int newCursorPosition) {
			enableFilter();
			ClientManager.getInstance().setLastTime(CommonUtils.getTimestamp());

			String composedText;
			// For example, text abcd with region {1,3} and new text XY gives aXYd and keeps region
			// {1,3}. An empty composition collapses the region, which ends composing.
			if (composing) {
				if (composingRegion[0] <= asTextBox().getText().length()
						&& composingRegion[1] <= asTextBox().getText().length()) {
					composedText = asTextBox()
							.getText().subSequence(0, composingRegion[0])
							.toString()
							+ text
							+ asTextBox()
									.getText()
									.subSequence(composingRegion[1],
											asTextBox().getText().length())
									.toString();
					composingRegion = new int[] { composingRegion[0],
							composingRegion[0] + text.length() };
					if (composingRegion[0] == composingRegion[1]) {
						composingRegion = null;
						composing = false;
					}
				} else {
					// A stale region beyond the end of the text leaves the current text as the
					// value to check.
					composedText = asTextBox().getText().toString();
				}
			} else {
				// Starts a composition at the selection. For example, abc with the cursor at 3 and
				// composed text d gives abcd and region {3,4}.
				composedText = asTextBox()
						.getText()
						.subSequence(0, asTextBox().getSelectionStart())
						.toString()
						+ text
						+ asTextBox()
								.getText()
								.subSequence(asTextBox().getSelectionEnd(),
										asTextBox().getText().length())
								.toString();
				composing = true;
				composingRegion = new int[] {
						asTextBox().getSelectionStart(),
						asTextBox().getSelectionStart() + text.length() };
			}

			// When the text is too long, the current text is written back, the cursor moves to the
			// end, and the region is shrunk by one before the composition is passed on.
			if (!FieldValidator.isWithinLength(MgTextBox.this,
					composedText.toString())) {
				try {
					ViewUtils.setControlText(asTextBox(), asTextBox()
							.getText().toString());
					asTextBox().setSelection(asTextBox().getText().length());
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (composingRegion != null)
					setComposingRegion(composingRegion[0],
							composingRegion[1] - 1);
				return super.setComposingText(text, newCursorPosition);
			}
			// CTRL_MODIFY is sent only when the composed text differs from the text now shown.
			if (!asTextBox().getText().toString().equals(composedText)) {
				TextBoxHandler.getInstance().dispatch(
						EventHandler.EventType.CTRL_MODIFY, asTextBox(), null);
			}

			return super.setComposingText(text, newCursorPosition);
		}

		/**
		 * A Tab is not inserted but handed to sendTab. Other text is measured the same way as in
		 * setComposingText, and composing always ends here.
		 */
		@Override
		public boolean commitText(CharSequence text, int newCursorPosition) {
			enableFilter();
			ClientManager.getInstance().setLastTime(CommonUtils.getTimestamp());
			boolean isTab = text.equals("\t");

			String composedText = asTextBox().getText().toString();

			if (composing) {
				if (composingRegion[0] <= asTextBox().getText().length()
						&& composingRegion[1] <= asTextBox().getText().length())
					composedText = asTextBox()
							.getText().subSequence(0, composingRegion[0])
							.toString()
							+ text
							+ asTextBox()
									.getText()
									.subSequence(composingRegion[1],
											asTextBox().getText().length())
									.toString();
			} else {
				composedText = asTextBox()
						.getText()
						.subSequence(0, asTextBox().getSelectionStart())
						.toString()
						+ text
						+ asTextBox()
								.getText()
								.subSequence(asTextBox().getSelectionEnd(),
										asTextBox().getText().length())
								.toString();
			}

			// Reset before dispatching, so the next composition starts a new region from the
			// selection.
			composing = false;
			boolean ret = true;

			if (isTab) {
				TextBoxHandler.getInstance().sendTab(asTextBox());
			} else {
				if (!composedText.toString().equals(asTextBox().getText().toString())) {
					TextBoxHandler.getInstance().dispatch(
							EventHandler.EventType.CTRL_MODIFY,
							asTextBox(), null);
				}
				boolean fits = FieldValidator.isWithinLength(MgTextBox.this,
						composedText.toString());
				if (fits)
					ret = super.commitText(text, newCursorPosition);
				// Length is checked before the commit is applied. When it is too long, the text
				// is not committed, the current text is written back and the cursor moves to the end.
				if (!fits) {
					try {
						ViewUtils.setControlText(asTextBox(), asTextBox()
								.getText().toString());
						asTextBox().setSelection(
								asTextBox().getText().length());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return ret;
		}

		/**
		 * For fields other than date and time, the deletion is not applied here. A multi-character
		 * delete with no selection first selects the span, then one backspace is sent to the
		 * runtime and false is returned. For example, cursor 5 with beforeLength 2 selects 3 to 5.
		 */
		@Override
		public boolean deleteSurroundingText(int beforeLength, int afterLength) {
			// Any non-empty deletion reports CTRL_MODIFY first, whatever the field type.
			if (beforeLength > 0 || afterLength > 0) {
				TextBoxHandler.getInstance().dispatch(
						EventHandler.EventType.CTRL_MODIFY,
						asTextBox(), null);
			}
			if (!isDateOrTime(FieldValidator
					.getFieldType(MgTextBox.this))) {
				if (asTextBox().getSelectionStart() == asTextBox()
						.getSelectionEnd() && (beforeLength > 1 || afterLength > 1))
					setSelection(
							asTextBox().getSelectionStart() - beforeLength,
							asTextBox().getSelectionStart() + afterLength);
				TextBoxHandler.getInstance().sendBackspace(asTextBox());
				return false;
			}
			return super.deleteSurroundingText(beforeLength, afterLength);
		}
	};

	/**
	 * Answers false while a date-time picker or the edit dialog handles input. Otherwise it
	 * follows the form control's isEditable, defaulting to true when the view has no registry
	 * entry or the check throws.
	 */
	@Override
	public boolean onCheckIsTextEditor() {
		if (isDatePickerRequired() || getEditDialogEnabled())
			return false;
		else {
			// Lets the rest of the application (which is the only part which
			// really cares about this question),
			// know if this member field allows text editing or not.
			boolean allowEditing = true;

			ControlRef controlRef = ControlRegistry.getInstance()
					.getControlFor(this);

			if (getEditDialogEnabled()) {
				return false;
			} else if (controlRef != null) {
				ControlBase formCtrl = (FormControl) controlRef.getScreen();
				try {
					allowEditing = formCtrl.isEditable();
				} catch (Exception e) {
					allowEditing = true;
					e.printStackTrace();
				}
			}

			return allowEditing;
		}
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		// Only an editable, enabled box gets the ComposingConnection wrapper; otherwise the plain
		// connection is returned.
		if (onCheckIsTextEditor() && isEnabled()) {
			InputConnection ic = super.onCreateInputConnection(outAttrs);
			return new ComposingConnection(ic, true);
		} else
			return super.onCreateInputConnection(outAttrs);
	};

	/**
	 * Next and Previous set nextPressed and mark the client as running, so the box that gains
	 * focus sends CTRL_STEP_IN. Any other action hides the keyboard. RETURN_KEY_PRESSED carries
	 * the action code for every action.
	 */
	@Override
	public void onEditorAction(int actionCode) {
		// Pressing an editor action releases the filter's lock and puts up its wait, unless one is
		// already pending; the filter's poll loop goes on and closes it
		CoreApplication.getInstance().getFilter().setCursorLocked(false);
		if (!CoreApplication.getInstance().getFilter().isPending())
			CoreApplication.getInstance().getFilter().scheduleCursor(true, 0L);
		TextBoxHandler.getInstance().dispatch(
				EventHandler.EventType.RETURN_KEY_PRESSED, this,
				Integer.valueOf(actionCode));

		if (actionCode == EditorInfo.IME_ACTION_NEXT
				|| actionCode == EditorInfo.IME_ACTION_PREVIOUS) {
			setNextPressed(true);
			ClientManager.getInstance().setRunning(true);
		} else
			GuiUtils.hideKeyboard(MgTextBox.this);
	};

	/**
	 * Restores the stored input type only for an editable, active control and otherwise clears it
	 * to 0. It then decides keyboard visibility and records this box's form control in the
	 * window's formState. The next focus change compares against formState to tell whether focus
	 * moved to a different control.
	 */
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);

		Logger.getInstance().logDev("MgTextBox::onFocusChanged  focused=%b text=%s", focused, getText()); // $NON-NLS-1$

		setCursorVisible(focused);

		ControlRef ctrlRef = ControlRegistry.getInstance().getControlFor(this);
		FormControl formCtrl = null;
		boolean allowEditing = true;

		if (ctrlRef != null) {
			try {
				formCtrl = (FormControl) ctrlRef.getScreen();
				allowEditing = formCtrl.isEditable();
				boolean currentControlActive = formCtrl.checkChildren(false,
						false, true);
				int currentInputType = 0;
				// the stored input type is used only while the control is
				// editable and active; otherwise the input type is cleared
				if (allowEditing && currentControlActive) {
					currentInputType = inputType;
					if (focused)
						setSelection(length());
				}
				if (getInputType() != currentInputType)
					asTextBox().setInputType(currentInputType);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// focusAllowed stays true only while the window is reserved.
		focusAllowed = ((EmptyWindow) getContextCompat()).reserved && focusAllowed ? true
				: false;
		if (focused && focusAllowed) {
			// With no control recorded yet, the keyboard is hidden. The keyboard choice and
			// CTRL_STEP_IN are handled only when focus arrives from a different form control.
			if (((EmptyWindow) getContextCompat()).formState == null) {
				GuiUtils.hideKeyboard(MgTextBox.this);
			} else if (formCtrl != null
					&& !formCtrl.equals(((EmptyWindow) getContextCompat()).formState)) {
				if (allowEditing && !isDatePickerRequired()) {
					GuiUtils.showKeyboard(MgTextBox.this);
				} else
					GuiUtils.hideKeyboard(MgTextBox.this);

				if ((getNextPressed())
						|| (getEditDialogEnabled() && !getEditDialogOpened())) {
					TextBoxHandler.getInstance().dispatch(
							EventHandler.EventType.CTRL_STEP_IN,
							asTextBox(), null);
					setNextPressed(false);
					
				}
			}
		}

		// Runs on both focus gain and loss, so formState ends as this box's control, or null when
		// the view has no registry entry.
		ClientManager.getInstance().setRunning(false);
		((EmptyWindow) getContextCompat()).formState = formCtrl;
	}


	/**
	 * Every key updates the client's last-activity time. ret starts true, so keys handled here
	 * without calling super are consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		ClientManager.getInstance().setLastTime(CommonUtils.getTimestamp());
		boolean ret = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			ret = super.onKeyDown(keyCode, event);
			break;

		// Unless the tag's checked flag is set, Enter acts as the editor action stored in
		// imeOptions, and onKeyUp swallows the matching key release.
		case KeyEvent.KEYCODE_ENTER:
			if (!((ViewTag) getTag()).checked) {
				onEditorAction(imeOptions);
			} else {
				ret = super.onKeyDown(keyCode, event);
			}
			break;

		// Delete is handled only for an editable box; otherwise it is consumed with no effect. For
		// other field types the runtime performs the backspace. Date and time fields edit locally
		// and then report CTRL_MODIFY.
		case KeyEvent.KEYCODE_DEL:
			if (onCheckIsTextEditor()) {
				enableFilter();

				if (!isDateOrTime(FieldValidator.getFieldType(MgTextBox.this))) {
					TextBoxHandler.getInstance().sendBackspace(asTextBox());
					ret = true;
				} else {
					ret = super.onKeyDown(keyCode, event);
					TextBoxHandler.getInstance().dispatch(
					        EventHandler.EventType.CTRL_MODIFY,
					        asTextBox(), null);
				}
			}
			break;

		// Like the Next editor action, Tab sets nextPressed and marks the client as running before
		// the key is handed to the runtime.
		case KeyEvent.KEYCODE_TAB:
			setNextPressed(true);
			ClientManager.getInstance().setRunning(true);
			FormControl formControl = (FormControl) ControlRegistry.getInstance()
					.getControlFor(this).getScreen();
			try {
				// hand the Tab key (char code 9) to the runtime
				ClientManager.getInstance().getEventPump()
						.onControlCreate(null, formControl, ModifierKey.MODIFIER_NONE,
						9, 0, 0, null, null, false, "-1",
						2003);
			} catch (Exception e) {
				e.printStackTrace();
			};

			break;

		default:
			// Keys that produce no character, such as arrows, keep the default handling.
			if (event.getUnicodeChar() == 0) {
				ret = super.onKeyDown(keyCode, event);
			} else if (onCheckIsTextEditor()) {
				enableFilter();

				// Date and time fields insert the character themselves when the result fits. For
				// example, text 12/0 with the cursor at the end and key 5 checks 12/05. Other
				// fields send the key to the runtime as KEY_PRESS and leave the text unchanged
				// here.
				if (isDateOrTime(FieldValidator.getFieldType(MgTextBox.this))) {
					CharSequence newText = getText().subSequence(0, getSelectionStart()).toString()
							+ (char) event.getUnicodeChar()
							+ getText().subSequence(getSelectionEnd(),length());
					if (FieldValidator.isWithinLength(MgTextBox.this, newText.toString())){
						if (!newText.toString().equals(getText())){
							TextBoxHandler.getInstance().dispatch(
									EventHandler.EventType.CTRL_MODIFY,asTextBox(), null);
						}
						ret = super.onKeyDown(keyCode, event);
					}
				}
				else
					TextBoxHandler.getInstance().dispatch(
							EventHandler.EventType.KEY_PRESS, asTextBox(),
							event);
			}
			break;
		}

		return ret;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// the return key is not passed to super unless the view state allows it,
		// as it was already handled as an editor action in onKeyDown
		if (keyCode == KeyEvent.KEYCODE_ENTER
				&& !((ViewTag) getTag()).checked)
			return true;
		else
			return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onTextContextMenuItem(int id) {
		// Paste is handed entirely to pasteText and consumed. Copy first writes the stored
		// selection through copySelection, then continues to the default copy.
		if (id == android.R.id.paste) {
			pasteText();
			return true;
		} else if (id == android.R.id.copy) {
			copySelection();
		}
		return super.onTextContextMenuItem(id);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The default touch handling runs first. The box is then made focusable only while its
		// form control is active, and an inactive control reports the event as unhandled.
		boolean ret = super.onTouchEvent(event);
		FormControl formCtrl = (FormControl) ControlRegistry.getInstance()
				.getControlFor(this).getScreen();
		boolean currentControlActive = true;
		try {
			currentControlActive = formCtrl.checkChildren(false, false, true);
			setFocusable(currentControlActive);
			setFocusableInTouchMode(currentControlActive);
			if (!currentControlActive)
				return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	@Override
	public Drawable getDefaultBackground() {
		return originalBackground;
	}

	@Override
	public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
		// Returns true without taking focus when the control is not active. If the check throws,
		// default focus handling proceeds.
		try {
			ControlRef ctrlRef = ControlRegistry.getInstance().getControlFor(
					this);
			FormControl formCtrl = (FormControl) ctrlRef.getScreen();
			if (!formCtrl.checkChildren(false, false, true))
				return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.requestFocus(direction, previouslyFocusedRect);
	}

	@Override
	public boolean requestRectangleOnScreen(Rect rectangle) {
		// While the tag reports active, the box does not ask its parents to scroll it into view.
		if (((ViewTag) getTag()).isActive())
			return false;

		else
			return super.requestRectangleOnScreen(rectangle);
	}

	@Override
	public void setAccessibilityText(String text) {
		setContentDescription(text);
	}

	public void setEditDialogEnabled(boolean editDialogEnabled) {
		this.editDialogEnabled = editDialogEnabled;
	}

	public void setEditDialogOpened(boolean editDialogOpened) {
		this.editDialogOpened = editDialogOpened;
	}

	public void setIgnoreMagicTextProcessing(boolean ignoreMagicTextProcessing) {
		this.ignoreMagicTextProcessing = ignoreMagicTextProcessing;
	}

	@Override
	public void setImeOptions(int imeOptions) {
		this.imeOptions = imeOptions;
		// The no-extract flag is always added to the options the view uses, so the IME does not
		// open its full-screen extract editor. imeOptions keeps the value as given.
		super.setImeOptions(imeOptions | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
	}

	@Override
	public void setInputType(int type) {
		// TextView derives line mode from the type, so multi-line boxes reapply their multi-line
		// setup. A zero type, as written by onFocusChanged for inactive controls, leaves the
		// stored type in place so it can be restored later.
		super.setInputType(type);
		if (!singleLine)
			applySingleLine(false);
		if (type != 0)
			this.inputType = type;
	}

	public void setIsKeyboardTypeSet(boolean isKeyboardTypeSet) {
		keyboardTypeSet = isKeyboardTypeSet;
	}

	public void setIsReturnKeySet(boolean returnKeySet) {
		this.returnKeySet = returnKeySet;
	}

	private int multiLinePaddingBottom;;

	public void setMultiLinePaddingBottom(int bottom) {
		multiLinePaddingBottom = bottom;
	}

	public void setNextPressed(boolean nextPressed) {
		this.nextPressed = nextPressed;
	}

	public void setPureValue(String pureValue) {
		this.pureValue = pureValue;
		// Any picker selection is cleared whenever a new pure value is stored.
		if (dateTimePickerManager != null)
			dateTimePickerManager.clearSelection();
	}

	/**
	 * Toggles only the no-suggestions flag on top of the stored type. Because setInputType keeps
	 * any non-zero type, the stored type then gains or drops that flag as well.
	 */
	public void setReadOnly(boolean set) {
		if (set)
			asTextBox().setInputType(inputType | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		else
			asTextBox().setInputType(inputType & (~InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS));
	}

	/**
	 * Trailing spaces are trimmed before display, so "abc  " is shown as "abc". The ignore flag is
	 * raised only for the duration of the super call.
	 */
	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		setIgnoreMagicTextProcessing(true);
		super.setText(com.prirara.java.elemnts.TextUtils.trimTrailing(text.toString(), Character.valueOf(' ')), type);
		setIgnoreMagicTextProcessing(false);
	}

	public void setUseDateTimePicker(boolean useDateTimePicker) {
		this.useDateTimePicker = useDateTimePicker;
		// Turning the picker off for a date or time field switches the keyboard to the datetime
		// input class.
		if (useDateTimePicker == false
				&& isDateOrTime(FieldValidator.getFieldType(this)))
			asTextBox().setInputType(InputType.TYPE_CLASS_DATETIME);
	}

	public MgTextBox asTextBox() {
		return this;
	}

	public void setIgnoreMagicSelectionHandling(
			boolean ignoreMagicSelectionHandling) {
	}

	/**
	 * A single EditDialog is reused; later calls only change its owner.
	 */
	public EditDialog getInputHelper(Object owner) {
		if (inputHelper == null)
			inputHelper = new EditDialog(owner);
		else
			inputHelper.setOwner(owner);
		return inputHelper;
	}

	@Override
	public void setBorderFocusColor(MgColor color) {
		focusedColor = color;
		refreshBackground();
	}

	@Override
	public MgColor getColor() {
		return colorDelegate.getTextColor();
	}

	/**
	 * Only DATE and TIME count; every other type returns false. Switching on a null type throws
	 * NullPointerException.
	 */
	public static boolean isDateOrTime(FieldType type) {
		switch (type) {
		case DATE:
		case TIME:
			return true;
		default:
			return false;
		}
	}

	public MgColor getBackColor() {
		return backgroundColor;
	}

	@Override
	public void setColor(MgColor color) {
		colorDelegate.setTextColor(color);
	}

	@Override
	public void setBackgroundColor(MgColor color) {
		// Null or transparent colors are ignored, which leaves the previous background color and
		// drawable in place.
		if (color != null && !color.isTransparent()) {
			backgroundColor = color;
			refreshBackground();
		}
	}

	public void setTextColorStates(ColorStateList colorStates) {
		colorDelegate.setDefaultColors(colorStates);
	}

	@Override
	public boolean isActive() {
		// Reports the date-time flag set through setActive, not focus.
		return dateTimeHandled;
	}

	@Override
	public void setActive(boolean handled) {
		dateTimeHandled = handled;
	}

	public boolean isTransparent() {
		return transparent;
	}

	public void setTransparent(boolean transparent) {
		this.transparent = transparent;
	}

	/**
	 * A multi-line box uses Enter for new lines, so only a single-line box takes an IME action.
	 */
	public boolean isImeActionAllowed() {
		return singleLine;
	}

	public MgColor getFocusedColor() {
		return focusedColor;
	}

	@Override
	public void setCornerRadius(int radius) {
		cornerRadius = radius;
		refreshBackground();
	}

	@Override
	public void setBorderColor(MgColor color) {
		borderColor = color;
		refreshBackground();
	}

	/**
	 * Builds a three-state background from the stored colors. Pressed and focused use the focused
	 * color and the focus width; the fallback state uses the border color and BorderWidth.
	 * StateListDrawable picks the first matching entry, so the empty state must stay last.
	 */
	@Override
	public void refreshBackground() {
		if (getBackColor() != null) {
			int backgroundColor = ViewUtils.toArgb(getBackColor(), ViewUtils.alwaysTrue(this));
			int defaultBorderColor = ViewUtils.toArgb(BorderColor(), ViewUtils.alwaysTrue(this));
			MgColor it = getFocusedColor();
			// The focused color is used as opaque RGB, dropping its alpha. Without one, the
			// default border color is used.
			int focusedBorderColor = it != null ? Color.rgb(it.getRed(), it
			        .getGreen(), it.getBlue()) : defaultBorderColor;

			// A zero focus width or a hidden border falls back to BorderWidth. For example, focus
			// width 0 with width 1 gives 1, while a hidden border gives 0.
			int borderFocusWidth = BorderFocusWidth();
			if (borderFocusWidth == 0 || !BorderVisible())
				borderFocusWidth = BorderWidth();

			StateListDrawable d = new StateListDrawable();

			d.addState(new int[] { android.R.attr.state_pressed },
			        new CustomBackgroundDrawable(backgroundColor,
			                getBackColor().getAlpha(), focusedBorderColor,
			                CornerRadius(), borderFocusWidth, this));

			d.addState(new int[] { android.R.attr.state_focused },
			        new CustomBackgroundDrawable(backgroundColor,
			                getBackColor().getAlpha(), focusedBorderColor,
			                CornerRadius(), borderFocusWidth, this));

			d.addState(new int[] { },
			        new CustomBackgroundDrawable(backgroundColor,
			                getBackColor().getAlpha(), defaultBorderColor,
			                CornerRadius(), BorderWidth(), this));

			// The whole drawable also takes the back color's alpha, on top of each state
			// drawable's own alpha.
			d.setAlpha(getBackColor().getAlpha());

			setBackgroundDrawable(d);
		}
	}
}
