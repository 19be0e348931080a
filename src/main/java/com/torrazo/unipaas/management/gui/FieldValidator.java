package com.torrazo.unipaas.management.gui;

import android.view.View;

import app.bridge.CallbackHub;
import app.bridge.ClientManager;
import app.bridge.RuntimeFacade;
import app.data.view.Field;
import app.data.view.BlobType;
import app.data.view.TaskField;
import app.ui.text.GlyphInfo;
import app.core.common.DateTables;
import app.common.FieldType;
import app.common.JapaneseCalendar;
import app.common.MessageCatalog;
import app.common.StringChunks;
import app.common.TextUtils;
import app.common.TextWidth;
import app.data.query.Control;

import com.torrazo.controls.MgTextBox;
import com.torrazo.unipaas.gui.ControlType;
import com.torrazo.unipaas.gui.low.ControlRegistry;
import com.torrazo.unipaas.gui.low.ViewTag;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;

import lombok.SneakyThrows;

/**
 * 
 * This class handles validation of the user input. 
 * 
 */

public class FieldValidator{
	/** this field indicates that there was a PM (Post Meridiem) found in the parsed date/time
	 */
	private boolean pmFlag;
	
	//	field with useful details about the field to be validated
	private ValidationDetails fieldInfo;
	
	/* string representing the content displayed in the control
	 * e.g. "1" "ABC" "99/03/2004" "05:24 PM" etc.
	 */
	private String value;
	
	//	initial value of the field when the validator was called
	private String originalValue;
	
	//	display chars of the numeric picture; '1' marks a position shown as is
	private String digitMask;
	
	//	picture mask of the field (e.g. 99.99)
	private String picture;
	
	private GlyphInfo localeInfo;
	
	//	format to be applied to field during validation
	private String format;
	
	//  decimal separator used as locale dependent character
	private String decimalSeparator;

	/** default constructor initializes localeInfo
	 * 
	 */
	protected FieldValidator(){
		localeInfo = ClientManager.getFormEventHandler();
		decimalSeparator = localeInfo.getDecimalChar() + "";
	}
	
	/**
	 * builds the part of the number to the right of the picture index `rePlace',
	 * taking the digits of `value' from the index `start' on
	 * 
	 * @param rePlace
	 *            - index in the picture after which the part begins
	 * @param start -
	 *            index of `value' after which the digits are taken
	 */
	private String mergeInput(int rePlace, int start)	{
		// This function handles the merging of input which has been modified to conform to the picture mask
		// to a (possibly lengthy) valid display of the number to be displayed in the Gui.
		// e.g. 99.99 would be merged with ..123 to look like 99.23
		StringBuilder newValue = new StringBuilder();
		int i;
		int j;
		
		j = start + 1;
		i = rePlace + 1;
		Picture type = fieldInfo.getType();
		
		for (; i < digitMask.length() && j < value.length(); i++) {
			if (digitMask.charAt(i) == '1') {
				if (j < i) { // If we have less than the number of digits necesarry to fill the picture
							 // pick the i location since we want it to stay empty i.e. remain a zero digit
							// in the number. if j > i then we want to take the j location.
					j = i;
				}
				newValue.append(picture.charAt(i));
				continue;
			}
			
			for (; j < value.length(); j++) {
				if (TextWidth.isDigit(value.charAt(j))) {
					if (!type.isSignificantAt(j)) {
						newValue.append(value.charAt(j));
						j++;
						break;
					}
				}
			}
		}
		
		if (j >= value.length() && i < picture.length()) {
			for (; i < picture.length(); i++) {
				if (digitMask.charAt(i) == '1') {
					newValue.append(picture.charAt(i));
				}
			}
		}
		
		return newValue.toString();
	}
	
	
	/**
	 * Validates the GUI field as a boolean value according to the supplied
	 * rules.
	 * 
	 * @return the possibly modified boolean value.
	 * @throws ValidationException
	 *             if the boolean value is empty and no ranges exist.
	 */
	private String checkBoolean() throws ValidationException{
	
		if (value.length() == 0 && fieldInfo.getRangeValues() == null && fieldInfo.getSingleValues() == null)
			throw new ValidationException(MessageCatalog.strErrDate);
	
		int i, j;
		StringBuilder formattedValue = new StringBuilder();
		setRejected(false);
	
		// trim the value in case it's longer than the field length
		if (value.length() > format.length())
			value = value.substring(0, format.length());
	
		// every position that is not a fill char must hold the format's
		// display character
		for (i = 0; i < value.length(); i++) {
			if (!(isFillChar(format.charAt(i)))) {
				if (value.charAt(i) != format.charAt(i)) {
					showError(MessageCatalog.strRngTxt, true);
					return originalValue;
				}
			}
		}
	
		// fill with spaces, taking into account the display character and the
		// fill characters found thus far
		if (i < format.length()) {
			String str = format.substring(i);
			int invalidIndex = indexOfInvalidChar(str);
			if (invalidIndex != -1)
				value = fillWithSpaces();
		}
		
		// remove any display characters so as to find a matching value with
		// only fill characters
		for (i = 0; i < value.length(); i++) {
			if (isFillChar(format.charAt(i)))
				formattedValue.append(value.charAt(i));
		}
		
		value = formattedValue.toString().trim();
	
		if (fieldInfo.getRangeValues() != null || fieldInfo.getSingleValues()!=null)
			value = matchListValue(fieldInfo.getRangeValues(),fieldInfo.getSingleValues());
	
		// trim the value in case it's longer than the field length
		if (value.length() > format.length())
			value = value.substring(0, format.length());
	
		if (!value.equals(originalValue)) {
			formattedValue = new StringBuilder();
	
			// formatTextValue the value with the display character
			// ignore fill characters in the format
			i = j = 0;
			for (; j < format.length(); j++) {
				if (isFillChar(format.charAt(j))) {
					if (i < value.length())
						formattedValue.append(value.charAt(i));
					else
						formattedValue.append(' ');
					i++;
				}
				else
					formattedValue.append(format.charAt(j));
			}
	
			value = formattedValue.toString().trim();
		}
	
		return value;
	}
	
	/**
	 * Validates the GUI field as an alpha or unicode value according to the
	 * format of the field.
	 * 
	 * @return the possibly modified value.
	 * @throws ValidationException
	 *             if a character does not fit its place in the format.
	 */
	private String checkAlpha() throws ValidationException{
		boolean isAlpha = fieldInfo.getDataType() == FieldType.ALPHA;
		int i = 0;
		
		if (value.length() == 0 && fieldInfo.getRangeValues() == null && fieldInfo.getSingleValues() == null) {
			setRejected(false);
			return value;
		}
		
		// cut the value to the size of the format
		if (isAlpha && TextWidth.isMultibyte()) {
			int formatWidth = TextWidth.displayWidth(format);
			if (TextWidth.displayWidth(value) > formatWidth)
				value = TextWidth.leftByWidth(value, formatWidth);
		}
		else if (value.length() > format.length())
			value = value.substring(0, format.length());
		
		StringBuilder newValue = new StringBuilder();
		int j = 0;
		boolean mixedWidth = false;
		while (i < value.length() && j < format.length()) {
			if (!mixedWidth && format.charAt(j) == '\u001d')
				mixedWidth = true;
			
			if (!isControlChar(format.charAt(j)) && value.charAt(i) == format.charAt(j)) {
				newValue.append(format.charAt(j));
				i++;
			}
			else if (!isControlChar(format.charAt(j)) && value.charAt(i) != format.charAt(j)) {
				newValue.append(format.charAt(j));
			}
			else {
				if (!isControlChar(format.charAt(j)) || !applyCharDirective(i, j)) {
					newValue.append(' ');
					j++;
					Control owner = fieldInfo.getOwner();
					if (fieldInfo.getOwner() != null && owner.getCtrlType() != ControlType.CTRL_TYPE_BUTTON)
						throw new ValidationException(MessageCatalog.strInvalidValue);
					continue;
				}
				
				if (TextWidth.isMultibyte()) {
					int next = i + 1;
					if (TextWidth.displayWidth(value.substring(i, next)) == 2) {
						if (format.charAt(j) == '\u001f')
							throw new ValidationException(MessageCatalog.strErrPicS);
						if (isAlpha) {
							// a double width character takes two places of the format
							int nextFormat = j + 1;
							if (nextFormat >= format.length()) {
								newValue.append(' ');
								j = nextFormat;
								continue;
							}
							if (!isControlChar(format.charAt(nextFormat)) || !applyCharDirective(i, nextFormat)) {
								newValue.append(' ');
								j = nextFormat;
								continue;
							}
							newValue.append(value.charAt(i));
							j += 2;
						}
						else {
							newValue.append(value.charAt(i));
							j++;
						}
					}
					else {
						if (format.charAt(j) == '\u001c' || format.charAt(j) == '\u001e')
							throw new ValidationException(MessageCatalog.strErrPicJ);
						newValue.append(value.charAt(i));
						j++;
					}
					i = next;
					continue;
				}
				
				newValue.append(value.charAt(i));
				i++;
			}
			j++;
		}
		
		value = newValue.toString();
		if (mixedWidth) {
			// all characters must have the same width
			int length = value.length();
			int width = TextWidth.displayWidth(value);
			if (length != width && length * 2 != width)
				throw new ValidationException(MessageCatalog.strErrPicT);
		}
		
		if (fieldInfo.getRangeValues() != null || fieldInfo.getSingleValues() != null)
			value = matchListValue(fieldInfo.getRangeValues(), fieldInfo.getSingleValues());
		
		return value;
	}
	
