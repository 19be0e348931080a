/*
 * Applies editing keys and typed or pasted text to a form control whose text is shaped by a
 * Picture mask. handleKey reads the control's current selection into an EditState and dispatches
 * on the key code to caret moves, selection changes, deletion, character insertion, paste, cut,
 * copy or line breaks; handleText writes a string from the caret through overwriteText. Editing
 * methods work on the state's buffer, which is filled lazily from the control's text, then write
 * it back with setEditText and place the caret with ClientManager.setControlBounds. Picture
 * positions for which isSignificantAt is true are skipped by the caret and never receive typed
 * characters. In multibyte mode, indexes are converted between character counts and display
 * widths, and multi-line and rich-edit controls forward several keys as named key strings.
 */
package com.torrazo.unipaas.gui;

import app.bridge.ClientManager;
import app.bridge.RuntimeFacade;
import app.task.schedule.BaseTask;
import app.data.view.Field;
import app.data.view.TaskField;
import app.common.DeviceInfo;
import app.common.FieldType;
import app.common.MessageCatalog;
import app.common.Placeholder;
import app.common.Priority;
import app.common.RtfParser;
import app.common.TextUtils;
import app.common.TextWidth;
import app.data.query.FormControl;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.Picture;
import com.torrazo.unipaas.management.gui.ValidationDetails;
import com.torrazo.unipaas.management.gui.ValueFormatter;

import java.util.Hashtable;

/**
 * Keeps one table of key names built at construction; each handleKey call builds its own
 * EditState, so no edit data is carried between calls.
 */
public class EditKeyHandler {

	/**
	 * Maps a key code, stored as an Integer, to the key-string name that sendKeyString posts;
	 * codes with no entry map to null.
	 */
	private Hashtable keyNames = new Hashtable();

	public EditKeyHandler() {
		// Fills the key-name table before any key can be forwarded.
		registerDefaultKeys();
	}

	/**
	 * Tells the caller how editing goes on: EDIT_CONTINUE after most keys, EDIT_AUTOSKIP from
	 * shouldAutoSkip when no editable position remains or its entry checks pass, and EDIT_RESTART
	 * when numeric validation rejects the buffer.
	 */
	public enum EditResult {
		EDIT_CONTINUE, EDIT_AUTOSKIP, EDIT_RESTART
	}

	/**
	 * Working data for one key: selectionStart and cursor are the selection's start and end as
	 * character indexes, and buffer is the edited copy of the text, left null until a method first
	 * needs it.
	 */
	private class EditState {
		private int selectionStart;
		private int cursor;
		private int keyCode;
		private StringBuilder buffer;

		public EditState(int selectionStart, int cursor, int keyCode) {
			super();
			this.selectionStart = selectionStart;
			this.cursor = cursor;
			this.keyCode = keyCode;
			this.buffer = null;
		}
	}

	/**
	 * Plain controls get their caret on the first editable picture position; rich-edit controls,
	 * and controls still showing the field's unchanged display value, get a collapsed caret at 0
	 * with no picture skipping.
	 */
	private EditResult moveToHome(ControlBase control) {
		if (!control.isRichEdit() && !isAutoCompleteActive(control))
			moveCaretForward(control, control.getPicture(), 0);
		else
			ClientManager.setControlBounds(control, 0, 0, 0);
		return EditResult.EDIT_CONTINUE;
	}

	/**
	 * Collapses the caret after the last character of the control's plain text, so RTF markup in a
	 * rich-edit control is not counted.
	 */
	private EditResult moveToEnd(ControlBase control) {
		int pos = getEditText(control).length();
		ClientManager.setControlBounds(control, pos, pos, pos);
		return EditResult.EDIT_CONTINUE;
	}

	/**
	 * Returns false, so the caller drops the edit, when the control is unmodified, still shows its
	 * field's display text, and the selection does not run from 0 to the text's end. With such a
	 * full selection it swaps in the ValueFormatter output for the value and selects from the
	 * first editable position to its end, so the next keystroke replaces the whole value. For
	 * example, display text "12/05" with selection 0..5 proceeds, while 2..5 returns false. All
	 * other controls return true with the buffer untouched.
	 */
	private boolean prepareEdit(EditState state, ControlBase control) {
		TaskField field = control.getBoundField();
		boolean modified = control.isModified();
		// the control still shows the field's initial text: reload the formatted value for editing
		if (!modified && field != null && field.isActive() && ((BaseTask) field.getViewMode()).isFieldValid((Field) field) && field.getDisplayValueText() != null
				&& getEditText(control).equals(control.getBoundField().getDisplayValueText())) {
			// Any partial selection leaves the display value as it is.
			if (state.selectionStart > 0 || state.cursor != control.getBoundField().getDisplayValueText().length())
				return false;
			Picture picture = control.getPicture();
			String formatted = ValueFormatter.getInstance().formatDisplay(control.getValue(), null, picture, false, control.getDisplayTable().getCompIdx(), false);
			state.buffer = new StringBuilder(formatted);
			state.cursor = state.buffer.length();
			state.selectionStart = 0;
			// Moves selectionStart past the leading non-editable picture positions so that input
			// begins at the first editable one.
			while (state.selectionStart < state.cursor && picture.isSignificantAt(state.selectionStart))
				state.selectionStart++;
		}
		return true;
	}

