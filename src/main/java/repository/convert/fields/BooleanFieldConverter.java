/*
 * Converts logical values into the target's kind.
 */
package repository.convert.fields;

import app.common.FieldType;
import app.data.view.DecimalNumber;
import app.db.schema.DbField;
import com.torrazo.unipaas.management.gui.ValueFormatter;

/**
 * Source field of kind logical: stays logical, and becomes 1 or 0 for a numeric, date or time
 * target.
 */
public class BooleanFieldConverter extends FieldConverter
{
	@Override
	protected String convertStored(DbField from, DbField to, String stored)
	{
		// Any stored text that ValueFormatter does not take as true counts as false.
		boolean value = ValueFormatter.isTrueFlag(stored);
		if (kindOf(to) == FieldType.BOOLEAN)
			return value ? "1" : "0";
		// For a non-logical target the flag becomes a DecimalNumber holding 1 or 0, returned in
		// its hex stored form.
		DecimalNumber number = new DecimalNumber();
		number.setInt(value ? 1 : 0);
		return number.toHex();
	}
}
