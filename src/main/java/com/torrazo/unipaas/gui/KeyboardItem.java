/*
 * Describes a keyboard shortcut as a key code plus a ModifierKey, and carries an item id and tag
 * along with it. matches compares only the key code and modifier, and toString renders a label
 * such as "Ctrl+F4" or "Shift+Alt+Del", logging any code it cannot name.
 */
package com.torrazo.unipaas.gui;

import app.bridge.CallbackHub;

public class KeyboardItem {

	/**
	 * Starts as MODIFIER_NONE, which toString renders with no prefix.
	 */
	private ModifierKey modifier = ModifierKey.MODIFIER_NONE;
	private int keyCode;
	private int itemId;
	private int tag;

	// item id is not initialized
	public KeyboardItem() {
	}

	/**
	 * Identity matches first; otherwise a non-null item with the same key code and modifier
	 * matches whatever its item id or tag, and null never matches.
	 */
	public final boolean matches(KeyboardItem toMatch) {
		return (this == toMatch || (!(this == toMatch) && null != toMatch && keyCode == toMatch.keyCode && modifier == toMatch.modifier));
	}

	public final int getKeyCode() {
		return this.keyCode;
	}

	public final ModifierKey getModifier() {
		return this.modifier;
	}

	public final int getTag() {
		return this.tag;
	}

	@Override
	public String toString() {
		StringBuilder infoForDisplay = new StringBuilder();
		// The modifier holds a single value, so at most one prefix is appended; the Alt and Shift
		// combination is written with Shift first.
		if (this.modifier.equals(ModifierKey.MODIFIER_ALT)) {
			infoForDisplay.append("Alt+");
		}
		if (this.modifier.equals(ModifierKey.MODIFIER_CTRL)) {
			infoForDisplay.append("Ctrl+");
		}
		if (this.modifier.equals(ModifierKey.MODIFIER_SHIFT)) {
			infoForDisplay.append("Shift+");
		}
		if (this.modifier.equals(ModifierKey.MODIFIER_SHIFT_CTRL)) {
			infoForDisplay.append("Shift+Ctrl+");
		}
		if (this.modifier.equals(ModifierKey.MODIFIER_ALT_SHIFT)) {
			infoForDisplay.append("Shift+Alt+");
		}
		if (this.modifier.equals(ModifierKey.MODIFIER_ALT_CTRL)) {
			infoForDisplay.append("Alt+Ctrl+");
		}

		// key codes follow the virtual-key numbering
		switch (this.keyCode) {
		case 8:
			infoForDisplay.append("Back");
			break;
		case 9:
			infoForDisplay.append("Tab");
			break;
		case 13:
			infoForDisplay.append("Ent");
			break;
		case 27:
			infoForDisplay.append("Esc");
			break;
		case 32:
			infoForDisplay.append("Space");
			break;
		case 33:
			infoForDisplay.append("PgUp");
			break;
		case 34:
			infoForDisplay.append("PgDn");
			break;
		case 35:
			infoForDisplay.append("End");
			break;
		case 36:
			infoForDisplay.append("Home");
			break;
		case 37:
			infoForDisplay.append("Left");
			break;
		case 38:
			infoForDisplay.append("Up");
			break;
		case 39:
			infoForDisplay.append("Rght");
			break;
		case 40:
			infoForDisplay.append("Down");
			break;
		case 45:
			infoForDisplay.append("Ins");
			break;
		case 46:
			infoForDisplay.append("Del");
			break;
		default:
			// Codes 112 to 123 become F1 to F12; for example, 115 gives "F4".
			if (this.keyCode >= 112 && this.keyCode <= 123) {
				infoForDisplay.append("F" + ((this.keyCode - 112) + 1));
			}
			else if (this.keyCode >= 48 && this.keyCode <= 57) {
				// Codes 48 to 57 append their digit value; for example, 53 gives "5".
				infoForDisplay.append(this.keyCode - 48);
			}
			else if (this.keyCode >= 65 && this.keyCode <= 90) {
				// Codes 65 to 90 are cast to their uppercase letter, and the minus 65 and plus 65
				// cancel out; for example, 67 gives "C".
				infoForDisplay.append((char) (this.keyCode - 65 + 65));
			}
			else {
				// An unnamed code is only logged, so the label holds just the modifier prefix, or
				// is empty.
				CallbackHub.logInfo(String.format("in KeyboardItem.toString() unknown key code: %d", this.keyCode));
			}
			break;
		}

		return infoForDisplay.toString();
	}

	public final int getItemId() {
		return itemId;
	}

	public KeyboardItem(int keyCode, ModifierKey modifier) {
		// this() sets nothing, so itemId and tag stay 0 until setItemId is called.
		this();
		this.keyCode = keyCode;
		this.modifier = modifier;
	}

	public final void setItemId(int value) {
		this.itemId = value;
	}

	public KeyboardItem(int itemId, int keyCode, ModifierKey modifier, int tag) {
		this.itemId = itemId;
		this.keyCode = keyCode;
		this.modifier = modifier;
		this.tag = tag;
	}
}
