package com.torrazo.unipaas.management.gui;


import app.bridge.CallbackHub;
import app.common.FieldType;
import app.common.TextUtils;

import java.util.ArrayList;

public class ValidationDetails
{
	private StringBuilder	maskBuffer;
	private StringBuilder	displayBuffer;
	private boolean			rejected;
	private ArrayList<String>		singleValues;
	private ArrayList<String>		rangeValues;
	private String			valueList;
	private String			name;
	private String			value;
	private ControlBase		owner;
	private Picture			field;
	private boolean			changed;
	private FieldValidator	factory = new FieldValidator();

	/** 
	 * Constructor 	
	 */ 	
	public ValidationDetails(String name, String value, String valueList, Picture fieldDesc, ControlBase control)
	{
		this();
		this.field = fieldDesc;
		this.name = name;
		this.value = value;
		this.valueList = valueList;
		owner = control;

		// initial setup according to field type
		switch (fieldDesc.getType())
		{
			case NUMERIC:
				displayBuffer = new StringBuilder(field.getFilledLength());
				maskBuffer = new StringBuilder(field.getFilledLength());
				buildMask(); // build mask chars for later use
				break;

			case BOOLEAN:
				if (this.valueList == null)
					this.valueList = "True,False";
				break;

			case DATE:
			case TIME:
			case ALPHA:
			case UNICODE:
			case BLOB:
			case BLOB_VECTOR:
				break;

			default:
				CallbackHub.logInfo("ValidationDetails.ValidationDetails: There is no type " + field.getType());
				break;
		}

		if (this.valueList != null)
			parseValues();
	}

	/**
	 * Add a single value or range specification to the list.
	 */
	private void addValue(String value)
	{
		int separatorIndex, whiteSpaceIndex;

		// remove leading white space
		value = TextUtils.trimLeading(value);
		separatorIndex = indexOfUnescaped(0, "-", value);
		if (separatorIndex == -1)
		{
			// no separator: remove the escape characters
			int escapeIndex;
			int currentIndex = 0;

			while (currentIndex < value.length())
			{
				escapeIndex = indexOfUnescaped(currentIndex, "\\", value);
				if (escapeIndex == -1)
					break;
				value = value.substring(0, escapeIndex) + value.substring(escapeIndex + 1);
				// continue after the escaped character
				currentIndex = escapeIndex + 2;
			}

			if (singleValues == null)
				singleValues = new ArrayList<String>();

			// add to the single values
			singleValues.add(value);
			return;
		}
		// now we have a range value

		// obtain each part of the range and remove escape characters
		String part;
		for (int i = 0; i < 2; i++)
		{
			if (i != 0)
			{
				// skip the white space after the separator
				whiteSpaceIndex = separatorIndex;
				while (true)
				{
					whiteSpaceIndex++;
					if (whiteSpaceIndex >= value.length() || value.charAt(whiteSpaceIndex) != ' ')
						break;
				}
				part = value.substring(whiteSpaceIndex);
			}
			else
				part = value.substring(0, separatorIndex);
			
			part = removeOccurrences("\\", part);

			if (rangeValues == null)
				rangeValues = new ArrayList<String>();

			// add the range value
			rangeValues.add(part);
		}
	}
	
	/**
	 * Checks if a substring is contained in the text and removes all
	 * occurrences
	 */
	private String removeOccurrences(String chars, String text)
	{
		int currentIndex = 0;
		while (true)
		{
			// get next character index
			currentIndex = text.indexOf(chars, currentIndex);
			if (currentIndex == -1)
				break;

			// remove character
			text = text.substring(0, currentIndex) + text.substring(currentIndex + chars.length());
		}	
		return text;
	}

	/**
	 * Parse values and ranges string. Ranges in the list should be represented
	 * with "x-y" and separated with commas. A '\' before a character
	 * escapes it.
	 */
	private void parseValues()
	{
		int currentSeparatorIndex = 0;
		int currentIndex = 0;
		int tmpSeparatorIndex;

		valueList = TextUtils.escapeSpecial(valueList, '\u0002');
		
		// search for values and ranges string
		// separator is the comma (',')
		while (true)
		{
			// get separator index
			tmpSeparatorIndex = indexOfUnescaped(currentIndex, ",", valueList);
			if (tmpSeparatorIndex == -1)
				break; // no separator, end of data

			currentSeparatorIndex = tmpSeparatorIndex;

			// check if we are at the end of the string value
			if (currentIndex >= valueList.length())
				break;

			// add this value
			addValue(valueList.substring(currentIndex, currentSeparatorIndex++));
			currentIndex = currentSeparatorIndex;
		}
		// if there are more characters
		if (currentIndex < valueList.length())
			addValue(valueList.substring(currentIndex));
		
		// replace the escape marks in the collected values
		if (singleValues != null)
			TextUtils.escapeAll(singleValues, '\u0003');
		if (rangeValues != null)
			TextUtils.escapeAll(rangeValues, '\u0003');
	}