	/**
	 * Converts a character index to a display-width index measured against the control's text. The
	 * index changes only in multibyte mode, for alpha or date pictures and for indexes above 0;
	 * everywhere else both kinds of index are equal.
	 */
	private int toVisualIndex(ControlBase control, int logicalIdx) {
		if (logicalIdx > 0 && TextWidth.isMultibyte()) {
			Picture pic = control.getPicture();
			if (pic.isAlphaOrDate())
				logicalIdx = TextWidth.paddedWidthOf(getEditText(control), pic.getBufferString(), logicalIdx, false);
		}
		return logicalIdx;
	}

	/**
	 * Same conversion as the two-argument form, but measured on the state's buffer, which may
	 * already differ from the control's text; with no buffer the index is returned unchanged.
	 */
	private int toVisualIndex(ControlBase control, EditState state, int logicalIdx) {
		if (logicalIdx > 0 && TextWidth.isMultibyte()) {
			Picture pic = control.getPicture();
			if (pic.isAlphaOrDate() && state.buffer != null)
				logicalIdx = TextWidth.paddedWidthOf(new String(state.buffer.toString().toCharArray()), pic.getBufferString(), logicalIdx, false);
		}
		return logicalIdx;
	}

	/**
	 * Inverse of toVisualIndex: maps a display-width index back to a character index in the
	 * control's text by swapping the two strings given to TextWidth.paddedWidthOf.
	 */
	private int toLogicalIndex(ControlBase control, int visualIdx) {
		if (visualIdx > 0 && TextWidth.isMultibyte()) {
			Picture pic = control.getPicture();
			if (pic.isAlphaOrDate())
				visualIdx = TextWidth.paddedWidthOf(pic.getBufferString(), getEditText(control), visualIdx, false);
		}
		return visualIdx;
	}

	/**
	 * Inverse conversion measured on the state's buffer, used by overtypeChar while it edits the
	 * buffer before writing it back.
	 */
	private int toLogicalIndexWithBuffer(ControlBase control, EditState state, int visualIdx) {
		if (visualIdx > 0 && TextWidth.isMultibyte()) {
			Picture pic = control.getPicture();
			if (pic.isAlphaOrDate() && state.buffer != null)
				visualIdx = TextWidth.paddedWidthOf(pic.getBufferString(), new String(state.buffer.toString().toCharArray()), visualIdx, false);
		}
		return visualIdx;
	}

	/**
	 * Places a collapsed caret at basePos or, for non-blob pictures, at the first editable
	 * position at or after it, stopping at the picture's filled length. The skip runs in display
	 * widths and the result is converted back to a character index.
	 */
	private void moveCaretForward(ControlBase control, Picture picture, int basePos) {
		if (picture.isBlob()) {
			ClientManager.setControlBounds(control, basePos, basePos, basePos);
		} else {
			int pos = toVisualIndex(control, basePos);
			while (pos < picture.getFilledLength() && picture.isSignificantAt(pos))
				pos++;
			pos = toLogicalIndex(control, pos);
			ClientManager.setControlBounds(control, pos, pos, pos);
		}
	}

	/**
	 * Walks left from pos, pos itself included, to the nearest editable position. If every
	 * position down to 0 is non-editable, it falls back to the forward search from pos, so the
	 * caret never lands on a literal. Blob pictures take pos as is.
	 */
	private void moveCaretBack(ControlBase control, Picture picture, int pos) {
		if (picture.isBlob()) {
			ClientManager.setControlBounds(control, pos, pos, pos);
		} else {
			int visualPos = toVisualIndex(control, pos);
			while (visualPos >= 0 && picture.isSignificantAt(visualPos))
				visualPos--;
			if (visualPos < 0) {
				moveCaretForward(control, picture, pos);
				return;
			}
			visualPos = toLogicalIndex(control, visualPos);
			ClientManager.setControlBounds(control, visualPos, visualPos, visualPos);
		}
	}

	/**
	 * Sets a selection from start to end and passes -1 as the third bound, unlike the
	 * collapsed-caret calls.
	 */
	private EditResult moveCaretRange(ControlBase control, int start, int end) {
		ClientManager.setControlBounds(control, start, end, -1);
		return EditResult.EDIT_CONTINUE;
	}

	private EditResult moveRight(ControlBase control, EditState state) {
		// Advances one character, then skips forward over non-editable positions.
		moveCaretForward(control, control.getPicture(), state.cursor + 1);
		return EditResult.EDIT_CONTINUE;
	}

	private EditResult moveLeft(ControlBase control, EditState state) {
		// Steps back one character, clamped at 0, then skips back over non-editable positions;
		// with a literal at 2 and the caret at 3, the caret lands on 1.
		moveCaretBack(control, control.getPicture(), Math.max(0, state.cursor - 1));
		return EditResult.EDIT_CONTINUE;
	}

	/**
	 * Applies the bounds 0, -1, -1 to the control and always continues editing.
	 */
	private EditResult resetSelection(ControlBase control) {
		ClientManager.setControlBounds(control, 0, -1, -1);
		return EditResult.EDIT_CONTINUE;
	}

	/**
	 * True while the control is unmodified and still shows exactly the display text of its active,
	 * valid field; prepareEdit opens with the same test.
	 */
	private boolean isAutoCompleteActive(ControlBase control) {
		TaskField field = control.getBoundField();
		return !control.isModified() && field != null && field.isActive() && ((BaseTask)field.getViewMode()).isFieldValid((Field)field) && field.getDisplayValueText() != null
				&& getEditText(control).equals(control.getBoundField().getDisplayValueText());
	}

