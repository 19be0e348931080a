/*
 * Holds one call argument in one of four forms, keyed by a type character: 'F' a field definition,
 * 'E' an expression, 'V' a captured text value with its type and null flag, or 'X' skipped. It can
 * be filled from an encoded string (fillData), a field, an evaluated expression value, a
 * type/text/null triple (setValue), a task container item (bindFrom) or a flag-prefixed spec
 * (parseSpec). The copy constructor freezes 'F' and 'E' sources into 'V' snapshots. Values leave
 * through applyTo (write into a destination field), resolveValue (text for a target type) or
 * appendSpec (flag-prefixed spec text), and convertValue maps text between field types on the way.
 */
package app.links;

import app.common.FieldTypeChecks;
import app.common.Logger;
import app.common.TextUtils;
import app.common.TextWidth;
import app.common.FieldType;
import app.data.view.BlobType;
import app.data.view.DecimalNumber;
import app.data.view.Field;
import app.expression.Expression;
import app.field.FieldDefinition;
import app.gui.subform.Task;
import app.bridge.ClientManager;
import app.task.schedule.BaseTask;
import app.ui.expression.ExpressionEvaluator.ExpressionValue;
import com.torrazo.unipaas.management.gui.Picture;
import com.torrazo.unipaas.management.gui.ValueFormatter;

/**
 * 
 * A single argument: a field reference, an expression, a value or a skipped argument. It can be constructed from a string and fills the data
 * informations accordingly.
 * 
 */

public class Argument {
	/**
	 * Form code: 'F', 'E', 'V' or 'X'. It stays '\0' until a fill method or typed constructor sets
	 * it, and applyTo and resolveValue do nothing or return null for that state.
	 */
	private char type; // = Null
	/**
	 * Field read for the 'F' form. bindFrom also stores its field here while marking the argument
	 * 'V', so getValue returns null in that case.
	 */
	private app.field.FieldDefinition value;
	/**
	 * Expression evaluated for the 'E' form.
	 */
	private Expression fieldRef;
	private boolean skip; // Skip this argument
	/**
	 * text, nullFlag and dataType are the captured value of the 'V' form; resolveValue also caches
	 * its latest result in text.
	 */
	private String text;
	private boolean nullFlag;
	private FieldType dataType;

	public Argument() {
		type = '\0';
		value = null;
		fieldRef = null;
		skip = false;
	}

	/**
	 * The first character is the form code and the payload starts at index 2, so the character at
	 * index 1 is skipped; strings shorter than two characters throw. For 'F' the payload is
	 * "taskId,fieldId", e.g. "3,7" reads field 7 of task 3 through taskEntry, and for 'E' it is an
	 * expression id. A non-numeric id throws NumberFormatException, and an unknown code is logged
	 * with type left set to it.
	 */
	public void fillData(String aString, Task taskEntry) {
		type = aString.charAt(0);
		String str = aString.substring(2);
		switch (type) {
		case 'F': // Field Reference
			String[] parms = str.split(",");
			int taskId = Integer.valueOf(parms[0]).intValue();
			int fldId = Integer.valueOf(parms[1]).intValue();

			value = (FieldDefinition) taskEntry.getField(taskId, fldId);
			break;

		case 'E':
			fieldRef = taskEntry.getExpression(Integer.parseInt(str));
			break;

		case 'X': // skip argument
			skip = true;
			break;

		default:
			Logger.getInstance().logErrorDetailed(("in Argument.FillData() illegal type: " + aString));
			break;
		}
	}

	public char getType() {
		return type;
	}

	public boolean isSkip() {
		return skip;
	}

	public Argument(app.field.FieldDefinition field) {
		value = field;
		type = 'F';
		fieldRef = null;
		skip = false;
	}

	/**
	 * A null expression value leaves text null and sets nullFlag.
	 */
	protected Argument(ExpressionValue ov) {
		type = 'V';
		value = null;
		fieldRef = null;
		skip = false;
		text = ov.getNullFlag() ? null : ov.asString();
		nullFlag = (text == null);
		dataType = ov.getType();
	}

