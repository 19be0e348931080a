/*
 * Runs one paired operation on the source and target definitions, and turns a non-default result
 * into a ConversionException named after the target table.
 */
package repository.convert.changes;

import app.client.ClientManager;
import app.db.session.DatabaseError;
import app.db.schema.Table;
import b.a.e.s.i.l.factory.ViewBinder;
import repository.convert.ConversionException;

/**
 * Moves the records of one table into the table of the other definition: the gateway renames the
 * first table to the second's name (dropping what stands there) and rebuilds its keys.
 */
public class TableUpdate implements ChangeOperation
{
	private final Table from;
	private final Table to;

	public TableUpdate(Table from, Table to)
	{
		this.from = from;
		this.to = to;
	}

	@Override
	public void apply() throws Exception
	{
		// The state holder comes from the client singleton, so the operation runs against the
		// client's current session.
		DatabaseError result = ViewBinder.createPairBinding(from, to, ClientManager.getInstance().getStateHolder()).execute();
		if (!result.isDefault())
			throw new ConversionException(to.getName(), result.getResolved());
	}
}