	/**
	 * Scans from the visual selection start to the picture's filled length, and yields
	 * EDIT_AUTOSKIP when no editable position remains. Otherwise numeric pictures validate the
	 * buffer through the control's validator, giving EDIT_RESTART on rejection and EDIT_AUTOSKIP
	 * on acceptance. The other branch skips once countSpecialChars reaches the picture's
	 * fraction-digit count, and everything else continues. typeString, the only caller, has filled
	 * the buffer before calling.
	 */
	private EditResult shouldAutoSkip(EditState state, ControlBase control) {
		EditResult result;
		Picture picture = control.getPicture();
		int i = toVisualIndex(control, state.selectionStart);
		if (i >= picture.getFilledLength()) {
			result = EditResult.EDIT_AUTOSKIP;
		} else {
			result = EditResult.EDIT_AUTOSKIP;
			// The loop stops at the first editable position, so one free slot is enough to leave
			// autoskip.
			while (i < picture.getFilledLength() && result == EditResult.EDIT_AUTOSKIP) {
				if (!picture.isSignificantAt(i))
					result = EditResult.EDIT_CONTINUE;
				i++;
			}
			if (result != EditResult.EDIT_AUTOSKIP) {
				// Numeric pictures with room left restart when the buffer is rejected and skip when
				// it is accepted.
				if (picture.isNumeric()) {
					ValidationDetails details = control.createValidator(null, new String(state.buffer.toString().toCharArray()));
					details.copy();
					result = details.isRejected() ? EditResult.EDIT_RESTART : EditResult.EDIT_AUTOSKIP;
				} else if (picture.isBoolean() && picture.isDecimalSeen()) {
					int decimalCount = countSpecialChars(state.buffer, picture, state.selectionStart);
					if (decimalCount > 0 && decimalCount >= picture.getFractionDigits())
						result = EditResult.EDIT_AUTOSKIP;
				}
			}
		}
		return result;
	}

	/**
	 * Counts, among buffer positions before pos where the picture pads and the character passes
	 * TextWidth.isDigit, those that follow the first such character equal to the form handler's
	 * decimal separator. Nothing is counted before that character, and 0 is returned if it never
	 * appears.
	 */
	private int countSpecialChars(StringBuilder buffer, Picture picture, int pos) {
		char decSep = ClientManager.getFormEventHandler().getDecimalChar();
		int resNum = 0;
		int notNumPos = -1;
		for (int i = 0; i < pos; i++) {
			if (picture.isPadAt(i) && (TextWidth.isDigit(buffer.charAt(i)))) {
				if (notNumPos >= 0)
					resNum++;
				else if (buffer.charAt(i) == decSep)
					notNumPos = i;
			}
		}
		return resNum;
	}

	/**
	 * Writes text into the control and flags it modified and forced, so later prepareEdit calls no
	 * longer treat it as showing its initial value; it also clears the FormControl's selected2
	 * flag.
	 */
	private void setEditText(ControlBase control, String text) {
		ClientManager.setControlValue(control, text);
		control.setModified(true);
		control.setForced(true);
		((FormControl) control).setSelected2(false);
	}

	/**
	 * Returns the control's text; rich-edit controls holding RTF are reduced to plain text first,
	 * so indexes count visible characters.
	 */
	private String getEditText(ControlBase control) {
		String text = ClientManager.getControlValue(control);
		if(control.isRichEdit() && RtfParser.isRtf(text))
		{
			RtfParser  rtfToText = new RtfParser();
			StringBuilder sb =new StringBuilder("");
			rtfToText.parse(text, sb);
			text = sb.toString();
		}
		return text;
	}

	/**
	 * Handles delete when forward is true and backspace otherwise. With a collapsed caret it first
	 * selects one character: the one after the caret, or the nearest editable one before it. It
	 * then blanks the selection through overtypeChar, moving the caret forward for delete and back
	 * for backspace. For example, with a literal at 2 and the caret at 3, backspace walks from 2
	 * to 1 and blanks position 1.
	 */
	private EditResult moveByChar(ControlBase control, EditState state, boolean forward) {
		if (!control.isEditable())
			return EditResult.EDIT_CONTINUE;
		if (!prepareEdit(state, control))
			return EditResult.EDIT_CONTINUE;
		if (state.buffer == null) {
			state.buffer = new StringBuilder(getEditText(control));
		} else if (state.buffer.length() == 0) {
			setEditText(control, new String(state.buffer.toString().toCharArray()));
		}
		if (state.selectionStart == state.cursor) {
			if (forward) {
				// At the end of the buffer the selection stays empty, so nothing is changed.
				if (state.selectionStart < state.buffer.length())
					state.cursor = state.selectionStart + 1;
			} else if (state.selectionStart > 0) {
				int b = toVisualIndex(control, state.selectionStart - 1);
				while (b >= 0 && control.getPicture().isSignificantAt(b))
					b--;
				state.selectionStart = toLogicalIndex(control, b);
				state.cursor = state.selectionStart + 1;
			}
		}
		if (state.selectionStart != state.cursor)
			overtypeChar((char) 0, control, state, forward);
		return EditResult.EDIT_CONTINUE;
	}

	/**
	 * Applies only when the AS400 setting is on. The previous character is the buffer character at
	 * the visual index of the picture's first editable position, or 0 if the buffer is empty or
	 * too short, and the picture's checkPlacement accepts or rejects ch at position. Without that
	 * setting every character is allowed.
	 */
	private boolean isCharAllowed(ControlBase control, EditState state, char ch, int position) {
		if (ClientManager.getFormEventHandler().isAs400Set()) {
			Picture pic = control.getPicture();
			char prevChar = 0;
			if (state.buffer.length() > 0) {
				int i = 0;
				while (pic.isSignificantAt(i))
					i++;
				i = toVisualIndex(control, state, i);
				if (state.buffer.length() > i)
					prevChar = state.buffer.charAt(i);
			}
			if (!pic.checkPlacement(ch, prevChar, position))
				return false;
		}
		return true;
	}