	/**
	 * Validates the GUI field as a numeric value according to the supplied
	 * rules. From left to right, each display character 9, 0, or - is replaced
	 * with the relevant character from the string, leaving any other display
	 * characters unchanged.
	 * 
	 * @return the possibly modified numeric value.
	 * @throws ValidationException
	 *             if the numeric value is not valid.
	 */
	private String checkNumeric() throws ValidationException{
	
		final String ZERO = "0";
		int i;
		int formatDecimalPos, maskDecimalPos;
		String str = ZERO;
		String integerPart, decimalPart = "", maskDecValue;
		boolean fitsPicture = false;
	
		if (value.length() == 0)
			value = ZERO;
	
		formatDecimalPos = value.indexOf(decimalSeparator);
		maskDecimalPos = picture.indexOf(decimalSeparator);
	
		setRejected(false);
		
		if (!fitsDigitLimits())
			throw new ValidationException(MessageCatalog.edtErrStr1);
		
		if (maskDecimalPos != -1 && formatDecimalPos != -1) {
			// Integer value + decimals value
			integerPart = buildReverseText(maskDecimalPos, formatDecimalPos);
			decimalPart = mergeInput(maskDecimalPos, formatDecimalPos);
			maskDecValue = integerPart + decimalSeparator + decimalPart;
		}
		else if (maskDecimalPos != -1 && formatDecimalPos == -1) {
			// Integer value only (format without decimal part)
			integerPart = buildReverseText(maskDecimalPos, Math.min(maskDecimalPos, value.length()));
			decimalPart = mergeInput(maskDecimalPos, maskDecimalPos - 1);
			maskDecValue = integerPart + decimalSeparator + decimalPart;
		}
		else if (maskDecimalPos == -1 && formatDecimalPos == -1) {
			// Integer value only (No Format)
			integerPart = mergeInput(-1, -1);
			maskDecValue = integerPart;
		}
		else {
			// Integer value + decimals value (format with decimal part)
			// maskDecimalPos==-1 && formatDecimalPos!=-1
			if (formatDecimalPos > 0)
				value = value.substring(0, formatDecimalPos);
			else
				value = ZERO;
	
			integerPart = mergeInput(-1, -1);
			maskDecValue = integerPart;
		}
	
		/*
		 * If no digits were keyed in, look up the default display value of
		 * the bound field.
		 */
		if (decimalPart.length() == 0 && integerPart.length() == 0 || maskDecValue.length() == 0 && value.length() > 0) {
			TaskField bField = fieldInfo.getOwner().getBoundField();
			String fieldValue = bField.getStringValue();
			String dbValue = null;
	
			// if we have a default value...
			if (bField.hasDbValue()) {
				fieldInfo.setChanged(true);
				dbValue = bField.getDisplayValueText();
			}
	
			if (dbValue == null) {
				ValueFormatter.getInstance().formatText(fieldValue, fieldInfo.getValueList(),
						fieldInfo.getType(), bField.getViewMode().getIndex(), false);
			}
		}
		int wholeValCount = countDigitsBefore(maskDecValue, 0, decimalSeparator) - fieldInfo.getType().getIntegerDigits();
	
		if (wholeValCount > 0) {
			boolean ok = true;
	
			if (fieldInfo.isFormatted()) { // PIC-format
				
				//	the surplus leading characters must all be pad characters
				for (i = 0; i < wholeValCount && ok; i++) {	
					if (maskDecValue.charAt(i) != fieldInfo.getPadChar())
						ok = false;
				}
	
				fitsPicture = ok;
			}
	
			// too many integer digits
			if (!fitsPicture) 
				throw new ValidationException(MessageCatalog.edtErrStr1);
			
		}
	
		if (fieldInfo.isOptional()) {
	
			String text = value.trim();
			String mask = fieldInfo.getPattern();
			if (!(text.startsWith("-"))) { // If the value is not negative...
				if (mask.length() != 0) {
					text.startsWith(fieldInfo.getPattern());
				}
			}
		}
	
		String formatted = ValueFormatter.getInstance().formatWithFill(value, "", fieldInfo.getType(), fieldInfo.getOwner().getComponentIndex(), BlobType.ansiCode);
	
		// Display the value according to the number's mask.
		formatted = ValueFormatter.getInstance().formatText(formatted, "", fieldInfo.getType(), fieldInfo.getOwner().getComponentIndex(), true);
	
		str = formatted;
		char fillChar = fieldInfo.getType().getFillChar();
		if (TextUtils.trimLeading(formatted).length() == 0 &&
				fieldInfo.getType().isZeroSuppressed() &&
				fillChar == ' ' ) 
			str = ZERO;
	
		if (fieldInfo.getRangeValues() != null || fieldInfo.getSingleValues() != null) {
			value = str;
			str = checkInRange();
		}
	
		return str;
	}
	
	private boolean fitsDigitLimits(){
		Picture type = fieldInfo.getType();
		int i = 0;
		int integral = 0, decimal = 0;
		int dpIndex = -1;
		char decimalPoint = localeInfo.getDecimalChar();
		for (; i < value.length(); i++) {
			if (type.isPadAt(i)) {
				if (TextWidth.isDigit(value.charAt(i))) {
					if (dpIndex >= 0) {
						decimal++;
					} else {
						integral++;
					}
				} else if (value.charAt(i) == decimalPoint) {
					dpIndex = i;
				} 
			} 
		}
		
		if ((type.getIntegerDigits() >= integral) && (type.getFractionDigits() >= decimal)) {
			return true;
		}
		return false;
		
	}
	
	private boolean applyCharDirective(int i, int j){
		char newVal;
		
		switch (format.charAt(j)) {
		
		case '\u0001':
			break;
		
		case '\u0002': // upper case
			newVal = Character.toUpperCase(value.charAt(i));
			if (newVal != value.charAt(i))
				replaceAt("" + newVal, i);
			return true;
	
		case '\u0003': // lower case
			newVal = Character.toLowerCase(value.charAt(i));
			if (newVal != value.charAt(i))
				replaceAt("" + newVal, i);
			return true;
	
		case '\u001c':
		case '\u001d':
		case '\u001e':
		case '\u001f':
			break;
		case '\u0004': // a number
			newVal = value.charAt(i);
			if (!(TextWidth.isDigit(newVal) || Character.isWhitespace(newVal)
					|| TextWidth.isSignChar(newVal))) {
				CallbackHub.logTrace("Bad Alpha value. Should be number only on place Num. " + i);
				return false;
			}
			break;
		default:
			CallbackHub.logTrace("FieldValidator.isPossibleAlphaLetter: illegal Char Directive: "
											+ format.indexOf((char) j) + " for "
											+ value.charAt(i));
			return false;
		}
		
		return true;
	}
	
	/**
	 * Validate the time value. If the time value is not valid throw a
	 * validation exception.
	 * 
	 * @return the possibly modified value.
	 * @throws ValidationException
	 */
	private String checkTime() {
		int limit = 0;
		StringBuilder newValue = new StringBuilder();
	
		for (int i = 0; i < format.length(); i++) {
			if (isTimeDirective(format.charAt(i))) {
				switch (format.charAt(i)) {
	
				case '\u000e': // hours
					limit = appendTimeSegment(limit, newValue, 14);
					break;
	
				case '\u000f':
					limit = appendTimeSegment(limit, newValue, 15);
					break;
	
				case '\u0010':
					limit = appendTimeSegment(limit, newValue, 16);
					break;
	
				case '\u0011': // am / pm
					limit = appendAmPm(limit, newValue);
					break;
	
				case '\u0015':
					limit = appendTimeSegment(limit, newValue, 21);
					break;
	
				default:
					break;
				} //switch
	
				++i;
	
			} //if is a time directive
	
			// else assign the display value
			else {
				newValue.append(format.charAt(i));
	
				if (value.indexOf("" + format.charAt(i), limit) != -1)
					limit = value.indexOf("" + format.charAt(i), limit) + 1;
			}
		}
		
		StringBuilder out = newValue; 
		if (fieldInfo.getRangeValues() != null || fieldInfo.getSingleValues() != null) {
			out = verifyInLists(fieldInfo.getRangeValues(), fieldInfo.getSingleValues(), newValue.toString());
		}
	
		return out.toString();
	}
		