	public app.field.FieldDefinition getValue() {
		if (type == 'F')
			return value;
		else
			return null;
	}

	/**
	 * Copies source as a frozen 'V' value: an 'F' source is read from its field now and an 'E'
	 * source is evaluated now, so later changes to that field or expression do not reach the copy.
	 * 'X' stays skipped, and any other source type throws.
	 */
	protected Argument(Argument source) {
		Expression.Result er;

		try {
			type = 'V';
			switch (source.type) {
			case 'F':
				text = source.value.getValue(true);
				nullFlag = source.value.isNull();
				dataType = source.value.getType();
				break;

			case 'E':
				er = source.fieldRef.getResult(255);

				text = er.value;
				dataType = er.type;
				// A null expression result is flagged null, but its text becomes the blob
				// terminator for blob types or an empty string otherwise.
				nullFlag = (text == null);
				if (nullFlag)
					text = terminator(er.type == FieldType.BLOB || er.type == FieldType.BLOB_VECTOR);
				break;

			case 'X':
				type = 'X';
				skip = true;
				break;

			default:
				throw new Exception("in Argument.Argument(): illegal source Argument type!");
			}
		} catch (Throwable t) {
			// Checked exceptions from evaluation are rethrown unchanged through sneakyThrow, so
			// the constructor needs no throws clause.
			throw sneakyThrow(t);
		}
	}

	// rethrows any exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Writes this argument's value into dest, converted to dest's type. Fields go through
	 * convertValue, expressions are evaluated directly at dest's type and size, and stored values
	 * are converted from dataType. Skipped or unset arguments return without touching dest.
	 */
	public void applyTo(app.field.FieldDefinition dest) {
		String result;
		FieldType type;
		boolean isNull;

		type = dest.getType();
		switch (this.type) {
		case 'F':
			result = value.getValue(true);
			result = Argument.convertValue(result, value.getType(), type);
			// The result counts as null if the source field is null or the conversion gave null.
			isNull = (value.isNull()) || (result == null);
			break;

		case 'E':
			result = fieldRef.getValue(type, dest.getSize());
			isNull = result == null;
			if (isNull)
				result = terminator(type == FieldType.BLOB || type == FieldType.BLOB_VECTOR);
			break;

		case 'V':
			result = Argument.convertValue(text, dataType, type);

			isNull = (nullFlag) || (result == null);
			break;

		default:
			return;
		}
		// dest is loaded from its record before setValueSimple writes the new value. The hidden
		// flag comes from dest's task, which must be a BaseTask or the cast throws.
		dest.loadValueFromRecord();
		dest.setValueSimple(result, isNull, ((app.task.schedule.BaseTask) dest.getTask()).isHidden(), false, true);
	}

	/**
	 * Returns value unchanged unless target needs a mapping. Text targets take the text out of a
	 * valid blob, pass an invalid blob through as is, and otherwise accept only text sources.
	 * Numeric, date and time targets accept temporal or numeric sources. Blob targets wrap text as
	 * a blob marked UTF-8 for ALPHA and UTF-16 otherwise, or accept blobs. Any other source yields
	 * the target's default value, e.g. a NUMERIC source for an ALPHA target.
	 */
	public static String convertValue(String value, FieldType source, FieldType target) {
		boolean bTypeMismatch = false;
		String result = value;

		// Maps the result of an expression to the declared type of the parameter
		switch (target) {
		case ALPHA:
		case UNICODE:
			if (source == FieldType.BLOB) {
				if (app.data.view.BlobType.isValidBlob(result))
					result = app.data.view.BlobType.getText(result);
			} else
				bTypeMismatch = !app.common.FieldTypeChecks.isText(source);
			break;

		case NUMERIC:
		case DATE:
		case TIME:
			bTypeMismatch = !FieldTypeChecks.isTemporalOrNumeric(source);
			break;

		case BLOB:
			if (app.common.FieldTypeChecks.isText(source)) {
				char contentType = source == FieldType.ALPHA ? app.data.view.BlobType.utf8Code : app.data.view.BlobType.utf16Code;
				result = app.data.view.BlobType.encodeBlob(result, contentType);
			} else
				bTypeMismatch = !FieldTypeChecks.isBlob(source);
			break;

		default:
			break;
		}
		if (bTypeMismatch)
			result = Field.getDefaultValueForType(target);

		return result;
	}