	/**
	 * Types only the first character of text; rich-edit controls are just marked modified.
	 * Otherwise a non-empty selection is cleared with that character checked first, the character
	 * is inserted at the next editable position and the caret skips forward. Pictures that allow
	 * alpha then ask shouldAutoSkip whether the field is full.
	 */
	private EditResult typeString(ControlBase control, EditState state, String text) {
		Picture picture = control.getPicture();
		EditResult result;
		result = EditResult.EDIT_CONTINUE;
		if (text == null)
			return result;
		if (!control.isEditable())
			return result;
		if (!prepareEdit(state, control))
			return result;
		if (control.isRichEdit()) {
			control.setModified(true);
			return result;
		}
		// A selection at or past the filled length takes no input unless the picture is a blob.
		if (toVisualIndex(control, state.selectionStart) < picture.getFilledLength() || picture.isBlob()) {
			if (state.buffer == null)
				state.buffer = new StringBuilder(getEditText(control));
			// An empty buffer cannot hold a caret past 0, so both indexes are reset.
			if (state.buffer.length() == 0 && (state.selectionStart > 0 || state.cursor > 0)) {
				state.selectionStart = state.cursor = 0;
			}
			// With ClientManager.isEnabled() false and no selection, the next character is
			// selected so the typed one replaces it; in a multi-line control, a line break right
			// after it is selected too.
			if (state.selectionStart == state.cursor && !ClientManager.isEnabled()) {
				if (state.cursor < state.buffer.length())
					state.cursor++;
				if (control.isMultiLine() && state.cursor < state.buffer.length()) {
					if (state.buffer.charAt(state.cursor) == '\n') {
						state.cursor++;
					}
				}
			}
			// overtypeChar returns false when it rejects the character, and then nothing is
			// inserted; a rejected insertChar leaves the caret where it is.
			if (state.selectionStart == state.cursor || overtypeChar(text.charAt(0), control, state, true)) {
				if (insertChar(text.charAt(0), control, state))
					moveCaretForward(control, picture, state.selectionStart);
			}
			if (picture.isAlphaAllowed())
				result = shouldAutoSkip(state, control);
		}
		return result;
	}

	/**
	 * Inserts a string at the selection, as paste does. Blob pictures take the whole string, while
	 * all-filled alpha or unicode pictures take only what fits: filled length minus the text kept
	 * outside the selection, capped at the string's length. For example, filled length 10, buffer
	 * "HELLO" and selection 1..3 leave 10 - (5 - 2) = 7, so "ABCDEFGHIJ" gives "H" + "ABCDEFG" +
	 * "LO" with the caret at 8. Other pictures go through overwriteText one character at a time.
	 */
	private EditResult insertText(ControlBase control, EditState state, String controlValue) {
		if (!control.isEditable()) {
			return EditResult.EDIT_CONTINUE;
		}
		// Single-line controls drop every CR and LF before any length is measured.
		if (!control.isMultiLine())
			controlValue = TextUtils.replaceEach(controlValue, new String[] { "\n", "\r" }, new String[] { "", "" });
		if (!prepareEdit(state, control))
			return EditResult.EDIT_CONTINUE;
		// Rich-edit controls only forward the paste key string, and only when the key was 240; the
		// text itself is not inserted here.
		if (control.isRichEdit()) {
			if (state.keyCode == 240)
				return sendKeyString(control, 240);
			return EditResult.EDIT_CONTINUE;
		}
		if (state.buffer == null) {
			state.buffer = new StringBuilder(getEditText(control));
		}
		Picture picture = control.getPicture();
		if (picture.isBlob() || (picture.isAlpha() || picture.isUnicode()) && picture.isAllFilled()) {
			int lengthAvailable = picture.getFilledLength();
			int oldBufferLength = state.buffer.length();
			int lengthToInsert;
			if (picture.isBlob()) {
				lengthToInsert = controlValue.length();
			} else {
				// In multibyte alpha pictures the room is measured in display width;
				// TextWidth.leftByWidth then picks the characters that fit, and the caret moves by
				// their character count rather than their width.
				if (TextWidth.isMultibyte() && picture.isAlpha()) {
					String oldBufferStr = state.buffer.toString();
					int bufferControlValue = TextWidth.displayWidth(controlValue);
					int selectionWidth = state.selectionStart < state.cursor ? TextWidth.displayWidth(oldBufferStr.substring(state.selectionStart, state.cursor)) : 0;
					lengthToInsert = TextWidth.displayWidth(oldBufferStr);
					lengthToInsert = lengthAvailable - (lengthToInsert - selectionWidth);
					if (lengthToInsert > bufferControlValue)
						lengthToInsert = bufferControlValue;
				} else {
					lengthToInsert = lengthAvailable - (oldBufferLength - (state.cursor - state.selectionStart));
					if (lengthToInsert > controlValue.length())
						lengthToInsert = controlValue.length();
				}
			}
			if (lengthToInsert > 0) {
				// The text after the selection has its spaces trimmed before it is appended.
				Character[] charsToTrim = new Character[] { ' ' };
				int newSelectionStart;
				if (TextWidth.isMultibyte() && picture.isAlpha()) {
					String partialText = TextWidth.leftByWidth(controlValue, lengthToInsert);
					newSelectionStart = state.selectionStart + partialText.length();
					String beginningText = state.buffer.substring(0, state.selectionStart);
					if (state.cursor < state.buffer.length()) {
						String endText = com.prirara.java.elemnts.TextUtils.trim(state.buffer.substring(state.cursor), charsToTrim);
						setEditText(control, beginningText + partialText + endText);
					} else {
						setEditText(control, beginningText + partialText);
					}
				} else {
					newSelectionStart = state.selectionStart + lengthToInsert;
					String beginningText = state.buffer.substring(0, state.selectionStart);
					String toInsert = controlValue.substring(0, lengthToInsert);
					String endText = com.prirara.java.elemnts.TextUtils.trim(state.buffer.substring(state.cursor, state.buffer.length()), charsToTrim);
					setEditText(control, beginningText + toInsert + endText);
				}
				ClientManager.setControlBounds(control, newSelectionStart, newSelectionStart, newSelectionStart);
			}
		} else
			overwriteText(control, state, controlValue);
		return EditResult.EDIT_CONTINUE;
	}

