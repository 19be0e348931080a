/*
 * Converts numeric values, keeping the stored number for non-text targets other than logical.
 */
package repository.convert.fields;

import app.common.FieldType;
import app.data.view.DecimalNumber;
import app.db.schema.DbField;

/**
 * Source field of kind numeric: the number stays as it is for a numeric, date or time target, is
 * shown under the source's picture for a text target, and is true when not zero for a logical
 * target.
 */
public class NumericFieldConverter extends FieldConverter
{
	@Override
	protected String convertStored(DbField from, DbField to, String stored)
	{
		if (isText(to))
			return toText(from, to, stored);
		// Any non-zero number maps to '1' and zero maps to '0'.
		if (kindOf(to) == FieldType.BOOLEAN)
			return new DecimalNumber(stored).isZero() ? "0" : "1";
		return stored;
	}
}
