/*
 * Ensures a table exists in the local database. It opens a flagged copy for writing, runs a second
 * operation when that succeeds, and raises a ConversionException with the resolved error when
 * either step fails.
 */
package repository.convert.changes;

import app.client.ClientManager;
import app.common.AccessMode;
import app.db.session.DatabaseError;
import app.db.schema.Table;
import b.a.e.s.i.l.factory.ViewBinder;
import repository.convert.ConversionException;

/**
 * Makes sure the table stands in the local database: it is opened for writing with the
 * check-exist flag, which creates it when missing, and closed again.
 */
public class TableAddition implements ChangeOperation
{
	private final Table table;

	public TableAddition(Table table)
	{
		this.table = table;
	}

	@Override
	public void apply() throws Exception
	{
		// The flag is set on a copy, so the caller's table definition keeps its own flags.
		Table target = (Table) table.copy();
		target.setFlag(Table.TableFlag.CHECK_EXIST_MASK);
		DatabaseError result = ViewBinder.createOperation(target.getName(), target, AccessMode.WRITE, ClientManager.getInstance().getStateHolder()).execute();
		// The second step runs only when the open returned the default, error-free result. A
		// failure in either step reaches the throw below.
		if (result.isDefault())
			result = ViewBinder.createValueNode(target, ClientManager.getInstance().getStateHolder()).execute();
		if (!result.isDefault())
			throw new ConversionException(table.getName(), result.getResolved());
	}
}
