/*
 * Converts date values, whose stored form is a day number.
 */
package repository.convert.fields;

import app.db.schema.DbField;

/**
 * Source field of kind date: the day number stays as it is for a numeric, date or time target,
 * and is shown under the source's picture for a text target.
 */
public class DateFieldConverter extends FieldConverter
{
	@Override
	protected String convertStored(DbField from, DbField to, String stored)
	{
		if (isText(to))
			return toText(from, to, stored);
		// Every non-text target gets the stored form as it is.
		return stored;
	}
}
