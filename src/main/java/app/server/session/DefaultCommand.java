/*
 * Fallback command whose execute ignores the request and returns a new DatabaseError.
 */
package app.server.session;

import app.command.element.XmlCommand;
import app.command3.ConfigNode;
import app.db.session.DatabaseError;

public class DefaultCommand extends BaseCommand {    

    public DefaultCommand(XmlCommand r)
    {
        super(r);
    }

    @Override
    public ConfigNode execute()
    {
    	return new DatabaseError();
    }
}