	/**
	 * Returns text for the target and keeps it in text. Expressions are evaluated at targetType
	 * and targetLength, with a null result replaced by the terminator. Fields are read while both
	 * parameters are ignored, and stored values return text as is. Unset or skipped forms return
	 * null and leave text unchanged.
	 */
	protected String resolveValue(FieldType targetType, int targetLength) {
		switch (type) {
		case 'E': // Expression
			text = fieldRef.getValue(targetType, targetLength);
			if (text == null)
				text = terminator(targetType == FieldType.BLOB || targetType == FieldType.BLOB_VECTOR);
			break;

		case 'F':
			text = value.getValue(true);
			break;

		case 'V':
			break;

		default:
			return null;
		}
		return text;
	}

	/**
	 * Appends "-U" for null values, a type flag for other values ("-L" boolean, "-C" text or UTF
	 * blobs, "-A" date, time and other blobs), and "-N" or "-D" for numbers. When structure is
	 * true, non-numeric types get only the flag, while numbers always carry their value. An
	 * argument whose skip flag is set appends nothing, leaving an empty slot between
	 * ArgumentList's commas.
	 */
	protected void appendSpec(StringBuilder spec, boolean structure) {
		FieldType type;
		boolean isU;
		String list, result;
		Picture pic = null;
		int decimals;
		Expression.Result er;

		if (isSkip())
			return;
		type = FieldType.NONE;
		result = null;
		list = null;
		isU = false;
		decimals = 0;
		switch (this.type) {
		case 'E':
			er = fieldRef.getResult(2000);
			result = er.value;
			if (result == null)
				isU = true;
			else
				type = er.type;
			// decimals is the component index of the expression's row, or of the field's task
			// below; it goes to each Picture and to formatText.
			decimals = fieldRef.getRow().getComponentIndex();
			break;

		case 'F':
			if (value.isNull()) {
				isU = true;
				result = null;
			} else {
				result = value.getValue(false);
				type = value.getType();
			}
			decimals = value.getTask().getComponentIndex();
			break;

		case 'V':
			isU = nullFlag;
			result = text;
			type = dataType;
			break;

		case 'X':
			isU = true;
			break;

		default:
			isU = false;
			break;
		}

		// null values are written as -U
		if (isU)
			spec.append("-U");
		else {
			switch (type) {
			case BLOB:
				pic = new Picture("", type, decimals);
				char blobType = ' ';

				// extract the content type of the blob
				try {
					// If the content type cannot be read, blobType stays a space and the blob is
					// flagged "-A".
					blobType = BlobType.getContentType(result);
				} catch (Exception e) {
				}
				if (blobType == BlobType.utf16Code || blobType == BlobType.utf8Code) {
					spec.append("-C");
					list = "";
				} else {
					spec.append("-A");
					list = "";
				}
				break;

			case BLOB_VECTOR:
				pic = new Picture("", type, decimals);
				spec.append("-A");
				list = "";
				// Vector blobs lose their prefix and are wrapped in MG_HYPER_ARGS markers on both
				// sides.
				result = "MG_HYPER_ARGS" + BlobType.stripPrefix(result) + "MG_HYPER_ARGS";
				break;

			case BOOLEAN:
				pic = new Picture("5", type, decimals);
				spec.append("-L");
				list = "TRUE,FALSE";
				break;

			case ALPHA:
			case UNICODE:
				pic = new Picture(String.valueOf(TextWidth.displayWidth(result)), type, decimals);
				spec.append("-C");
				list = "";
				break;

			case TIME:
				pic = new Picture(ClientManager.getDefaultText(), type, decimals);
				spec.append("-A");
				list = "";
				break;

			case DATE:
				pic = new Picture(ClientManager.getEmptyValue(), type, decimals);
				spec.append("-A");
				list = "";
				break;

			case NUMERIC:
				// determine if value is a whole number
				DecimalNumber decNumber = new DecimalNumber(result);
				DecimalNumber roundedNumber = new DecimalNumber(result);
				roundedNumber.roundToDecimals(0);
				// A value that changes when rounded to 0 decimals is written as a double, e.g. 2.5
				// gives "-D2.5". Whole values are formatted with an alpha picture as wide as their
				// text. If that text exceeds nine characters they are also written as a double,
				// otherwise as "-N" plus the trimmed text, e.g. "-N42".
				if (DecimalNumber.compare(roundedNumber, decNumber) != 0)
					spec.append("-D" + decNumber.toDouble());
				else {
					pic = new Picture(String.valueOf(TextWidth.displayWidth(result)), FieldType.ALPHA, decimals);
					if (decNumber.format(pic).trim().length() > 9)
						spec.append("-D" + decNumber.toDouble());
					else
						spec.append("-N" + decNumber.format(pic).trim());
					list = null;
				}
				break;

			default:
				pic = null;
				list = null;
				break;
			}
			// Numbers were written with their value above. Other types are formatted with their
			// picture and list, trailing blanks are trimmed, and the text is appended only when
			// structure is false.
			if (type != FieldType.NUMERIC) {
				result = ValueFormatter.getInstance().formatText(result, list, pic, decimals, false);
				result = TextUtils.trimTrailing(result);

				if (!structure) {
					spec.append(result);
				}
			}
		}
	}

