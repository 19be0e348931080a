/*
 * Builds DcValues from a serialized string. splitValues cuts the string into one entry per value,
 * parseBooleans reads one flag per character, and the protected setters pass the results into a
 * DcValues.
 */
package app.data.view;

import app.bridge.ClientManager;
import app.command3.Base642;
import app.common.FieldType;

import java.util.ArrayList;
import java.util.List;

public abstract class ValueParser
{
	public abstract DcValues newDcValues();
	
	protected DcValues createDcValues(boolean isAltValues)
	{
		return new DcValues(false, isAltValues);
	}
	
	protected void setValues(DcValues dcValues, String[] vals) {
		dcValues.setValues( vals);
	}
	protected void setIndex(DcValues dcValues, int index) {
		dcValues.setIndex(index);
	}

	protected void setValueType(DcValues dcValues, FieldType type) {
		dcValues.setValueType(type);
	}

	protected void setDisplayValues(DcValues dcValues, String[] vals) {
		dcValues.setDisplayValues(vals);
	}
	protected void setBooleanValuesFrom(DcValues dcValues, String booleanValuesStr) {
		dcValues.setBooleanValues(parseBooleans(booleanValuesStr));
	}
	protected void setBooleanValues(DcValues dcValues, Boolean[] bVals) {
		dcValues.setBooleanValues(bVals);
	}
	protected String[] splitValues(String dataStr, FieldType fldType, boolean isRecordBuffer)
	{
		int i = 0;
		// Fixed width per type: twice the significant size for record buffers, otherwise the
		// Base64 length of that many bytes. With size 10 that is 20, or 4*((10+2)/3) = 16.
		// Booleans take 1.
		int nextLen = 1; 
		List<String> split = new ArrayList<String>();
		switch (fldType)
		{
			case NUMERIC:
			case DATE:
			case TIME:
				if (isRecordBuffer)
					nextLen = 2*ClientManager.getFormEventHandler().getSignificantNumSize();
				else
					nextLen = 4 * ((ClientManager.getFormEventHandler().getSignificantNumSize() + 2) / 3);
				break;
			case BOOLEAN:
				break;
			default:
				nextLen = 0;
		}
		while (i < dataStr.length())
		{
			// Variable-length types carry a 4-digit hex length before each value.
			if (fldType == FieldType.ALPHA || fldType == FieldType.UNICODE || fldType == FieldType.BLOB || fldType == FieldType.BLOB_VECTOR)
			{
				nextLen = com.prirara.java.elemnts.TextUtils.parseInt(dataStr.substring(i, i + 4), 16);
				i += 4;
			}
			// A length of 32768 or more marks a value spread over several pieces;
			// Record.readSpannedField reads it and reports how many characters it used.
			if (nextLen >= 32768)
			{
				StringBuilder sb = new StringBuilder();
				nextLen -= 32768;
				int consumedInput = Record.readSpannedField(dataStr, nextLen, i, fldType, sb, isRecordBuffer);
				split.add(sb.toString());
				i += consumedInput;
				continue;
			}
			int len = i + nextLen;
			String val = isRecordBuffer ? dataStr.substring(i, len) : Base642.decodeText(dataStr.substring(i, len));
			split.add(val);
			i = len;
		}
	
		String[] al = new String[split.size()];
		split.toArray(al);
	
		return al;
	}
	
	protected Boolean[] parseBooleans(String boolStr) {
		Boolean[] booleans = new Boolean[boolStr.length()];
		for (int i = 0; i < boolStr.length(); ++i)
			booleans[i] = boolStr.charAt(i) == '0' ? false : true;
		return booleans;
	}
}