	/**
	 * Rich-edit controls forward the key string. Otherwise the selection is cleared and
	 * DeviceInfo.lineSeparator is inserted at selectionStart, with the caret moved two positions
	 * past it. This happens only for blob data, or while the picture's total length leaves two
	 * positions beyond the buffer's visual length; a full picture keeps its text apart from the
	 * cleared selection.
	 */
	private EditResult insertMarker(ControlBase control, EditState state) {
		if (!control.isEditable())
			return EditResult.EDIT_CONTINUE;
		if (!prepareEdit(state, control))
			return EditResult.EDIT_CONTINUE;
		if (control.isRichEdit())
			return sendKeyString(control, state.keyCode);
		if (state.buffer == null)
			state.buffer = new StringBuilder(getEditText(control));
		if (state.selectionStart != state.cursor)
			overtypeChar((char) 0, control, state, true);
		int markerLen = 2;
		if ((control.getDataType() == FieldType.BLOB) || (control.getPicture().getTotalLength() >= toVisualIndex(control, state, state.buffer.length()) + markerLen)) {
			state.buffer.insert(state.selectionStart, DeviceInfo.lineSeparator);
			setEditText(control, new String(state.buffer.toString().toCharArray()));
			moveCaretForward(control, control.getPicture(), state.selectionStart + markerLen);
		}
		return EditResult.EDIT_CONTINUE;
	}

	/**
	 * Posts the key's registered name to the runtime for the control's current row; codes not
	 * registered in registerDefaultKeys are dropped without effect.
	 */
	private EditResult sendKeyString(ControlBase control, int keyCode) {
		String keyStr = getKeyString(keyCode);
		if (keyStr != null)
			RuntimeFacade.postKeyEvent(control, control.getCurrentRow(true), keyStr, false);
		return EditResult.EDIT_CONTINUE;
	}

	private EditResult selectAll(ControlBase control, EditState state) {
		EditResult result = EditResult.EDIT_CONTINUE;
		// Only a non-null control that passes all three edit checks has its selection indexes
		// reset to 0.
		if (control != null && !control.isHorAlignInherited() && control.canEdit(false, false) && control.isEditable()) {
			state.cursor = 0;
			state.selectionStart = 0;
			String text = null;
			if (!com.prirara.java.elemnts.TextUtils.isNullOrEmpty(text))
				result = insertText(control, state, text);
		}
		return result;
	}

	private EditResult pasteClipboard(ControlBase control, EditState state) {
		String text = ClientManager.getClipboardContent();
		// A null or empty clipboard leaves the control unchanged.
		if (text != null && text.length() != 0)
			return insertText(control, state, text);
		return EditResult.EDIT_CONTINUE;
	}

	/**
	 * 
	 * @param control
	 *            -The control.
	 * @param state
	 *            EditState Holds info for the edit operation.
	 * @param placeholder
	 *            Special place to hold event data.
	 */
	private void handleEvent(ControlBase control, EditState state, Placeholder placeholder) {
	}

	/**
	 * Overwrites the control's text from the caret position.
	 * 
	 * @param control
	 *            - the issuing control.
	 * @param text
	 *            - the text to write.
	 */
	public boolean handleText(ControlBase control, String text) {
		TextRange caretPoint = ClientManager.getSelection(control);
		// The state starts with key code 0 and a buffer already filled from the control, so
		// overwriteText can clear and write in one pass; false means a character was rejected.
		EditState state = new EditState(caretPoint.start, caretPoint.end, 0);
		state.buffer = new StringBuilder(getEditText(control));
		return overwriteText(control, state, text);
	}