	/**
	 * adds the required number of spaces to the GUI value, displaying all the
	 * other display characters of the format and a space for every control char
	 * 
	 * @return the formatted GUI value with all the required spaces
	 */
	private String fillWithSpaces(){
		int i = 0;
		StringBuilder filledValue = new StringBuilder(format.length());
	
		// add initial format value
		filledValue.append(value);
		
		if (TextWidth.isMultibyte() && fieldInfo.getDataType() == FieldType.ALPHA) {
			int valueLen = TextWidth.displayWidth(value);
			
			//	part of the format covered by the value
			String formatStripped = TextWidth.leftByWidth(format, valueLen);
			i = formatStripped.length();
			
			for (; i < format.length(); i++) {
				if (isControlChar(format.charAt(i))) {
					filledValue.append(' ');
				} else
					filledValue.append(format.charAt(i));
			}
		}else {
			i = value.length();
			
			for (; i < format.length() && i>=0; i++) {
				if (isControlChar(format.charAt(i))) {
					filledValue.append(' ');
				}
				else 
					filledValue.append(format.charAt(i));
			}
		}
		
		return filledValue.toString();
	}


	/**
	 * Validates the GUI field value as being within a specified range of values
	 * according to the supplied rules.
	 * 
	 * @return the modified value.
	 * @throws ValidationException
	 */
	private String checkInRange() throws ValidationException{
		ArrayList<String> rList = fieldInfo.getRangeValues();
		ArrayList<String> vList = fieldInfo.getSingleValues();
		double displayVal, minVal, maxVal;
	
		setRejected(false);
		
		if (extractNumber(value).length() == 0) {
				showError(MessageCatalog.strRngTxt, true);
				return originalValue;
		}
				
		displayVal = Double.parseDouble(extractNumber(value));
	
		if (vList != null) {
			for (int i = 0; i < vList.size(); i++) {
				String rStr = vList.get(i);
				try {
					if(displayVal == parseLeadingNumber(rStr))
						return value;
				} catch (Exception e) {}
			}
		}
			//	if we have ranges
		if (rList != null) {
			for (int j = 0; j < rList.size(); j++) {
				String strMin = rList.get(j);
				j++;
				String strMax = rList.get(j);
				
				try {
					minVal = Double.parseDouble(strMin);
					maxVal = Double.parseDouble(strMax);
					
					if (displayVal >= minVal && displayVal <= maxVal)
						return value;
				}catch(Exception e){}
			}
		}
	
		// if value could not be found in the list of ranges
		throw new ValidationException();
	}
	
	/**
	 * keeps the digits, the first decimal point and, for a signed field, the minus
	 * sign of the string, using the default number symbols
	 */
	private String extractNumber(String str) {
		StringBuilder digits = new StringBuilder(str.length());
		boolean decimalSeen = false;
		for (int i = 0; i < picture.length() && i < str.length(); i++) {
			char c = str.charAt(i);
			DecimalFormatSymbols symbols = ((DecimalFormat) DecimalFormat.getInstance())
					.getDecimalFormatSymbols();
			if (TextWidth.isDigit(c)) {
				digits.append(c);
			} else if (c == localeInfo.getDecimalChar() && !decimalSeen) {
				digits.append(symbols.getDecimalSeparator());
				decimalSeen = true;
			} else if (c == '-' && fieldInfo.isOptional()) {
				digits.append(symbols.getMinusSign());
			}
		}
		if (digits.toString().length() == 0) {
			showError(MessageCatalog.strErrNum, false);
			setRejected(true);
		}
		return digits.toString();
	}
	
	/**
	 * parses the number at the start of the string
	 * 
	 * @return the number, or negative infinity if the string does not start with one
	 */
	private double parseLeadingNumber(String str) {
		int i = 0;
		boolean stop = false;
		boolean digitSeen = false;
		boolean pointSeen = false;
		boolean minusSeen = false;
		for (; i < str.length() && !stop; i++) {
			char c = str.charAt(i);
			if (c >= '0' && c <= '9') {
				digitSeen = true;
			} else {
				if (c != ' ') {
					if (c == '-') {
						if (digitSeen || pointSeen || minusSeen) {
							stop = true;
						}
						minusSeen = true;
						continue;
					}
					if (c == '.') {
						if (pointSeen || minusSeen && !digitSeen) {
							stop = true;
						}
						pointSeen = true;
						continue;
					}
				} else if (!digitSeen && !pointSeen && !minusSeen) {
					// leading spaces
					continue;
				}
				stop = true;
			}
		}
		if (stop) {
			i--;
		}
		if (i > 0) {
			return Double.parseDouble(str.substring(0, i));
		}
		return Double.NEGATIVE_INFINITY;
	}
	
	/* return true if format string contains AM/PM directive
	 */
	private boolean hasAmPmDirective(){
		for (int i = 0; i < format.length(); i++) {
			if (format.charAt(i) == '\u0011')
				return true;
		}
		return false;
	}
	 
	/**
	 * checks wether all the digits of the value are zeros
	 * 
	 * @return boolean value
	 */
	private boolean isZeroValue(){
		for (int i = 0; i < value.length(); i++) {
			char dispChar = value.charAt(i);
			if (TextWidth.isDigit(dispChar) && dispChar!='0')
				return false;
		}
		return true;
	}
	
	private boolean isDefaultValue(){
		Field field = fieldInfo.getOwner().getBoundField();
		if (field.isNullAllowed() && field.hasDisplayValue()) {
			return(field.getDisplayValueText().equals(value));
		} else {
			return(false);
		}
	}
	
	
	/**
	 * find if the format contains a date directive
	 * 
	 * @return true if a format exists
	 */
	private boolean hasFormatDirective(){
	
		for (int i = 0; i < format.length(); i++) {
			if (isPatternDirective(format.charAt(i)))
				return true;
		}
		return false;
	}

	/**
	 * Validates a string value, according to the rules of the representation
	 * type.
	 * 
	 * @param fieldInfo details of a GUI field
	 *  
	 * @return the field details holding the validated value
	 */
	protected ValidationDetails validate (ValidationDetails fieldInfo) {
		String dbValue = null; 
		
		//	initialization	
		digitMask = picture = originalValue = value = null;
		loadField(fieldInfo);
		
		//	field is not rejected by default
		fieldInfo.setRejected(false);
		
		ControlBase owner = fieldInfo.getOwner();
		boolean isDirty = owner.getPropFlagAt(60, false,	owner.getCurrentRow(false));
		
		// in mode 'E' a value that was not changed is returned as it was
		if (owner.getTask().getMode() == 'E' && isDirty == false) {
			fieldInfo.setValue(originalValue);
			return fieldInfo;
		}
		
		ControlType ctrlType = owner.getCtrlType();
				
		// radio-button, checkbox, tab and choice controls keep their value
		if (ctrlType == ControlType.CTRL_TYPE_RADIO || ctrlType == ControlType.CTRL_TYPE_CHECKBOX
				|| ctrlType == ControlType.CTRL_TYPE_TAB || owner.isComboOrList()) {
			
			try {
				if (ctrlType == ControlType.CTRL_TYPE_CHECKBOX) {
					Boolean boolVal = owner.isCheckChanged(value);
					fieldInfo.setChanged(boolVal);
				}

				if ((value != null) && owner.isComboOrList()) {
					int index = Integer.parseInt(value);
					boolean chngedFlag = owner.isSelectionChanged(index);
					if (chngedFlag)
						fieldInfo.setChanged(true);
				}

			} catch (Exception _e) {
			}
			fieldInfo.setValue(value);
			return fieldInfo;
		}
		
		
		// If the current field is not text but has no value, then use its format value. 
		FieldType fieldType = owner.getDataType();
		if (!(fieldType == FieldType.ALPHA || fieldType == FieldType.UNICODE || fieldType == FieldType.BLOB) && 
			 (	(value.trim().length() == 0) ||
				((fieldType == FieldType.DATE || fieldType == FieldType.TIME) && (owner.isBlankPrefix(value)|| isDefaultValue()))
			)) {
			
			TaskField field = owner.getBoundField();
			String str = field.getStringValue();
			
			// if we have a default value...
			if (field.hasDbValue()) {
				fieldInfo.setChanged(true);
				dbValue = field.getDisplayValueText();
				
				// a date field without a display value is formatted from its value
				if (com.prirara.java.elemnts.TextUtils.isNullOrEmpty(dbValue) && fieldType == FieldType.DATE)
					dbValue = ValueFormatter.getInstance().formatText(str, fieldInfo.getValueList(), fieldInfo.getType(),
													field.getViewMode().getIndex(), false);
			}
			
			if (dbValue == null) {
				dbValue = ValueFormatter.getInstance().formatText(str, fieldInfo.getValueList(), fieldInfo.getType(), 
						field.getViewMode().getIndex(), false);
			}	
			
			if (field.hasDbValue() || 
				((fieldInfo.getRangeValues() == null) && 
				  (fieldInfo.getSingleValues() == null))) {
				
				// send the new format value to the Runtime	
				fieldInfo.setValue(dbValue);
				return fieldInfo;
			}
			else {
				// the default value still has to be checked against the ranges
				value = dbValue;
			}
		}
		
			
		if (!TextUtils.trimTrailing(value).equals(TextUtils.trimTrailing(originalValue)) || owner.isModified()) {
			// If a value validation has failed, the original value is restored
			// and an error message is shown.
			try {

				switch (fieldInfo.getDataType()) {
				case ALPHA:
				case UNICODE:	// same as alpha
					fieldInfo.setValue(checkAlpha());
					break;

				case NUMERIC:

					picture = fieldInfo.getMaskChars();
					digitMask = fieldInfo.getDisplayChars();
					hasDigitsInPattern();

					fieldInfo.setValue(checkNumeric());
					break;

				case BOOLEAN:
					fieldInfo.setValue(checkBoolean());
					break;

				case DATE:
					fieldInfo.setValue(checkDate());
					break;

				case TIME:
					fieldInfo.setValue(checkTime());
					break;

				case BLOB:
				case BLOB_VECTOR:
					fieldInfo.setValue(value);
					break;

				default:
					CallbackHub.logInfo("FieldValidator.checkVal: Type of the field " + fieldInfo.getDataType());
					break;
				}
			
			} catch (ValidationException e1) {
				fieldInfo.setValue(originalValue);
				setRejected(true);
				if (!(e1.getDetails()).equals(MessageCatalog.strRngTxt)) {
					showError((e1).getDetails(), false);
					setRejected(true);
				}
				else
					showError(MessageCatalog.strRngTxt, true);
			}
		}
		
		return fieldInfo;
	}

	
	private int countRepeats(int i, int repeatChar){
		int j;
		for (j = i + 1; j < format.length(); j++) {
			if (format.charAt(j) == repeatChar)
				continue;
			else
				break;
		}
		return (j - i);
	}
	
