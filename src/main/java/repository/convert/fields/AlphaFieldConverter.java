/*
 * Converts alpha source values: text targets get trimmed text cut to length, and other kinds parse
 * the text into a stored value.
 */
package repository.convert.fields;

import app.db.schema.DbField;

/**
 * Source field of kind alpha: text stays text (cut to the target's length), and is read under the
 * target's picture for a numeric, date, time or logical target.
 */
public class AlphaFieldConverter extends FieldConverter
{
	@Override
	protected String convertStored(DbField from, DbField to, String stored)
	{
		// Both alpha and unicode targets take this path, since isText covers both kinds.
		if (isText(to))
			return fitText(stored, to);
		return fromText(to, stored);
	}
}