	/**
	 * Binds to the task container item at the 1-based position id, e.g. "3" reads item 2, and
	 * captures its current text, null flag and type as a 'V' value. "Skip" only sets the skip flag
	 * and leaves type unchanged.
	 */
	public void bindFrom(String id, BaseTask task) {
		if (id.equals("Skip")) {
			skip = true;
		} else {
			int v = Integer.parseInt(id) - 1;
			type = 'V';
			value = (FieldDefinition) task.getContainerItem(v);
			text = value.getValue(true);
			nullFlag = value.isNull();
			dataType = value.getType();
		}
	}

	protected void setValue(FieldType dataType, String str, boolean isNull) {
		this.dataType = dataType;
		text = str;
		nullFlag = isNull;
		// A SKIP dataType turns the argument into the 'X' form; any other type makes it a 'V'
		// value holding str and isNull.
		if (dataType == FieldType.SKIP) {
			skip = true;
			type = 'X';
		} else
			type = 'V';
	}

	/**
	 * 
	 * @param is1byte
	 *            - true if the target type is a blob
	 * @return the blob type suffix followed by ";" for blobs, otherwise an empty string
	 */
	private static String terminator(boolean is1byte) {
		return is1byte ? BlobType.typeSuffix('\0') + ";" : "";
	}

	/**
	 * parse the argument specification
	 * 
	 * @param spec
	 *            - string representing a specification for the argument
	 */
	public void parseSpec(String spec) {
		// The two-character flag written by appendSpec picks the type (-A alpha, -C unicode, -N
		// and -D numeric, -L boolean, -U none) and the rest becomes the text, e.g. "-N42" gives
		// NUMERIC "42".
		type = 'V';
		String flag = null;
		// Specs shorter than two characters have no flag and are kept whole as alpha text.
		if (spec.length() >= 2)
			flag = spec.substring(0, 2);
		if (!com.prirara.java.elemnts.TextUtils.isNullOrEmpty(flag)) {
			if (flag.equals("-A"))
				dataType = FieldType.ALPHA;
			else if (flag.equals("-C"))
				dataType = FieldType.UNICODE;
			else if (flag.equals("-N"))
				dataType = FieldType.NUMERIC;
			else if (flag.equals("-D"))
				dataType = FieldType.NUMERIC;
			else if (flag.equals("-L"))
				dataType = FieldType.BOOLEAN;
			else if (flag.equals("-U"))
				dataType = FieldType.NONE;
			this.text = spec.substring(2);
		} else {
			dataType = FieldType.ALPHA;
			this.text = spec;
		}
	}
}