	/**
	 * Reads the selection, makes the control the focused one, clears its refresh-required flag and
	 * then dispatches on keyCode. Codes with no case return EDIT_CONTINUE without changing
	 * anything. In multi-line controls, the arrow, delete, backspace and page keys are forwarded
	 * by name instead of being handled here.
	 */
	public EditResult handleKey(ControlBase control, int keyCode, String text, Placeholder placeholder) {
		EditResult retVal = EditResult.EDIT_CONTINUE;
		EditState state;
		if (control != null) {
			TextRange caretPoint = ClientManager.getSelection(control);
			// The selection's start becomes selectionStart and its end becomes cursor.
			state = new EditState(caretPoint.start, caretPoint.end, keyCode);
			ClientManager.setFocusedControl(control);
			control.setRefreshRequired(false);
		} else {
			state = new EditState(0, 0, keyCode);
		}
		switch (keyCode) {
		case 43: // left
			retVal = (control.isMultiLine() ? sendKeyString(control, keyCode) : moveLeft(control, state));
			break;
		case 44: // right
			retVal = (control.isMultiLine() ? sendKeyString(control, keyCode) : moveRight(control, state));
			break;
		case 49: // up
		case 50: // down
			retVal = sendKeyString(control, keyCode);
			break;
		case 9:
		case 57:
			retVal = moveToHome(control);
			break;
		case 10:
		case 58:
			retVal = moveToEnd(control);
			break;
		case 59: // delete
		    retVal = (control.isMultiLine() ? sendKeyString(control,keyCode) : moveByChar(control, state, true));
			break;
		case 60: // backspace
			retVal = (control.isMultiLine() ? sendKeyString(control,keyCode) : 	moveByChar(control, state, false));
			break;
		case 51: // page up
		case 52: // page down
			// Page keys do nothing in single-line controls.
			retVal = control.isMultiLine() ? sendKeyString(control, keyCode) : retVal;
			break;
		case 286:
			retVal = resetSelection(control);
			break;
		case 239: // copy
			retVal = copySelection(control);
			break;
		// Codes 7, 4, 5 and 6 only reshape the selection: 4 and 5 move its end back or forward by
		// one, 6 selects from 0 to the start, and 7 keeps the start and passes -1 as the end.
		case 7:
			retVal = moveCaretRange(control, state.selectionStart, -1);
			break;
		case 4:
			retVal = moveCaretRange(control, state.selectionStart, Math.max(state.cursor - 1, 0));
			break;
		case 5:
			retVal = moveCaretRange(control, state.selectionStart, state.cursor + 1);
			break;
		case 6:
			retVal = moveCaretRange(control, 0, state.selectionStart);
			break;
		case 410:
			retVal = selectAll(control, state);
			break;
		case 240: // paste
			retVal = pasteClipboard(control, state);
			break;
		case 61: // enter
			retVal = insertMarker(control, state);
			break;
		case 11: // cut
			retVal = cutSelection(control, state);
			break;
		case 1:
			// Typed text goes to typeString, except in Korean mode with a placeholder, where it
			// goes to handleEvent and the result stays EDIT_CONTINUE.
			if (TextWidth.isKorean() && placeholder != null) {
				handleEvent(control, state, placeholder);
			} else {
				retVal = typeString(control, state, text);
			}
			break;
		}
		return retVal;
	}

	/**
	 * Rich-edit controls forward the copy key string; others hand the control to
	 * ClientManager.onTextChanged with null.
	 */
	private EditResult copySelection(ControlBase control) {
		EditResult retVal = EditResult.EDIT_CONTINUE;
		if (control.isRichEdit())
			retVal = sendKeyString(control, 239);
		else
			ClientManager.onTextChanged(control, null);
		return retVal;
	}

	/**
	 * Copies, then deletes a non-empty selection by queuing key 59 with high priority through the
	 * control handler, rather than editing the buffer here.
	 */
	private EditResult cutSelection(ControlBase control, EditState state) {
		copySelection(control);
		if (state.selectionStart != state.cursor)
			ClientManager.getControlHandler().handleKeyEvent(control, 59, Priority.HIGH.getValue());
		return EditResult.EDIT_CONTINUE;
	}

	/**
	 * Writes text from selectionStart across the picture, one character per editable position.
	 * While autoAdvance holds, text characters that countMatchingChars accepts at non-editable
	 * positions are consumed along with those positions. The first literal run that does not match
	 * turns autoAdvance off, and later literals are skipped without consuming text. A non-empty
	 * selection is cleared first, control characters are dropped in single-line controls, and
	 * writing stops at a rejected character or at the total length, leaving the caret after the
	 * last position.
	 */
	private boolean overwriteText(ControlBase control, EditState state, String text) {
		int c = 0;
		boolean ok = true;
		boolean autoAdvance = false;
		Picture pic = control.getPicture();
		StringBuilder buffer = new StringBuilder(text);
		int l = text.length();
		int i = toVisualIndex(control, state.selectionStart);
		if (pic.isSignificantAt(i)) {
			autoAdvance = true;
			int suite = countMatchingChars(pic, i, buffer, c);
			if (suite > 0) {
				c += suite;
				state.selectionStart += suite;
			} else
				autoAdvance = false;
		} else
			autoAdvance = true;
		if (!com.prirara.java.elemnts.TextUtils.isNullOrEmpty(buffer.toString()) && state.selectionStart != state.cursor)
			ok = overtypeChar(buffer.charAt(c), control, state, true);
		if (ok) {
			int t = pic.getTotalLength();
			i = toVisualIndex(control, state.selectionStart);
			// For example, with a literal at 2 that matchesAt accepts for '/', the text "12/34"
			// consumes the '/' at 2, while "1234" turns autoAdvance off there and writes '3' at 3.
			while (c < l && i < t) {
				if (!control.isMultiLine() && Character.isISOControl(buffer.charAt(c))) {
					c++;
					continue;
				}
				if (autoAdvance && pic.isSignificantAt(i)) {
					int suite = countMatchingChars(pic, i, buffer, c);
					c += suite;
					i += suite;
					if (suite > 0)
						continue;
					autoAdvance = false;
				}
				while (i < t && pic.isSignificantAt(i))
					i++;
				if (i < t) {
					char ch = buffer.charAt(c++);
					state.selectionStart = toLogicalIndex(control, i);
					ok = insertChar(ch, control, state);
					i = toVisualIndex(control, state.selectionStart);
				}
				if (!ok)
					break;
			}
			state.selectionStart = toLogicalIndex(control, i);
			moveCaretForward(control, pic, state.selectionStart);
		}
		return ok;
	}