	/**
	 * checks if input is invalid. acceptable input should be a control char,
	 * a directive or a fill char
	 * 
	 * @param str
	 *            - input
	 * @return index of invalid char , -1 otherwise
	 */
	private int indexOfInvalidChar(final String str){
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (!(isControlChar(c) || isDirectiveChar(c) || isAlphaDirective(c) || isFillChar(c) || isTimeDirective(c)))
				return i;
		}
		return -1;
	}
	
	/**
	 * This method is used to validate a date field in the GUI.
	 * 
	 * @throws ValidationException
	 */
	private String checkDate() throws ValidationException{
		StringBuilder newValue = new StringBuilder(format.length());
	
		int j = 0;
		int valueIndex = 0;
		boolean checkEra = false;
		boolean checkDayDigits = false;
		boolean isDayOfYear = false;
		boolean checkWeekDay = false;
		setRejected(false);
		
		// skip the characters before the first digit; in Japanese the first
		// year of an era may be written as a character
		int i = 0;
		boolean checkTextual;
		while (true) {
			if (i < value.length() && !TextWidth.isDigit(value.charAt(i))) {
				if (TextWidth.isJapanese() && localeInfo.hasLocalFlag('1') && value.charAt(i) == '\u5143') {
					checkTextual = true;
					break;
				}
				if (TextWidth.isJapanese() || value.charAt(i) == ' ') {
					i++;
					continue;
				}
			}
			checkTextual = false;
			break;
		}
		
		// an empty value takes the value of the bound field
		if ((value.trim().length() == 0 && fieldInfo.isAutoFill()) || fieldInfo.getOwner().isBlankPrefix(value)) {
			value = fieldInfo.getOwner().getBoundField().getStringValue();
			if (value == null) {
				throw new ValidationException(MessageCatalog.strErrDate);
			}
			value = ValueFormatter.getInstance().formatText(value, "",
					fieldInfo.getType(), fieldInfo.getOwner().getComponentIndex(), false);
		}
		else if (i == value.length())
			throw new ValidationException(MessageCatalog.strErrDate);
	
		// zero date
		if (hasFormatDirective() && isZeroValue() && !checkTextual) {
			if((fieldInfo.getRangeValues()!=null || fieldInfo.getSingleValues()!=null) && isInRanges(fieldInfo.getRangeValues(), fieldInfo.getSingleValues(), 0) ||
				fieldInfo.getRangeValues()==null && fieldInfo.getSingleValues()==null) {
				if (fieldInfo.isAutoFill() || isZeroValue()) {
					char fillSymbol = '0'; // Null Date
					if (fieldInfo.isAutoFill()) {
						char separator = fieldInfo.getSeparator();
						fillSymbol = separator;
					}
	
					int nCount = newValue.length();
					newValue.delete(0, nCount);
					if (!fieldInfo.isAutoFill()) {
						for (; j < format.length(); j++) {
							if (isDirectiveChar(format.charAt(j)))
								newValue.append(fillSymbol);
							else
								newValue.append(format.charAt(j));
						}
					}
					return newValue.toString();
				}
			}
		}
		
		int limit;
		if (TextWidth.isJapanese()) {
			limit = TextWidth.widthDifference(value, format);
		}
		else
			limit = Math.min(value.length(), format.length());
		
		// "j" counts the chars used from format, valueIndex counts the chars
		// used up from 'value'
		for (; j < limit; j++) {
			if (isDirectiveChar(format.charAt(j))) {
	
				switch (format.charAt(j)) {
	
				case '\u0005': // 2 digit year
					valueIndex = appendNumberSegment(valueIndex, newValue, 5);
					j++;
					break;
	
				case '\u0006': // 4 digit year
					valueIndex = appendNumberSegment(valueIndex, newValue, 6);
					j += 3;
					break;
	
				case '\u0007': // month number
					valueIndex = appendNumberSegment(valueIndex, newValue, 7);
					j++;
					break;
	
				case '\b': { // month name
					int repeat = countRepeats(j, 8);
					valueIndex = appendTextSegment(valueIndex, repeat, newValue, 8);
					j += repeat - 1; // overcome repeatitive pattern
					break;
				}
	
				case '\t': // day of the month
					valueIndex = appendNumberSegment(nextDigitIndex(valueIndex), newValue, 9);
					j++;
					checkDayDigits = true;
					break;
	
				case '\n': // day of the year
					valueIndex = appendNumberSegment(nextDigitIndex(valueIndex), newValue, 10);
					j += 2;
					checkDayDigits = true;
					isDayOfYear = true;
					break;
	
				case '\u000b': { // day of the month with its suffix
					int digitIndex = nextDigitIndex(valueIndex);
					StringBuilder buf = new StringBuilder();
					valueIndex = appendNumberSegment(digitIndex, buf, 11);
					buf.append(ordinalSuffix(buf.toString()));
	
					int repeat = 4 - buf.length();
					while (--repeat > 0)
						newValue.append(' ');
	
					newValue.append(buf.toString());
					j += 3;
					checkDayDigits = true;
					break;
				}
	
				case '\f': // week day number
					valueIndex = appendNumberSegment(valueIndex, newValue, 12);
					checkWeekDay = true;
					break;
	
				case '\r': { // week day name
					int repeat = countRepeats(j, 13);
					valueIndex = appendTextSegment(valueIndex, repeat, newValue, 13);
					j += repeat - 1;
					checkWeekDay = true;
					break;
				}
	
				case '\u0017': // era
					valueIndex = appendTextSegment(valueIndex, 1, newValue, 23);
					checkEra = true;
					break;
	
				case '\u0018':
					valueIndex = appendTextSegment(valueIndex, 1, newValue, 24);
					j++;
					checkEra = true;
					break;
	
				case '\u0019':
					valueIndex = appendTextSegment(valueIndex, 2, newValue, 25);
					j += 3;
					checkEra = true;
					break;
	
				case '\u001a': // era year
					valueIndex = appendNumberSegment(valueIndex, newValue, 26);
					j++;
					checkEra = true;
					break;
	
				case '\u001b': { // Japanese week day
					int repeat = countRepeats(j, 27);
					valueIndex = appendTextSegment(valueIndex, repeat / 2, newValue, format.charAt(j));
					j += repeat - 1;
					checkWeekDay = true;
					break;
				}
	
				default:
					break;
				}
	
			}
			// else copy the display character
			else {
				newValue.append(format.charAt(j));
				if (value.indexOf("" + format.charAt(j), valueIndex) != -1)
					valueIndex = value.indexOf("" + format.charAt(j), valueIndex) + 1;
			}
		}
	
		if (fieldInfo.getRangeValues() != null || fieldInfo.getSingleValues() != null) {
			// We need to check that the modified value is within the limits
			newValue = matchInLists(fieldInfo.getRangeValues(), fieldInfo.getSingleValues(), newValue.toString());
		}
	
		if (checkEra)
			newValue = formatDate(newValue.toString());
	
		if (checkDayDigits)
			newValue = showErrorTime(newValue.toString(), isDayOfYear);
	
		String decoratedStr = (checkWeekDay ? normalizeDateText(newValue.toString()) : newValue).toString();
	
		Picture type = fieldInfo.getType();
		int ret = ValueFormatter.getInstance().parseNumeric(decoratedStr.toCharArray(), decoratedStr.length(), type, type.getBufferString().toCharArray(), 
				fieldInfo.getOwner().getComponentIndex());
		// the date could not be parsed
		if (ret == 1000000000) {
			throw new ValidationException(MessageCatalog.strErrDate);
		}
	
		return decoratedStr;
	} 

	/**
	 * replaces the decimal point of a numeric picture with the locale's
	 * decimal separator
	 */
	private void  hasDigitsInPattern(){
		Picture type = fieldInfo.getType();
		if (picture != null && digitMask != null &&
				type.getType() == FieldType.NUMERIC && type.isDecimalSeen()) {
			// find where the decimal point is
			int dpIndex = picture.lastIndexOf(".");
			int i = 0;
			int ni = 0;
			int pi = 0;
	
			int digitsLen = digitMask.length();
			while (i < dpIndex) {
				ni = digitMask.indexOf("1", i);
				if (ni == -1)
					break;
				pi = picture.indexOf(".", i);
				if (ni == pi) {
					String head = "";
					String tail;
					
					if (pi == 0) {
						tail = ++ni < digitsLen ? picture.substring(ni) : "";
					}
					else if (pi == digitsLen) {
						head = picture.substring(0, ni);
						tail = "";
					}
					else {
						head = picture.substring(0, ni);
						tail = picture.substring(++ni);
					}
	
					//to replace the decimal point in the picture
					//according to the local setting
					picture = head + decimalSeparator + tail;
					break;
				}
				else {
					i = ni + 1;
				}
			}
		}
	}
	
	/**
	 * puts the week day of the parsed date into the text when it differs
	 * from the typed one
	 * 
	 * @param strToProcess
	 *            - strToProcess to process
	 */
	private StringBuilder normalizeDateText(final String strToProcess) {
		int weekDay = checkDateText(strToProcess, false, false, false, true);
		ValueFormatter.DateParts d = ValueFormatter.getInstance().createDateParts();
		int tmpDateTime = ValueFormatter.getInstance().parseDate(strToProcess, format,
				fieldInfo.getOwner().getComponentIndex());
		ValueFormatter.getInstance().fillDateParts(d, tmpDateTime, true,
				fieldInfo.getOwner().getComponentIndex());
	
		String tmp = d.weekDay != weekDay ? splitDateText(strToProcess, d.weekDay) : strToProcess;
	
		return new StringBuilder(tmp);
	}
	
	/**
	 * reads one component of a date text according to the format
	 * 
	 * @return the year, month, day or week day found in the text
	 */
	private int checkDateText(String text, boolean wantYear, boolean wantMonth, boolean wantDay, boolean wantWeekDay) {
		int limit = TextWidth.isJapanese() ? TextWidth.widthDifference(text, format) : Math.min(text.length(), format.length());
		int pos = 0;
		int skip = 0;
		boolean found = false;
		String part = null;
		int result = 0;
		int textType = 13;
		boolean hasEra = false;
		
		while (pos + skip < limit && !found) {
			int formatIndex = pos + skip;
			if (isDirectiveChar(format.charAt(formatIndex))) {
				switch (format.charAt(formatIndex)) {
				case '\u0005':
					if (wantYear) {
						part = text.substring(pos, pos + 2);
						found = true;
					}
					pos++;
					break;
				case '\u0006':
					if (wantYear) {
						part = text.substring(pos, pos + 4);
						found = true;
					}
					pos += 3;
					break;
				case '\u0007':
					if (wantMonth) {
						part = text.substring(pos, pos + 2);
						found = true;
					}
					pos++;
					break;
				case '\b':
					result = countRepeats(formatIndex, 8);
					if (wantMonth) {
						part = text.substring(pos, pos + result);
						found = true;
					} else {
						pos += result - 1;
						result = 0;
					}
					break;
				case '\t':
					if (wantDay) {
						part = text.substring(pos, pos + 2);
						found = true;
					} else {
						pos++;
					}
					break;
				case '\n':
					if (wantDay) {
						part = text.substring(pos, pos + 3);
						found = true;
					} else {
						pos += 2;
					}
					break;
				case '\u000b':
					if (wantDay) {
						part = text.substring(pos, pos + 2);
						found = true;
					}
					pos += 3;
					break;
				case '\f':
					if (wantWeekDay) {
						part = text.substring(pos, pos + 1);
						found = true;
					}
					break;
				case '\r':
					result = countRepeats(formatIndex, 13);
					if (wantWeekDay) {
						part = text.substring(pos, pos + result);
						found = true;
					} else {
						pos += result - 1;
						result = 0;
					}
					break;
				case '\u0017':
					hasEra = true;
					break;
				case '\u0018':
					skip++;
					hasEra = true;
					break;
				case '\u0019':
					skip += 2;
					pos++;
					hasEra = true;
					break;
				case '\u001a':
					if (wantYear) {
						part = text.substring(pos, pos + 2);
						found = true;
					}
					pos++;
					break;
				case '\u001b': {
					result = countRepeats(formatIndex, 27);
					int charCount = result / 2;
					if (pos + charCount < text.length()) {
						part = text.substring(pos, pos + charCount);
						skip += result - part.length();
					}
					if (wantWeekDay) {
						found = true;
						textType = 27;
					} else {
						part = null;
					}
					pos += result - 1;
					break;
				}
				default:
					break;
				}
			}
			pos++;
		}
		
		if (part == null) {
			Calendar calendar = Calendar.getInstance();
			calendar.get(Calendar.YEAR);
			if (wantYear) {
				return calendar.get(Calendar.YEAR);
			}
			return 1;
		}
		
		String trimmed = part.trim();
		if (result <= 0) {
			for (; trimmed.startsWith("0") || trimmed.startsWith(" "); trimmed = trimmed.substring(1)) {}
			if (trimmed.length() == 0) {
				result = 0;
			} else {
				result = Integer.parseInt(trimmed);
			}
		} else if (wantMonth) {
			result = matchDatePart(trimmed, result, 8);
		} else if (wantWeekDay) {
			result = matchDatePart(trimmed, result, textType);
		}
		
		if (wantYear && hasEra) {
			int eraBase = JapaneseCalendar.parseEraYear(text, format);
			if (eraBase == 0) {
				return 0;
			}
			result += eraBase - 1;
		}
		return result;
	}
	
	/**
	 * writes the given week day into the week day part of the text
	 */
	private String splitDateText(String text, int weekDay) {
		String dayText = "" + weekDay;
		int pos = 0;
		int skip = 0;
		boolean done = false;
		while (true) {
			int formatIndex = pos + skip;
			if (formatIndex >= format.length() || done) {
				return text;
			}
			if (isDirectiveChar(format.charAt(formatIndex))) {
				char directive = format.charAt(formatIndex);
				if (directive == '\f') {
					text = text.substring(0, pos) + dayText + text.substring(pos + 1);
					done = true;
				} else if (directive == '\r') {
					int repeat = countRepeats(formatIndex, 13);
					String head = text.substring(0, pos);
					String tail = text.substring(pos + repeat);
					dayText = StringChunks.splitLines("7")[weekDay];
					if (dayText.length() > repeat) {
						dayText = dayText.substring(0, repeat);
					} else if (dayText.length() < repeat) {
						for (; dayText.length() < repeat; dayText = dayText + " ") {}
					}
					text = head + dayText + tail;
					done = true;
				} else if (directive == '\u001b') {
					int repeat = countRepeats(formatIndex, 27);
					String head = text.substring(0, pos);
					String tail = text.substring(repeat / 2 + pos);
					dayText = TextWidth.padToWidth(JapaneseCalendar.weekdayName(weekDay), repeat);
					text = head + dayText + tail;
					done = true;
				} else if (TextWidth.isMultibyte() && pos < text.length() && !TextWidth.isNarrowChar(text.charAt(pos))
						&& TextWidth.isNarrowChar(format.charAt(formatIndex))) {
					skip++;
				}
			}
			pos++;
		}
	}
	
	/**
	 * returns number of days in month according to year and month
	 * 
	 * @param yearVal
	 *            year value
	 * @param monVal
	 *            month value
	 * @return number of days in month
	 */
	private int daysInMonth(int yearVal, int monVal){
		
		int aR[] = {0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
		boolean isLeapYear = (yearVal % 4 == 0 && (yearVal % 100 != 0 || yearVal % 400 == 0));
		int iX = monVal;
	
		if (isLeapYear) {
			if (iX == 2)
				aR[iX]++;
		}
	
		return (aR[iX]);
	}
	
	/**
	 * returns the month that holds the given day of the year
	 */
	private int monthForDayOfYear(int year, int dayOfYear) {
		boolean isLeapYear = year % 4 == 0 && (year % 100 != 0 || year % 400 == 0);
		int month = 0;
		while (true) {
			int[] cumulativeDays = DateTables.cumulativeDays;
			if (month >= cumulativeDays.length) {
				return month;
			}
			if (!isLeapYear || month < 3) {
				if (cumulativeDays[month] >= dayOfYear) {
					return month;
				}
			} else if (cumulativeDays[month] + 1 >= dayOfYear) {
				return month;
			}
			month++;
		}
	}
	
	/**
	 * Returns the ordinal suffix 'th', 'nd', 'rd' or 'st' of a day.
	 * 
	 * @param buffer
	 *            the day value used to build the suffix string
	 * @return the suffix
	 */
	private String ordinalSuffix(final String buffer){
	
		String sBuffer = buffer;
		int intValue = Integer.parseInt(sBuffer);
	
		if (intValue == 1 || intValue == 21 || intValue == 31) {
			sBuffer = "st";
		}
		else if (intValue == 2 || intValue == 22) {
			sBuffer = "nd";
		}
		else if (intValue == 3 || intValue == 23) {
			sBuffer = "rd";
		}
		else {
			sBuffer = "th";
		}
		return sBuffer;
	}

	
	/**
	 * returns the number of the month or week day in `dateStr', given either
	 * as a number or as a (partial) name.
	 * 
	 * @param dateStr
	 *            the text starting with the component
	 * @param limit
	 *            the maximum length of the component
	 * @param type
	 *            the component type (month or week day)
	 * @return the month or week day number
	 */
	private int matchDatePart(final String dateStr, int limit, int type){
		int number;
	
		// get the list of names depending on the type of the component
		String[] str;
		switch (type) {
		case 8:
		case 7: // month names
			str = StringChunks.splitPages(CallbackHub.decorateLabel(MessageCatalog.monthsPtr));
			break;
		case 13:
		case 12: // week day names
			str = StringChunks.splitLines(CallbackHub.decorateLabel(MessageCatalog.daysPtr));
			break;
		case 27:
			str = JapaneseCalendar.getWeekdayNames();
			break;
		default:
			return 1;
		}
	
		if (limit > dateStr.length())
			limit = dateStr.length();
		
		try {
			// ignore everything after a blank space is found
			String sWeek2 = dateStr.substring(0, limit).trim();
			StringBuilder sWeek = new StringBuilder(sWeek2.length());
			for (int i = 0; i < sWeek2.length(); i++) {
				if (!TextWidth.isDigit(sWeek2.charAt(i)))
					break;
				sWeek.append(sWeek2.charAt(i));
			}
				
			if (sWeek.length() <= 0)
				new Exception();

			number = Integer.parseInt(sWeek.toString());
			
		} catch (Exception e) {
		
				//	error checking
				if (str == null)
					return (1);
	
				int matchCount[] = new int[(str.length)];
				int j = 1;
				for (; j < str.length; j++) {
					matchCount[j] = 0;
					int a = 0, b = 0;
	
					// compare the name with the text, ignoring case
					for (; a < str[j].length() && b < dateStr.length() && a < limit; a++, b++)	{
						char one = str[j].toLowerCase().charAt(a);
						char two = dateStr.toLowerCase().charAt(b);
						
						if (one == two)
							matchCount[j]++;
						else
							break;
					}
	
					// if the entire name matched partially or as a whole
					// return it to the calling function
					if (b == limit || b == str[j].length())
						break;
				}
				j = (j == str.length ? indexOfMax(matchCount) : j);
				
				return j;
		}
	
		//	fix if number <1 return 1
		if(number<1) return(1);
	
		switch (type) {
		case 8:
		case 7: 				//	fix if number >12 return 12
			if (number > 12) return(12);
			break;
		case 13:				//	fix if number >7 return 7
		case 12:
		case 27:
			if (number > 7) number = 7;
			return(number);
		}
	
		return number;
	}
	
	/* checks whether a time value exists within any values in the range
	 * */
	@SneakyThrows
	private StringBuilder verifyInLists(ArrayList<String> rangeList, ArrayList<String> valuesList, String text) {
		int dispVal;
		int min, max;

		Picture type = fieldInfo.getType();
		dispVal = ValueFormatter.getInstance().countMatchedChars(text, type, false);

		setRejected(false);

		// if we have ranges
		if (rangeList != null) {

			for (int j = 0; j < rangeList.size() - 1; j++) {
				String strMin = rangeList.get(j);

				min = ValueFormatter.getInstance().countMatchedChars(strMin, type, false);
				j++;
				String strMax = rangeList.get(j);
				max = ValueFormatter.getInstance().countMatchedChars(strMax, type, false);

				if (dispVal >= min  && dispVal <= max) {
					return(new StringBuilder(text));
				}
			}
		}

		if (valuesList != null) {
			for (int i = 0; i < valuesList.size(); i++) {

				String v = valuesList.get(i);
				int nLen1 = ValueFormatter.getInstance().countMatchedChars(v, type, false);
				if (dispVal == nLen1) {
					return(new StringBuilder(text));
				}
			}
		}

		// the value is in none of the ranges
		throw new ValidationException(MessageCatalog.strRngTxt);
	}
	
	private void showError(final String details, boolean showForRangeListErrors){
		StringBuilder err = new StringBuilder("");
	
		if (details.equals(MessageCatalog.edtErrStr1)) {
			Picture type = fieldInfo.getType();
			err.append(TextUtils.replaceNth(TextUtils.replaceNth(CallbackHub.decorateLabel(details),"%d",1, Integer.toString(type.getIntegerDigits())), "%d", 1, Integer.toString(type.getFractionDigits())));
		}
		else {
			err.append(CallbackHub.decorateLabel(details));
			
			// add the list of the allowed values
			if (details.equals(MessageCatalog.strRngTxt) && fieldInfo.getValueList() != null) {
				String errList = TextUtils.replaceAll(fieldInfo.getValueList(), "\\ ", " ");
				err.append(TextUtils.escapeSpecial(errList, '\u0003'));
			}
		}
		if (fieldInfo.getOwner() != null) {
			ControlType ctrlType = fieldInfo.getOwner().getCtrlType();
			if (ctrlType != ControlType.CTRL_TYPE_BUTTON && ctrlType != ControlType.CTRL_TYPE_RADIO
					&& !fieldInfo.getOwner().isComboOrList()) {
				try {
					RuntimeFacade.messageBox(null, "", app.client.ClientManager.getInstance().getLanguageData()
							.translate(err.toString()), 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	
		if (showForRangeListErrors)
			setRejected(true);
	}
	
	/**
	 * adds the century to a 2 digit year
	 * 
	 * @param intNum
	 *            the number to be processed e.g. 77
	 * @return the year with its century
	 */
	private StringBuilder buildYear(int intNum){
	
		int high2DigitYear = localeInfo.getCentury(fieldInfo.getOwner().getComponentIndex());
	
		int highCentury = high2DigitYear / 100;
		Integer sum;
		if (intNum >= high2DigitYear % 100 && intNum != 0) {
			sum = highCentury * 100 + intNum;
		}
		else {
			highCentury++;
			sum = highCentury * 100 + intNum;
		}
		return (new StringBuilder(sum.toString()));
	}
	
	/**
	 * replaces the characters of value at index with ch
	 * 
	 * @param ch
	 *            characters to place
	 * @param index -
	 *            index to place ch at
	 */
	private void replaceAt(final String ch, int index) {
		value = value.substring(0, index) + ch + value.substring(index + ch.length());
	}
	
	/**
	 * Loads the field for validation.
	 * 
	 * @param field
	 */
	private void loadField(ValidationDetails field){
		fieldInfo = field;
		field.setChanged(false);
		pmFlag = false;
		Picture type = fieldInfo.getType();
		originalValue = fieldInfo.getName();
		value = fieldInfo.getValue();
		
		if (value == null)
			value = "";
		
		if (originalValue == null)
			originalValue = "";
	
		if (type != null && type.getType() != FieldType.BLOB && type.getType() != FieldType.BLOB_VECTOR) {
			format = type.getBufferString();
			format = format.substring(0, type.getFilledLength());
		}
	}
	
	/**
	 * return true if the value belongs to the ranges or to the list of values
	 * 
	 * @param newVal - the value to look for
	 * @param rangeList
	 *            list of ranges
	 */
	@SneakyThrows
	private boolean isInRanges(ArrayList<String> rangeList, ArrayList<String> valuesList, int newVal) {
		int min, max;
		Picture type = fieldInfo.getType();
	
		// if we have ranges
		if (rangeList != null) {
			for (int j = 0; j < rangeList.size() - 1; j++) {
				String strMin = rangeList.get(j);
				min = ValueFormatter.getInstance().parseWithFormat(strMin, type,	type.getBufferString(), 
																			fieldInfo.getOwner().getComponentIndex());
				j++;
				String strMax = rangeList.get(j);
				max = ValueFormatter.getInstance().parseWithFormat(strMax, type,	type.getBufferString(), 
																	fieldInfo.getOwner().getComponentIndex());
				if (newVal >= min && newVal <= max) {
					return true;
				}
			}
		}
	
		if (valuesList != null) {
			for (int i = 0; i < valuesList.size(); i++) {
				String s = valuesList.get(i);
				int nLen1 = ValueFormatter.getInstance().parseWithFormat(s, type,	type.getBufferString(), 
																	fieldInfo.getOwner().getComponentIndex());
				if (newVal == nLen1) {
					return true;
				}
			}
		}
		
		// the value is in none of the ranges
		return false;
	}
	
	/**
	 * returns the text when its value is found in the list of ranges or in the
	 * list of values; otherwise an exception is thrown
	 * 
	 * @param rangeList
	 *            list of ranges
	 * @param valuesList
	 *            list of values
	 * @param text - the new value
	 */
	@SneakyThrows
	private StringBuilder matchInLists(ArrayList<String> rangeList, ArrayList<String> valuesList, String text) {
		int nMin, nMax, dispVal;
	
		final Picture type = fieldInfo.getType();
		dispVal = ValueFormatter.getInstance().parseWithFormat(text, type, type.getBufferString(), 
										fieldInfo.getOwner().getComponentIndex());
	
		setRejected(false);
	
		// if we have ranges
		if (rangeList != null) {
	
			for (int j = 0; j < rangeList.size() - 1; j++) {
				String strMin = rangeList.get(j);
	
				nMin = ValueFormatter.getInstance().parseWithFormat(strMin, type,	type.getBufferString(), 
																fieldInfo.getOwner().getComponentIndex());
				j++;
				String strMax = rangeList.get(j);
				nMax = ValueFormatter.getInstance().parseWithFormat(strMax, type,	type.getBufferString(), 
																fieldInfo.getOwner().getComponentIndex());
				if (dispVal >= nMin && dispVal <= nMax) {
					return(new StringBuilder(text));
				}
			}
		}
	
		if (valuesList != null) {
			for (int i = 0; i < valuesList.size(); i++) {
				String s = valuesList.get(i);
				int nLen1 = ValueFormatter.getInstance().parseWithFormat(s, type, type.getBufferString(), 
														fieldInfo.getOwner().getComponentIndex());
				if (dispVal == nLen1) {
					return(new StringBuilder(text));
				}
			}
		}
	
		// the value is in none of the ranges
		throw new ValidationException(MessageCatalog.strRngTxt);
	}
	
	/**
	 * checks that the day of the date exists in its month, or, for a day of
	 * the year, that it falls into the month of the date
	 */
	private StringBuilder  showErrorTime(String _value,	boolean isDayOfYear) throws ValidationException{
		int day = checkDateText(_value, false, false, true, false);
		if (day < 29 && !isDayOfYear) {
			return new StringBuilder(_value);
		}
		int year = checkDateText(_value, true, false, false, false);
		int month = checkDateText(_value, false, true, false, false);
		if (!isDayOfYear) {
			if (Integer.toString(year).length() < 3) {
				year = Integer.parseInt(buildYear(year).toString());
			}
			// a 'B' calendar counts 543 years ahead
			if (day > daysInMonth(localeInfo.getCalendarType(fieldInfo.getOwner().getComponentIndex()) == 'B' ? year - 543 : year, month)) {
				throw new ValidationException(MessageCatalog.strErrDate);
			}
		} else if (monthForDayOfYear(year, day) != month) {
			throw new ValidationException(MessageCatalog.strErrDate);
		}
		return new StringBuilder(_value);
	}
	
	/*
	 * validates that a value is contained either within a 'value' or range
	 * based supplied value.
	 */
	private String matchListValue(ArrayList<String> rangeList, ArrayList<String> valuesList){
		String value = ValueFormatter.getInstance().findPrefixMatch(valuesList, this.value);
		if(value != null){
			return(value);
		}
		value = ValueFormatter.getInstance().findRangeMatch(rangeList, this.value);
		if(value != null){
			return(value);
		}
		if(valuesList != null){
			return(matchList(valuesList));
		}
		showError(MessageCatalog.strRngTxt, true);
		return(originalValue);
	}
	
	/**
	 * Validates and string value according to the supplied rules. The value is
	 * valid if it fits in the supplied list of values.
	 * 
	 * @param valuesList
	 *            of values.
	 * @return the matching value, or the original value if none matches.
	 */
	private String matchList(ArrayList<String> valuesList){
		String str = ValueFormatter.getInstance().findBestMatch(valuesList, value);
		if(str != null){
			return(str);
		}
		showError(MessageCatalog.strRngTxt, true);
		return(originalValue);
	}
	
	private String buildReverseText(int iPictureOffset, int iValueOffset){
	
		StringBuilder val = new StringBuilder();
		int i = iValueOffset - 1;
		int j;
	
		// iterate from i, value to index 0 of value and from j to index 0 of
		// picture
		for (j = iPictureOffset - 1; j >= 0 && i >= 0; j--) {
			// if there was no change in the integral digit at place j
			if (digitMask.charAt(j) == '1') {
				int k = i;
		
				boolean fLocated = false;
	
				/*
				 * if the picture char can be located in value up to index i,
				 * continue before the place where it was located.
				 */
				while (k >= 0) {
					char pictureChar = picture.charAt(j);
					char valueChar = value.charAt(k);
					k--;
					if (pictureChar == valueChar) {
						fLocated = true;
						break;
					}
				}
	
				i = fLocated ? k : i;
	
				/*
				 * append the char at j to the return value
				 */
				val.append(picture.charAt(j));
				continue;
			}
			// take the next digit of value to the left
			for (; i >= 0; i--) {
				if (TextWidth.isDigit(value.charAt(i)) &&
						!(digitMask.charAt(i) == '1')) {
					val.append(value.charAt(i));
					i--;
					break;
				}
			}
		}
	
		if ((val.length() > 0) && i < 0 && j >= 0) {
			for (; j >= 0; j--) {
				if (digitMask.charAt(j) == '1')
					val.append(picture.charAt(j));
				else if (fieldInfo.isFormatted())
					val.append(fieldInfo.getPadChar());
			}
		}
	
		return TextUtils.reverse(val).toString();
	}
	
	private int nextDigitIndex(int nIndex){
		for (; nIndex < value.length(); nIndex++) {
			if (TextWidth.isDigit(value.charAt(nIndex)) )
				break;
		}
		return(nIndex);
	}

	/**
	 * Writes the Japanese era name and era year of the date into the text
	 * 
	 */
	@SneakyThrows
	private StringBuilder formatDate(final String str) {
		String outTmp = str;
		StringBuilder eyear = new StringBuilder();
	
		ValueFormatter.DateParts d = ValueFormatter.getInstance().createDateParts();
		int tmp = ValueFormatter.getInstance().parseDate(str, format,	
				fieldInfo.getOwner().getComponentIndex());
		ValueFormatter.getInstance().fillDateParts(d, tmp, true,
				fieldInfo.getOwner().getComponentIndex());
	
		int nYear = d.year;
		int nMonth = d.month;
		int index = 0;
	
		String sEra = JapaneseCalendar.eraName(nYear, nMonth, false);
		String sItaEra = JapaneseCalendar.eraName(nYear, nMonth, true);
	
		int tmp1 = JapaneseCalendar.eraYear(nYear, nMonth);
		if (tmp1 <= 0) throw new Exception("" + MessageCatalog.strErrDate);
		if (tmp1 <= 9) {
			eyear.append("0");
		}
		eyear.append(Integer.toString(tmp1));
	
		int eMask = 0;
		while (index + eMask < format.length()) {
			switch (format.charAt(index + eMask)) {
				
				case 0x17:
					outTmp = TextWidth.overwriteWidth(outTmp, sEra, index + 1, 1);
					break;
				case 0x18:
					outTmp = TextWidth.overwriteWidth(outTmp, sItaEra, index + 1, 1);
					eMask += 1; 
					break;
					
				case 0x19:
					outTmp = TextWidth.overwriteWidth(outTmp, sItaEra, ++index, 2);
					eMask += 2;
					break;
	
				case 0x1a: {
					String temp = eyear.toString();
					outTmp = TextWidth.overwriteWidth(outTmp, temp, ++index, 2);
					break;
				}
					
				default :
					// a wide char of the text takes two narrow format chars
					if (index < outTmp.length()) {
						boolean str1 = !TextWidth.isNarrowChar(outTmp.charAt(index));
						if (str1 && TextWidth.isNarrowChar(format.charAt(index + eMask))) 
							eMask++;
					}
					break;
			}
	
			index++;
		}
		return new StringBuilder(outTmp);
	}
	
	/**
	 * appends a numeric date component read from value at valueIndex
	 * 
	 * @return the index in value after the component
	 */
	private int appendNumberSegment(int valueIndex, StringBuilder newValue, int type) throws ValidationException{
		
		StringBuilder item = new StringBuilder(this.value.length());
		int valueLen = 2;
		int fill = 0;
		
		switch(type) {
			case 26:
				// the first year of an era may be written as a character
				if (localeInfo.hasLocalFlag('1') && value.charAt(valueIndex) == '\u5143') {
					value = value.substring(0, valueIndex) + "01" + value.substring(valueIndex + 1);
				}
				type = 5;
				break;
				
			case 5:
			case 7:
			case 9:
			case 11:
				break;
				
			case 6:
				valueLen = 4;
				break;
				
			case 10:
				valueLen = 3;
				break;
				
			case 12:
				valueLen = 1;
				break;
				
			default:
				valueLen = 0;
				break;
		}
		
		// skip to the next digit
		int valStart = valueIndex;
		while(valStart < this.value.length() && !TextWidth.isDigit(this.value.charAt(valStart)))
			valStart++;
		
		if (valStart == this.value.length() && (this.value.length() ==0 || this.value.equals("0"))) {
			for (; fill < valueLen; fill++) { // no value: take zero
				newValue.append('0');
			}
			return valueIndex;	
		}
		
		if (valStart == this.value.length())
			this.value += "0";
		
		int valEnd;
		for (valEnd = valStart; valEnd < valStart + valueLen && valEnd < this.value.length() && TextWidth.isDigit(this.value.charAt(valEnd)); valEnd++) {
			item.append(this.value.charAt(valEnd));
		}  
		  
		if (item.length() == 0)
			item.append('0');
		  
		int tmp = Integer.parseInt(item.toString());
		
		if ((tmp < 1 && type != 6 && type != 5) || 
				 (tmp > 31 && (type == 9 || type == 11)) || 
				 (tmp > 12 && type == 7) || 
				 (tmp > 7 && type == 12))
			throw new ValidationException(MessageCatalog.strErrDate);
		
		// complete a short year with its century
		if (type == 6 && localeInfo.getCentury(fieldInfo.getOwner().getComponentIndex()) > 999 && item.length() < 3) {
			item = buildYear(tmp);
		} 
		
		for (; fill < valueLen - item.length(); fill++) {
			newValue.append('0');
		}
		
		newValue.append(item.toString());
		
		return valEnd;
	}
	
	/**
	 * appends a textual date component (a name) read from value at startIndex
	 * 
	 * @return the index in value after the component
	 */
	private int appendTextSegment(int startIndex, int len, StringBuilder newValue,
			int identifier) {
		String taggedStr[];
		int charFound;
		
		switch (identifier){
			case 8:
			case 7:
				taggedStr = StringChunks.splitPages("");
				break;
				
			case 13:
			case 12:
				taggedStr = StringChunks.splitLines("");
				break;
				
			case 27:
				taggedStr = JapaneseCalendar.getWeekdayNames();
				break;
				
			case 23:
			case 24:
			case 25:
				// era characters are copied as they are
				if (value.length() < startIndex + len)
					return -1;
				String era = value.substring(startIndex, startIndex + len);
				newValue.append(era);
				return startIndex + era.length();
				
			default:
				return startIndex + len;
		}
		
		if (value.length() < startIndex)
			startIndex = value.length();
		
		String value1 = value.substring(startIndex);
		charFound = matchDatePart(value1, len, identifier);
		String sChunk = taggedStr[charFound].trim();
		if (sChunk.length() >= len) {
			newValue.append(sChunk.substring(0, len));
		} else {
			newValue.append(sChunk);
			for (int k = len - sChunk.length(); k > 0; --k) {
				newValue.append(' ');
			}
		}
		
		return startIndex + len;
	}
	
	@SneakyThrows
	private int appendTimeSegment(int valueIndex, StringBuilder newValue, int type){
	
		int len = 2, time;
		StringBuilder sb = new StringBuilder();
	
		// find first number string in the string starting from valueIndex
		int start = valueIndex;
		while (start < value.length() && !TextWidth.isDigit(value.charAt(start)))
			start++;						
	
	
		if (start == value.length()) { // if we havn't any value return its int
								// value zero;
			newValue.append("00");
			return valueIndex;
		}
	
		// get the next two digits string from start
		int i = start;
		for (; i < (start + len) && i < value.length(); ++i) {
			if (TextWidth.isDigit(value.charAt(i)))
				sb.append(value.charAt(i));
			else {
				sb.insert(0, '0');
				break;
			}
		}
	
		if (i == value.length() && i == start+1)
			sb.insert(0, '0');
		else if (i == value.length() && i == start)
			sb.append("00");
	
		time = Integer.parseInt(sb.toString());
	
		if (time < 0 || (time > 59 && type == 15) || (time > 59 && type == 16))
			throw new ValidationException(MessageCatalog.strErrTime);
	
		if (type == 14) {
			String dstVal = null;
			boolean isUS = hasAmPmDirective();
			if ((time < 12 && time != 0) || !isUS) {
				if (time > 99 && !isUS)
					dstVal = "99";
			}
			else {
				int newTime = time % 24;
				pmFlag = (newTime >= 12 && newTime < 24);
				newTime = newTime > 12 ? newTime - 12 : newTime == 0 ? 12 : newTime;
				dstVal = (newTime > 9 ? "" : "0") + newTime;
			}
	
			if (dstVal != null) {
				sb.delete(0, sb.length());
				sb.append(dstVal);
			}
		}
		
		newValue.append(sb.toString());
	
		return i;
	}
	
	private int appendAmPm(int valueIndex, StringBuilder newValue){
		int len = 2;
		int index = value.toUpperCase().indexOf("AM", valueIndex);
	
		if (index != -1) {
			newValue.append("am");
		} else {
			index = value.toUpperCase().indexOf("PM", valueIndex);
			if (index == -1) {
				if (pmFlag)
					newValue.append("pm");
				else
					newValue.append("am");
				return valueIndex;
			}
			else
				newValue.append("pm");
		}
	
		index += len;
		return index;
	}
	
	/**
	 * @param arr -
	 *            int array holding the number of matched chars in its entries
	 * @return index of element in `arr' with maximum number of matched chars
	 */
	private int indexOfMax(int[] arr){
		int max = arr[0];
		int index = 0;
	
		for (int i = 1; i < arr.length; i++) {
			if (arr[i] > max) {
				max = arr[i];
				index = i;
			}
		}
		return index;
	}
	

	private void  setRejected(boolean flag)	{
		if (fieldInfo.isChanged())
			return;
		fieldInfo.setRejected(flag);
	}
	

	/**
	 * Counts the digits of the string before the decimal point that are not
	 * display chars of the picture.
	 */
	private int countDigitsBefore(String numberStr, int numberStrOffset,
			String decimalPoint) {
		int stop = 0;
		int i = numberStrOffset;
	
		if ((stop = numberStr.indexOf(decimalPoint, i)) < 0)
			stop = numberStr.length();
		int digitCount = 0;
		for (; i < stop; ++i) {
			if ((Character.isDigit(numberStr.charAt(i)) &&
					!(digitMask.charAt(i) == '1')))
				++digitCount;
		}
		return digitCount;
	}
	

	/** Checks if a field type holds text characters and not only numeric 
	 * characters.
	 */
	public static boolean isTextType (FieldType type) {
		switch (type) {
			case BLOB:
			case ALPHA:
			case UNICODE:
			return true;
		default: return false;
		}
	}
	
	/*
	 * Returns the field type
	 */
	public static FieldType  getFieldType (View view) {
		ViewTag vt = (ViewTag) view.getTag();
		if (vt != null && vt.getHeaderRow() != null) {
			return vt.getHeaderRow().getScreen().getDataType();
		}

		return FieldType.NONE;
	} 
	
	/**
	 * checks the length of the string entered in the edittext - only if the
	 * control has a defined picture format, returns true if the length is not
	 * larger than the length of the format string
	 * @param edtTxt the GUI control
	 * @param text the entered text
	 */
	public static boolean isWithinLength(MgTextBox edtTxt, String text){
	
		ControlBase ctrl = (ControlBase) ControlRegistry.getInstance().getControlFor((Object) edtTxt).getScreen();
		
		try {
			if (ctrl.hasPicture()) {
				FieldType type = getFieldType(edtTxt);
				if (type == FieldType.BLOB)
					return (true);
								
				String format = ctrl.getPicture().getBufferString();
				switch (type) {	
		
					case ALPHA: // if the string is alpha we need to consider it's byte len
						int txtLen = TextWidth.displayWidth(text);
						int formatLen = TextWidth.displayWidth(format);
						if (txtLen <= formatLen)
							return true;
						break;
		
					case UNICODE:
					case NUMERIC:
					case DATE:
					case TIME:
						if (text.length() <= format.length())
							return true;
						break;
					default:
						break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return(false);
	}
	
	/**
	 * checks if current char is a control char
	 * 
	 * @param dispChar
	 *            display character to be compared
	 * @return true if control, false otherwise
	 */
	public static boolean isControlChar(char dispChar){
		return (dispChar == '\u0001' || 
			dispChar == '\u0002' || 
			dispChar == '\u0003' || 
			dispChar == '\u0004' || 
			dispChar == '\u001c' || 
			dispChar == '\u001e' || 
			dispChar == '\u001f' || 
			dispChar == '\u001d');
	}
	
	private boolean isDirectiveChar(char editChar){
		return(editChar == '\u0005' || editChar == '\u0006' || editChar == '\u0007' ||
				 editChar == '\b' || editChar == '\t' || editChar == '\n' ||
				 editChar == '\u000b' || editChar == '\f' || editChar == '\r' ||
				 editChar == '\u0012' || editChar == '\u0013' || editChar == '\u0014' ||
				 editChar == '\u001a' || editChar == '\u0017' || editChar == '\u0018' ||
				 editChar == '\u0019' || editChar == '\u001b');
	}

	private boolean isPatternDirective(char editChar){
		return(editChar == '\u0005' || editChar == '\u0006' || editChar == '\u0007' ||
				 editChar == '\t' || editChar == '\n' || editChar == '\u000b' ||
				 editChar == '\f' || editChar == '\u0012' || editChar == '\u0013' ||
				 editChar == '\u0014' || editChar == '\u001a' || editChar == '\u0017' ||
				 editChar == '\u0018' || editChar == '\u0019' || editChar == '\u001b');
	}
	
	private boolean isFillChar(char deitChar){
		return(deitChar == '\u0001');
	}

	private boolean isAlphaDirective(char deitChar){
		return(deitChar == '\u0004');
	}
	
	private boolean isTimeDirective(char editChar){
		return(editChar == '\u000e' || editChar == '\u000f' || editChar == '\u0010' || editChar == '\u0011' || editChar == '\u0015');
	}

}
