/*
 * Copies blob values unchanged from source to target.
 */
package repository.convert.fields;

import app.db.cursor.model.FieldValue;
import app.db.schema.DbField;

/**
 * Source field of kind blob (a blob target only): the value is copied as it is.
 */
public class BlobFieldConverter extends FieldConverter
{
	/**
	 * Overriding convert makes the raw value skip both storage conversions, so convertStored is
	 * never reached through convert.
	 */
	@Override
	public void convert(DbField from, DbField to, FieldValue fromValue, FieldValue toValue)
	{
		toValue.setValue(fromValue.getValue());
	}

	@Override
	protected String convertStored(DbField from, DbField to, String stored)
	{
		return stored;
	}
}