	/**
	 * Returns the length of the run of non-editable positions starting at i if each one accepts
	 * the matching text character from c, or 0 as soon as one does not; the run is cut short by
	 * the total length or the end of the text.
	 */
	private int countMatchingChars(Picture pic, int i, StringBuilder buffer, int c) {
		int retVal = 0;
		int x = 0;
		while (i < pic.getTotalLength() && (c + x) < buffer.length() && pic.isSignificantAt(i)) {
			if (!pic.matchesAt(i, buffer.charAt(c + x)))
				return 0;
			retVal = ++x;
			i++;
		}
		return retVal;
	}

	/**
	 * Clears selectionStart..cursor by blanking editable picture runs with spaces while literals
	 * stay in place; blob text is simply deleted. A non-zero ch is first validated as the
	 * character about to be typed, and the method fails with a status message if mapCase gives 0.
	 * Trailing spaces are then trimmed, the text is written, the caret moves forward or back
	 * according to autoMove, and cursor collapses onto selectionStart.
	 */
	private boolean overtypeChar(char ch, ControlBase control, EditState state, boolean autoMove) {
		Picture pic = control.getPicture();
		StringBuilder buffer = state.buffer;
		int i = state.selectionStart, l = state.cursor, t;
		if (!pic.isBlob()) {
			i = toVisualIndex(control, state, i);
			l = toVisualIndex(control, state, l);
			while (i < l && pic.isSignificantAt(i))
				i++;
			boolean occupiesTwoBytes = false;
			if (i >= l || i > toVisualIndex(control, state, buffer.length()))
				return i == l && pic.getLiteralLength() == l && pic.getTotalLength() > pic.getLiteralLength();
			if (ch > 0) {
				char efChar = pic.mapCase(ch, i);
				if (efChar == 0) {
					ClientManager.showStatus(control.getDisplayTable(), MessageCatalog.strErrNum, true);
					return false;
				}
				if (TextWidth.isJapanese() || TextWidth.isKorean()) {
					if (!isCharAllowed(control, state, efChar, i))
						return false;
				}
			}
			i = toLogicalIndexWithBuffer(control, state, i);
			l = toLogicalIndexWithBuffer(control, state, l);
			while (i < l) {
				t = toVisualIndex(control, state, i);
				if (pic.isSignificantAt(t)) {
					i++;
					continue;
				}
				int suite = pic.countMatching(t, i, buffer.toString());
				// end marks where the run counted by countMatching from t stops.
				int end = t + suite;
				i = toLogicalIndexWithBuffer(control, state, t);
				end = toLogicalIndexWithBuffer(control, state, end);
				// When the selection reaches the run's end, every character in the run is blanked
				// and the loop moves on to the next run. In multibyte alpha or date pictures, a
				// wide character becomes two spaces so its display width is kept, which shifts l
				// and end by one.
				if (l >= end)
				// selection is all contained within field
				{
					while (i < end) {
						if (TextWidth.isMultibyte() && pic.isAlphaOrDate()) {
							occupiesTwoBytes = !TextWidth.isNarrowChar(buffer.charAt(i));
						}
						buffer.setCharAt(i, ' ');
						if (occupiesTwoBytes) {
							buffer.insert(i++, ' ');
							l++;
							end++;
						}
						i++;
					}
					continue;
				} else {
					// there is a selection that goes over more than one field.
					if (end >= buffer.length())
						buffer.delete(i, l);
					else if (end - l > 0) {
						// A selection ending inside the run has the run's remaining characters
						// shifted left over it, with the freed end padded with spaces; a run
						// reaching the buffer end is cut instead. For example, if countMatching
						// gives 5 for "ABCDE-FG" and the selection is 1..3, the result is "ADE
						// -FG".
						boolean isWideChar = false;
						if (TextWidth.isMultibyte() && pic.isAlphaOrDate()) {
							isWideChar = !TextWidth.isNarrowChar(buffer.charAt(i));
						}

						while (i < end) {
							if (l < end) {
								buffer.setCharAt(i, buffer.charAt(l));
							} else {
								buffer.setCharAt(i, ' ');
								if (isWideChar) {
									buffer.insert(i, ' ');
								}
							}
							i++;
							l++;
						}
					}
				}
				// Only the first partly covered run is edited; the loop stops after it.
				break;
			}
			// Removes spaces from the end back to selectionStart, stopping at the first non-space
			// or non-editable position.
			int length = buffer.length();
			for (int j = length - 1; j >= state.selectionStart; j--) {
				if (buffer.charAt(j) != ' ')
					break;
				if (pic.isSignificantAt(toVisualIndex(control, state, j)))
					break;
				buffer.delete(j, j + 1);
			}
		} else {
			buffer.delete(i, l);
		}
		setEditText(control, new String(buffer.toString().toCharArray()));
		if (autoMove)
			moveCaretForward(control, control.getPicture(), state.selectionStart);
		else
			moveCaretBack(control, control.getPicture(), state.selectionStart);
		state.cursor = state.selectionStart;
		return true;
	}

