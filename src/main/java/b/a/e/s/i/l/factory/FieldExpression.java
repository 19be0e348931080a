package b.a.e.s.i.l.factory;

import app.command.element.DbDisconnectCommand;
import app.command3.ConfigNode;
import app.db.session.DatabaseError;
import app.input.action.BaseTask;

/**
 * Task that opens a data source for the connection named by the disconnect command it was built
 * from.
 */
public class FieldExpression extends BaseTask{
  private String name; 
  public FieldExpression(DbDisconnectCommand paramDbDisconnectCommand)
  {
	  super(paramDbDisconnectCommand);
	  // The connection name is read once here and reused on every execute.
	  name = paramDbDisconnectCommand.getConnection(); 
  }
  @Override
  public ConfigNode execute()
  {
	  	new DatabaseError();
	    return ViewBinder.createConverterHolder(getWorkState().getSourceData(), name).execute();
  }
}
