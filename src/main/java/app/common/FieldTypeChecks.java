/*
 * Sorts field types into families and answers whether two types match or whether one converts to
 * another; each check compares enum constants directly.
 */
package app.common;

public final class FieldTypeChecks {
	
	public static boolean isText(FieldType type) {
		return type == FieldType.ALPHA || type == FieldType.UNICODE;
	}

	/**
	 * True for equal types or two types of one family: DATE, TIME and NUMERIC; ALPHA and UNICODE;
	 * BLOB and BLOB_VECTOR; BOOLEAN or DOTNET alone. E.g. DATE with NUMERIC is true, MEMO with
	 * ALPHA false.
	 */
	public static boolean areCompatible(FieldType type, FieldType type2) {
		return (type == type2) || (isTemporalOrNumeric(type) && isTemporalOrNumeric(type2)) || (isBoolean(type) && isBoolean(type2)) || (isText(type) && isText(type2)) || (isBlob(type) && isBlob(type2)) || (isDotNet(type) && isDotNet(type2));
	}

	public static boolean isBlob(FieldType type) {
			return type == FieldType.BLOB || type == FieldType.BLOB_VECTOR;
	}

	public static boolean isDotNet(FieldType type) {
		return type == FieldType.DOTNET;
	}
	
	public static boolean isBoolean(FieldType type) {
		return type == FieldType.BOOLEAN;
	}

	public static boolean isTemporalOrNumeric(FieldType type) {
		return type == FieldType.DATE || type == FieldType.TIME || type == FieldType.NUMERIC;
	}
	
	/**
	 * True for two text types or one text type plus BLOB in either order; BLOB_VECTOR does not
	 * count and BLOB with BLOB is false.
	 */
	public static boolean isTextOrBlobPair(FieldType type1, FieldType type2) {
		boolean t1 = FieldTypeChecks.isText(type1);
		boolean t2 = FieldTypeChecks.isText(type2);
		if (t1 && t2)
			return true;
		boolean b1 = type1 == FieldType.BLOB;
		boolean b2 = type2 == FieldType.BLOB;
		return t1 && b2 || t2 && b1;
	}
	
	public static boolean isAlphaOrMemo(FieldType type) {
		return type == FieldType.ALPHA || type == FieldType.MEMO;
	}
	
	/**
	 * The first argument is the target; targets outside the switch, such as MEMO, always yield
	 * false, and the relation is not symmetric: BOOLEAN to ALPHA is false while ALPHA to BOOLEAN
	 * is true.
	 */
	public static boolean isConvertible(FieldType pToType, FieldType pFromType) {
		boolean canConvert = false;
		switch (pToType) {
		case ALPHA:
		case UNICODE:
			if (pFromType == FieldType.ALPHA || pFromType == FieldType.UNICODE || pFromType == FieldType.DATE || pFromType == FieldType.TIME || pFromType == FieldType.NUMERIC)
				canConvert = true;
			break;
		case DATE:
		case TIME:
			if (pFromType == FieldType.ALPHA || pFromType == FieldType.UNICODE || pFromType == FieldType.NUMERIC || pFromType == FieldType.BOOLEAN || pFromType == FieldType.DATE
					|| pFromType == FieldType.TIME)
				canConvert = true;
			break;
		case NUMERIC:
			if (pFromType == FieldType.NUMERIC || pFromType == FieldType.ALPHA || pFromType == FieldType.UNICODE || pFromType == FieldType.BOOLEAN || pFromType == FieldType.DATE
					|| pFromType == FieldType.TIME)
				canConvert = true;
			break;
		case BOOLEAN:
			if (pFromType == FieldType.BOOLEAN || pFromType == FieldType.ALPHA || pFromType == FieldType.UNICODE || pFromType == FieldType.NUMERIC)
				canConvert = true;
			break;
		case BLOB:
			if (pFromType == FieldType.BLOB)
				canConvert = true;
		}
		return canConvert;
	}
	}