	/**
	 * Puts ch at the first editable position at or after selectionStart, while blob pictures
	 * insert at the clamped index. The character must pass mapCase and, in Japanese or Korean
	 * mode, isCharAllowed. At the buffer end it is appended only if its width fits the filled
	 * length, the width being two for wide characters in alpha or date pictures. Inside the text
	 * it enters its editable run only when the run ends in free spaces, which are removed so later
	 * literals keep their places. On success the text is written and the caret index moves one
	 * past the character.
	 */
	private boolean insertChar(char ch, ControlBase control, EditState state) {
		Picture pic = control.getPicture();
		if (pic.isBlob()) {
			int pos = state.selectionStart < 0 ? 0 : state.selectionStart;
			int len = state.buffer.length();
			if (pos > len)
				pos = len;
			state.buffer.insert(pos, ch);
		} else {
			int t;
			boolean occupiesTwoBytes = pic.isAlphaOrDate() && !TextWidth.isNarrowChar(ch);
			int i = toVisualIndex(control, state.selectionStart);
			// Reaching the filled length means no editable position is left, so the character is
			// rejected.
			for (t = pic.getFilledLength(); pic.isSignificantAt(i);) {
				if (++i >= t)
					return false;
			}
			char chPic = pic.mapCase(ch, i);
			if (chPic == 0) {
				ClientManager.showStatus(control.getDisplayTable(), MessageCatalog.strErrNum, true);
				return false;
			}
			if (TextWidth.isJapanese() || TextWidth.isKorean()) {
				if (!isCharAllowed(control, state, chPic, i))
					return false;
			}
			ch = chPic;
			state.selectionStart = toLogicalIndex(control, i);
			if (state.selectionStart == state.buffer.length()) {
				if (i + (!occupiesTwoBytes ? 1 : 2) <= pic.getFilledLength())
					state.buffer.append(ch);
				else
					return false;
			} else {
				if (TextWidth.isJapanese() && state.selectionStart > state.buffer.length())
					return false;
				int position = toVisualIndex(control, state.selectionStart);
				int suite = pic.countMatching(position, state.selectionStart, state.buffer.toString());
				int end = position + suite;
				end = toLogicalIndex(control, end);
				boolean isBufferExtended = false;
				// For example, if countMatching gives 4 for buffer "AB  -X" at 0, inserting 'Z'
				// drops the space at 3 and gives "ZAB -X".
				if (end <= state.buffer.length()) {
					if (!occupiesTwoBytes) {
						if (state.buffer.charAt(end - 1) != ' ' || suite < 1) {
							return false;
						}
					} else {
						if (suite < 2 || state.buffer.charAt(end - 1) != ' ' || state.buffer.charAt(end - 2) != ' ')
							return false;
					}
				} else {
					// A run reaching past the buffer only needs the buffer's visual length plus
					// the character's width to stay within the filled length.
					int o = toVisualIndex(control, state.buffer.length()) + (occupiesTwoBytes ? 2 : 1);
					if (o > pic.getFilledLength())
						return false;
					isBufferExtended = true;
				}
				if (!occupiesTwoBytes) {
					if (suite > 1) {
						if (state.selectionStart > state.buffer.length())
							state.selectionStart = state.buffer.length();
						if (isBufferExtended) {
							if (state.selectionStart > state.buffer.length()) {
								for (int fill = 0; fill < state.selectionStart - state.buffer.length(); fill++) {
									state.buffer.append(' ');
								}
							}
							state.buffer.insert(state.selectionStart, ch);
						} else {
							state.buffer.delete(end - 1, end);
							state.buffer.insert(state.selectionStart, ch);
						}
					} else {
						// A single-position run is overwritten in place, with the buffer first
						// padded with spaces if the index lies past its end.
						if (state.selectionStart > state.buffer.length()) {
							int num = (state.selectionStart - state.buffer.length()) + 1;
							for (int fill = 0; fill <= num; fill++) {
								state.buffer.append(' ');
							}
						}
						state.buffer.setCharAt(state.selectionStart, ch);
					}
				} else {
					// A wide character in a run longer than two takes the place of two trailing
					// spaces; in a shorter run, the run's last character is removed and the
					// character at the index is replaced.
					if (suite > 2) {
						if (isBufferExtended) {
							// the buffer is shorter than the pic, so
							// the only issue is that the char requires two byes
							// to be stored, so we'll push it in to the buffer as
							// is
							if (state.selectionStart < state.buffer.length())
								state.buffer.insert(state.selectionStart, ch);
							else
								state.buffer.insert(state.buffer.length(), ch);
						} else {
							// delete two bytes and add in the char as wide;
							state.buffer.delete(end - 1, end);
							state.buffer.delete(end - 2, end - 1);
							state.buffer.insert(state.selectionStart, ch);
						}
					} else {
						state.buffer.delete(end - 1, end);
						state.buffer.setCharAt(state.selectionStart, ch);
					}
				}
			}
		}
		setEditText(control, new String(state.buffer.toString().toCharArray()));
		state.cursor = ++state.selectionStart;
		return true;
	}

	private String getKeyString(int keyCode) {
		// Null for codes with no registered name.
		return (String) keyNames.get(keyCode);
	}

	private void registerKey(int keyCode, String name) {
		keyNames.put(keyCode, name);
	}

	private void registerDefaultKeys() {
		// Only these arrow, delete, backspace, page, enter, copy and paste codes can be forwarded
		// by sendKeyString.
		registerKey(44, "{RIGHT}");
		registerKey(43, "{LEFT}");
		registerKey(49, "{UP}");
		registerKey(50, "{DOWN}");
		registerKey(59, "{DELETE}");
		registerKey(60, "{BACKSPACE}");
		registerKey(51, "{PGUP}");
		registerKey(52, "{PGDN}");
		registerKey(61, "{ENTER}");
		registerKey(239, "^(C)");
		registerKey(240, "^(V)");
	}
}
