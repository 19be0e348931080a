package app.input.action;

import app.command.element.DataviewCommand;
import app.command3.ConfigNode;

/**
 * Delegates directly to the filter plan's first read and returns its result.
 */
public class RefreshAction extends BaseTask
{
    public RefreshAction(DataviewCommand session)
    {
        super(session);
    }

    @Override
    public ConfigNode execute()
    {
        return this.getProcessor().runFirst();
    }
}
