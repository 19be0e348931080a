/*
 * Holds one set of candidate values for a field: raw strings, display strings, booleans and, for
 * numeric, date and time types, parsed DecimalNumber copies. matchIndexes looks a value up first
 * in a list the caller passes and then in this set. The positions it returns continue across both
 * lists. A reference count tracks users through the Referent methods. setValueType must run before
 * setValues, or the parsed copies are not built.
 */
package app.data.view;

import app.common.FieldType;
import app.common.TextUtils;


public class DcValues 
	implements Referent
{
	private int refCount ;

	private boolean typed;
	private int index = 0;
	private FieldType valueType;
	private String[] values,
					 displayValues;
	private Boolean[] booleanValues;
	/**
	 * Parallel to values; built only when typed is set, and null otherwise.
	 */
	private DecimalNumber[] valueObjects;
	
	
	
	public DcValues(boolean isBaseOrAltValue, boolean isAlt) {
		// base and alternative values share the index -2
		if (isBaseOrAltValue)
			index = -2;
		typed = false;
	}

	@Override
	public final void addReference() {
		++refCount;
	}
	
	private final void buildValueObjects() {
		if (!typed || values == null) {
			valueObjects = null;
			return;
		}
		
		valueObjects = new DecimalNumber[values.length];
        for (int i=0; i<values.length; ++i) {
            valueObjects[i] = new DecimalNumber(values[i]);
        }
	}

	@Override
	public String toString(){
		// The index prints in hex, so base and alt values show as fffffffe.
		return String.format("{{DCValues %s, %d refs}}", Integer.toHexString(index), refCount);
	}

	public final String[] getDisplayValues() {
		return displayValues;
	}

	public final int getIndex() {
		return index;
	}
	public final String getValue(int i) {
		return values != null ? values[i] : null;
	}
	public final boolean getBooleanValue(int i) {
		if (booleanValues == null)
			return false;
		return booleanValues[i];
	}
	public final void setValueType(FieldType type) {
		this.valueType = type;
		// MEMO is treated as ALPHA; typed is only ever switched on, never back off.
		if (valueType == FieldType.MEMO)
			this.valueType = FieldType.ALPHA;
		if (valueType == FieldType.NUMERIC || valueType == FieldType.DATE || valueType == FieldType.TIME)
			typed = true;		
	}

	public void setValues(String[] arr) {
		if (arr!=null)
			values = arr.clone();
		else
			values = null;
		
		// The parsed copies depend on typed at this moment, so a later setValueType does not
		// rebuild them.
		buildValueObjects();
	}
	public void setDisplayValues(String[] arr) {
		if (arr!=null)
			displayValues = arr.clone();
		else
			displayValues = null;
	}

	/**
	 * Returns the stored array itself, unlike the setters, which store copies of their input.
	 */
	public String[] getValues()			    { return values; }

	public final void setBooleanValues(Boolean[] arr) {
		if (arr!=null)
			booleanValues = arr.clone();
		else
			booleanValues = null;
	}	

	public void setIndex(int i) {
		index = i;
	}

	@Override
	public final boolean isReferenced() {
		return refCount > 0;
	}

	@Override
	public final void releaseReference() {
		// The count has already been decremented when the exception is thrown.
		if (--refCount < 0)
			throw DcValues.<RuntimeException>sneakyThrow(new Exception("in dcVals.decrease() references count is less than zero"));
	}

	/**
	 * With isBoolean, returns the position of the first true boolean. Otherwise each search value
	 * gets an exact match, or else the longest prefix match, or else -999999; the search values
	 * come from splitting on commas or from a BlobVector. A value that fails numeric parsing makes
	 * the whole result a single -999999.
	 */
	public final int[] matchIndexes(String val, boolean isRecordBuffer,
			boolean isBoolean, String[] otherValues, DecimalNumber[] otherValueObjects, boolean breakAtComma) {
		

		if (isBoolean) {
			int trueIndex = -999999;
			for (int i = 0; booleanValues != null && i < booleanValues.length; i++) {
				if (booleanValues[i] == true) {
					trueIndex = i;
					break;
				}
			}

			int[] boolRetIndex = {trueIndex};
			return boolRetIndex;
		}

		String[] searchValues;
		if (!isRecordBuffer) {
			if (breakAtComma)
				searchValues = val.split("[,]", -1);
			else
				searchValues = new String[] { val };
		} else {
			searchValues = new BlobVector(val).getValues();
		}

		int[] resultIdx = new int[searchValues.length];
		DecimalNumber[] currValueObjects = null;
		String[] currValues = null;
		for (int n = 0; n < searchValues.length; n++) {
			String searchValStr = searchValues[n];
			String trimmedSearchVal;
			DecimalNumber searchValueAsNumber;
			if (!typed && otherValueObjects == null) {
				trimmedSearchVal = TextUtils.trimTrailing(searchValStr);
				searchValueAsNumber = null;
			} else {
				try {
					searchValueAsNumber = new DecimalNumber(searchValStr);
					trimmedSearchVal = searchValStr;
				} catch (IndexOutOfBoundsException e) {
					return new int[] { -999999 };
				}
			}

			// -999999 means no match
			int matchedIndex = -999999;
			int prefixMatchIndex = -999999;
			// length of the longest prefix match of this value
			int maxLength = -1;
			// the given values are searched first, then this object's values
			for (int i = 0; i < 2 && matchedIndex == -999999; i++) {
				int indexOffset;
				// The second pass continues numbering after the first list: with two values passed
				// in, this object's first value is index 2.
				if (i != 0) {
					if (!typed && currValueObjects == null) {
						if (currValues != null)
							indexOffset = currValues.length;
						else
							indexOffset = 0;
					} else if (currValueObjects != null)
						indexOffset = currValueObjects.length;
					else
						indexOffset = 0;
					currValues = values;
					currValueObjects = valueObjects;
				} else {
					currValues = otherValues;
					currValueObjects = otherValueObjects;
					indexOffset = 0;
				}
				if (currValues == null)
					continue;

				for (int j = 0; j < currValues.length && matchedIndex == -999999; j++) {
					// Untyped lists without parsed copies compare as strings; otherwise a value
					// matches when its number compares equal or its string is equal.
					if (!typed && currValueObjects == null) {
						// Matches on plain equality, on equality after trimming trailing blanks,
						// or when both are blank; otherwise the candidate may still count as a
						// prefix match.
						if (!currValues[j].equals(searchValStr)
								&& (trimmedSearchVal.length() <= 0 || !TextUtils.trimTrailing(currValues[j]).equals(trimmedSearchVal))
								&& (trimmedSearchVal.length() != 0 || TextUtils.trimTrailing(currValues[j]).length() != 0)) {
							if (trimmedSearchVal.length() > 0) {
								// The candidate must start with the search value cut to the
								// shorter of the two lengths. For example, searching 'ab' in
								// ['a','abc'] records 0, then 1 as the longer match, so 1 is
								// returned if nothing matches exactly.
								int currentMatchLength = Math.min(trimmedSearchVal.length(), currValues[j].length());
								String prefix = trimmedSearchVal.substring(0, currentMatchLength);
								if (prefix.length() > 0 && currValues[j].startsWith(prefix) && currentMatchLength > maxLength) {
									prefixMatchIndex = j + indexOffset;
									maxLength = currentMatchLength;
								}
							}
							continue;
						}
					} else if (DecimalNumber.compare(searchValueAsNumber, currValueObjects[j]) != 0
							&& searchValStr != currValues[j] && !searchValStr.equals(currValues[j])) {
						continue;
					}
					matchedIndex = j + indexOffset;
				}
			}
			if (matchedIndex == -999999)
				matchedIndex = prefixMatchIndex;
			resultIdx[n] = matchedIndex;
		}
		return resultIdx;
	}

	// throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
