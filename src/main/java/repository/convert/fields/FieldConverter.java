/*
 * Subclasses each handle one source kind and implement only convertStored. The static helpers here
 * cover kind lookup, pictures and fitting text to a target length. Text leaving a field is
 * formatted under the source picture, and text entering a field is parsed under the target
 * picture, so each value is read in the form it was written in. One storage registry, built when
 * the class loads, serves every converter.
 */
package repository.convert.fields;

import app.common.FieldType;
import app.db.cursor.model.FieldValue;
import app.db.schema.DbField;
import b.a.e.s.i.l.converter.ConverterFactory;
import b.a.e.s.i.l.converter.ConverterRegistry;

import com.prirara.java.elemnts.TextUtils;
import com.torrazo.unipaas.management.gui.Picture;
import com.torrazo.unipaas.management.gui.ValueFormatter;

/**
 * Converts a record value of a field of the current table definition into the value of the
 * matching field of the new definition. The value goes through its stored (internal) form: the
 * storage converters give it, the subclass adapts it to the target's kind, and the target's
 * storage converter reads it back.
 */
public abstract class FieldConverter
{
	/**
	 * Built once, when the class loads, and used for both directions: field value to stored text
	 * and back.
	 */
	private static final ConverterRegistry storage = new ConverterFactory().buildRegistry();

	public void convert(DbField from, DbField to, FieldValue fromValue, FieldValue toValue)
	{
		// The cast assumes the registry gives a String for a field's value.
		String stored = (String) storage.convertValue(from, fromValue.getValue());
		String converted = convertStored(from, to, stored);
		// A value the target picture rejects gets the target default.
		if (converted == null)
			toValue.setValue(to.getExpression());
		else
			toValue.setValue(storage.convertValue(to, converted));
	}

	/**
	 * The stored form of the value for the target field, or null when it has none.
	 */
	protected abstract String convertStored(DbField from, DbField to, String stored);

	protected static FieldType kindOf(DbField field)
	{
		// Maps the field's kind code to the FieldType constant the subclasses compare against.
		return FieldType.fromCode(field.getKind());
	}

	protected static boolean isText(DbField field)
	{
		return kindOf(field) == FieldType.ALPHA || kindOf(field) == FieldType.UNICODE;
	}

	protected static Picture pictureOf(DbField field)
	{
		// A new Picture is built on each call, and nothing is cached.
		return new Picture(field.getCaption(), kindOf(field), 0);
	}

	/**
	 * Text cut to the target's length, without trailing blanks.
	 */
	protected static String fitText(String text, DbField to)
	{
		text = TextUtils.trimTrailing(text);
		// A length of zero or less means no cut. For example, 'Paris  ' into a field of length 3
		// is first trimmed to 'Paris', then cut to 'Par'.
		if (to.getLength() > 0 && text.length() > to.getLength())
			text = text.substring(0, to.getLength());
		return text;
	}

	/**
	 * Text shown for a stored value under the source's picture, cut to the target's length.
	 */
	protected static String toText(DbField from, DbField to, String stored)
	{
		// The stored value is in the source's form, so it is formatted under the source picture
		// before being fitted to the target.
		return fitText(ValueFormatter.getInstance().toDisplay(stored, pictureOf(from)), to);
	}

	/**
	 * Stored value of a text read under the target's picture.
	 */
	protected static String fromText(DbField to, String text)
	{
		// Trailing blanks are removed before parsing, so padded alpha values read like their
		// trimmed text.
		return ValueFormatter.getInstance().toInternal(TextUtils.trimTrailing(text), pictureOf(to));
	}
}
