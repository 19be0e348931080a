package com.torrazo.unipaas.gui.low;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.bridge.CallbackHub;
import app.data.query.Control;
import app.data.query.ControlData;
import app.data.query.FormControl;
import com.torrazo.controls.MgTextBox;
import com.torrazo.controls.TableControl;
import com.torrazo.unipaas.gui.ModifierKey;
import com.torrazo.unipaas.management.gui.FieldValidator;

/**
 * Class for handling events on text boxes (handles get focus, key down event, key press event,
 * modify, step in, mouse down and return key events)
 * 
 */
public class TextBoxHandler extends EventHandler {
  /**
   * Lazily created and not synchronized, so getInstance is meant for a single (UI) thread.
   */
  private static TextBoxHandler instance;

  public static TextBoxHandler getInstance() {
    if (instance == null) {
      instance = new TextBoxHandler();
    }
    return instance;
  }

  /**
   * Send key code 8 (the ASCII backspace value) to the text box as a key-down event
   */
  public void sendBackspace(MgTextBox mgTextBox) {
    // The second KeyEvent argument is the key code, so this sends code 8 rather than KEYCODE_DEL.
    KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, 8);

    getInstance().dispatch(EventType.KEY_DOWN, mgTextBox, event);
  }

  /**
   * Send tab key to the text box
   * @param mgTextBox
   */
  public void sendTab(MgTextBox mgTextBox) {
    mgTextBox.onKeyDown(KeyEvent.KEYCODE_TAB, new KeyEvent(KeyEvent.KEYCODE_TAB, KeyEvent.KEYCODE_TAB));
  }

  public void attachTouchListeners(final MgTextBox mgTextBox) {
    mgTextBox.setOnTouchListener(new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
        ControlRegistry registry = ControlRegistry.getInstance();
        ControlRef controlRef = registry.getControlFor(v);

        // Assumes the text box is registered; an unregistered view would throw here.
        FormControl screen = (FormControl) controlRef.getScreen();
        FormControl parentTable = screen.getParentFormControl();

        // Cancels a pending long press while the parent table scrolls, so a scroll does not open
        // the context menu.
        if (parentTable != null && ((TableControl) registry.get(parentTable)).isTouching()) {
          v.cancelLongPress();
        }

        // handle get focus
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          if (!v.isFocused()) {
            getInstance().dispatch(EventType.GOT_FOCUS, v, null);
          }
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
          MgTextBox textBox = (MgTextBox) v;
          FormControl form = (FormControl) ControlRegistry.getInstance().getControlFor(textBox)
              .getScreen();

          dispatch(EventType.MOUSE_DOWN, textBox, event);

          try {
            // A long press sets suppressed, so the release after it skips the keyboard toggle
            // once.
            if (!textBox.suppressed && !mgTextBox.isDatePickerRequired()) {
              if (form.isEditable() && form.checkChildren(false, false, true)) {
                GuiUtils.showKeyboard(mgTextBox);
              } else {
                GuiUtils.hideKeyboard(mgTextBox);
              }
            }

            /* reset the suppression flag */
            textBox.suppressed = false;
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

        // Consume the touch while the view is not focused.
        return (!v.isFocused());
      }
    });

    /* Hookup a context menu with the control*/
    mgTextBox.setOnLongClickListener(new View.OnLongClickListener() {
      public boolean onLongClick(View view) {

        // mark the text box as suppressed
        ((MgTextBox) view).suppressed = true;

        return handleViewPress(view);
      }
    });
  }

  @Override
  public void dispatch(EventType evtType, Object target, Object args) {
    ControlRegistry registry = ControlRegistry.getInstance();

    MgTextBox textBox = (MgTextBox) target;
    ControlRef controlRef = registry.getControlFor(textBox);
    if (controlRef == null)
      return;

    CallbackHub.logWarning("TextBoxHandler(\"" +
        controlRef.getScreen().getIndexedName(controlRef.getPosition()) + "\")" + ": " + evtType);

    Control screen = controlRef.getScreen();
    ControlData form = controlRef.getForm();

    switch (evtType) {
      case KEY_PRESS:
        KeyEvent keyEvent = null;
        int selectionStart = textBox.getSelectionStart();
        int selectionEnd = textBox.getSelectionEnd();
        int unicodeChar = 0;
        String newText = "";

        if (args instanceof KeyEvent) {
          keyEvent = (KeyEvent) args;
          if (keyEvent.isSystem()) {
            return;
          }

          // event is a string for extended characters like - ÀàÙù€£$%&¢®© ... or Hebrew
          if (keyEvent.getAction() == KeyEvent.ACTION_MULTIPLE
                  && keyEvent.getKeyCode() == 0) {
            // ACTION_MULTIPLE with key code 0 carries a whole string instead of a single
            // character.
            newText = newText + keyEvent.getCharacters();
          } else {
            newText = newText + (char) keyEvent.getUnicodeChar();
          }
        } else if (args instanceof Integer) {
          // An Integer argument supplies the character code and leaves newText empty.
          unicodeChar = (Integer) args;
        }

        CallbackHub.validateFieldFull(form, screen, ModifierKey.MODIFIER_NONE, unicodeChar,
                                      selectionStart, selectionEnd, newText, true, "-1");

        break;
      case KEY_DOWN:
        keyEvent = (KeyEvent) args;
        if ((keyEvent.isShiftPressed()) &&
                (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT ||
                        keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT ||
                        keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP ||
                        keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN)
          ) {
          // mark that this is a selection operation
          ViewUtils.markSelection(controlRef.getScreen(), textBox, ViewUtils.getControlText(textBox));
          // Shift plus an arrow is treated as selection and not passed on to EventDispatcher.
          return;
        }
        break;

      case CTRL_STEP_IN:
      case MOUSE_DOWN:
        if (MgTextBox.isDateOrTime(FieldValidator.getFieldType(textBox))
                && textBox.isUseDateTimePicker()) {

          // Date/time fields using the picker are forwarded first, then the item value is
          // notified, and the method returns.
          EventDispatcher.getInstance().dispatch(evtType, target, args);
          CallbackHub.notifyItemValue(controlRef.getScreen(), controlRef.getPosition());
          return;
        }

        // Opens the edit dialog path only while it is not already open, which prevents reopening
        // it.
        if (textBox.getEditDialogEnabled() && !textBox.getEditDialogOpened()) {
          // open from here on (the dialog's dismiss closes it): the focus's step-in and the touch ask once
          textBox.setEditDialogOpened(true);
          EventDispatcher.getInstance().dispatch(evtType, target, args);
          CallbackHub.notifyItemRange(controlRef.getScreen(), controlRef.getPosition());
          return;
        }
        break;

      case CTRL_MODIFY:
        CallbackHub.notifyFieldChange(controlRef.getScreen());
        break;

      case RETURN_KEY_PRESSED:
        // args must be an Integer here; any other type throws ClassCastException.
        int nextEntryId = (Integer) args;
        switch (nextEntryId) {
          case 2:
          case 3:
          case 6:
            try {
              CallbackHub.notifyPostItem(screen);
            } catch (Exception e) {
              e.printStackTrace();
            }
            break;

          case 5:
            try {
              CallbackHub.notifyItemAfter(screen);
            } catch (Exception e) {
              e.printStackTrace();
            }
            break;

          case 7:
            try {
              CallbackHub.notifyItemDispose(screen);
            } catch (Exception e) {
              e.printStackTrace();
            }
            break;

          // Entry ids not listed fall through with no notification but still reach
          // EventDispatcher.
          default:
            break;
        }
        break;

      default:
        break;
    }

    // If we arrived here it means that event handling is passed to EventDispatcher, because the
    // event has not been handled by the switch statements above.
    EventDispatcher.getInstance().dispatch(evtType, target, args);
  }

}