	/**
	 * Build the mask chars for numeric fields.
	 */
	private void buildMask()
	{
		int fractionDigits = 0;
		int i = 0;
		int iterations = 0;
		int integerDigits = 0;
		boolean first = true;
		boolean p = false;
		boolean decimalWritten = false;
		String val;

		val = field.getBufferString(); // only for numeric fields
		fractionDigits = field.getFractionDigits();
		integerDigits = field.getIntegerDigits();
		p = field.isDecimalSeen();
		boolean leadingPad = field.hasLeadingPadFlag();
		boolean neg = field.isNegativeSign();

		while (iterations < field.getFilledLength())
		{
			char ch = val.charAt(i);
			if (ch != '\u0004')
			{
				// add literal
				appendMask(ch, '1');
			}
			else if (first)
			{
				// the leading digit place
				if (neg)
					appendMask('-', '0');

				if (leadingPad)
				{
					// no integer places
					appendMask('.', '1');
					decimalWritten = true;
				}
				else if (integerDigits > 0)
				{
					// show mandatory
					integerDigits--;
					appendMask('#', '0');
				}
				first = false;
			}
			else if (p)
			{
				if (integerDigits > 0)
				{
					// if there are integer places left
					// show the leading pads
					integerDigits--;
					appendMask('#', '0');
				}
				else if (integerDigits == 0 && !decimalWritten)
				{
					// add decimal point if this is the first
					appendMask('.', '1');
					decimalWritten = true;
				}
				else if (fractionDigits > 0)
				{
					// add a digit place
					fractionDigits--;
					appendMask('#', '0');
				}
			}
			else if (integerDigits > 0)
			{
				// add a digit to the mask
				integerDigits--;
				appendMask('#', '0');
			}
			i++;
			iterations++;
		}
	}

	/**
	 *  Appends the character to the both tail of the buffers.
	 */
	private void appendMask(char ch, char mask)
	{
		maskBuffer.append(mask);
		displayBuffer.append(ch);
	}

	/**
	 *  Returns the index of the first occurrence of a substring from a given index
	 *  that is not preceded by a "\" character, or -1.
	 */
	private int indexOfUnescaped(int start, String chars, String value)
	{
		int currentIndex;
		int tmpIndex = 0;

		currentIndex = value.indexOf(chars, start);
		// check if escaped

		while (true)
		{
			// if the separator is not escaped
			// save the index and break
			if (currentIndex >= value.length() ||
				currentIndex <= 0 ||
				value.charAt(currentIndex - 1) != '\\')
				return currentIndex;

			// if the separator is escaped, search for the next
			tmpIndex = ++currentIndex; // increment escaped index

			// now search for the next character from the escaped index
			currentIndex = value.indexOf(chars, tmpIndex);
		}
	}

	/**
	 * Getters and Setters
	 */
	public boolean isRejected()
	{
		return rejected;
	}

	public ArrayList<String> getRangeValues()
	{
		return rangeValues;
	}

	public ArrayList<String> getSingleValues()
	{
		return singleValues;
	}

	protected String getValueList()
	{
		return valueList;
	}

	public String getValue()
	{	
		int validLen = field.getSignificantLength();
		if (value.length() > validLen)
		{	//check if the value has more than trailing spaces
			if (validLen > 0 || (validLen <= 0 && TextUtils.trimTrailing(value).length() > 0))
			{
				String trailingSpaces = value.substring(validLen);
				//strip the value up to the significant part
				value = value.substring(0, validLen);
				//append the rest without its trailing spaces
				value += TextUtils.trimTrailing(trailingSpaces);
			}
		}
		return value;
	}

	protected String getName()
	{
		return name;
	}

	protected Picture getType()
	{
		return field;
	}

	protected FieldType getDataType()
	{
		return field.getType();
	}

	protected String getMaskChars()
	{
		String str = maskBuffer.toString();
		return str;
	}

	protected String getDisplayChars()
	{
		String str = displayBuffer.toString();
		return str;
	}
	
	protected ControlBase getOwner()
	{
		return owner;
	}	
	
	public boolean isChanged()
	{
		return changed;
	}
	
	protected boolean isFormatted()
	{	
		return field.isScaled();
	}
	
	protected boolean isAutoFill()
	{
		return field.isZeroSuppressed();
	}

	protected char getPadChar()
	{
		return field.getPadChar();
	}

	protected char getSeparator()
	{
		return field.getFillChar();
	}
	
	protected String getPattern()
	{
		return field.getNegativeIntegerText();
	}
	
	protected boolean isOptional()
	{
		return field.isNegativeSign();
	}
	
	protected void setChanged(boolean changed)
	{
		this.changed = changed;
	}

	protected void setRejected(boolean rejected)
	{
		this.rejected = rejected;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setValue(String value)
	{
		this.value = value;
	}	

	private ArrayList<String> copyRangeValues()
	{
		ArrayList<String> rangeValuesCopy = new ArrayList<String>();
		
		rangeValuesCopy.addAll(rangeValues);
		
		return rangeValuesCopy;		
	}
	
	private ArrayList<String> copySingleValues()
	{
		ArrayList<String> singleValuesCopy = new ArrayList<String>();
		
		singleValuesCopy.addAll(singleValues);
		
		return singleValuesCopy;		
	}
	
	public ValidationDetails copy()
	{
		return factory.validate(this);
	}
	
	public ValidationDetails(ValidationDetails detail)
	{
		this();
		
		name = detail.getName();		
		value = detail.value;
		valueList = detail.getValueList();
		owner = detail.getOwner();
		rejected = false;

		if (detail.displayBuffer != null)
			displayBuffer = new StringBuilder(detail.displayBuffer.toString());

		if (detail.maskBuffer != null)
			maskBuffer = new StringBuilder(detail.maskBuffer.toString());

		if (detail.getSingleValues() != null)
			singleValues = detail.copySingleValues();
		
		if (detail.getRangeValues() != null)
			rangeValues = detail.copyRangeValues();

		field = detail.getType();
		changed = detail.isChanged();
	}
	
	public ValidationDetails(String valueList)
	{
		this();
		
		this.valueList = valueList;
		if (valueList != null)
			parseValues();
	}
	
	private ValidationDetails()
	{
		
	}	
}
