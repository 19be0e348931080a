/*
 * Runs a reload by applying the request's operand to its target and returns the rtStrNonModifiable
 * catalog message. The request is read back from BaseCommand and cast to ExecOperCommand.
 */
package app.server.session;

import app.command.element.ExecOperCommand;
import app.command3.ConfigNode;
import app.command3.ConfigValue;
import app.common.MessageCatalog;

 public class ReloadCommand extends BaseCommand
 {
	 
	 public ReloadCommand(ExecOperCommand reloadRequest)
	 {
		super(reloadRequest);					
	 }

	@Override
	public ConfigNode execute()
	{
		getReloadRequest()
				.getTarget()
				.applyOperand(getReloadRequest().getOperand());

	    return new ConfigValue(MessageCatalog.rtStrNonModifiable);
	}

	public ExecOperCommand getReloadRequest()
	{
	    return (ExecOperCommand)getRequest();
	}
 }
