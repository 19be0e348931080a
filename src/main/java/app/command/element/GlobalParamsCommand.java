/*
 * Query command that supplies only its own query-type string, and only code in this package can
 * construct it.
 */
package app.command.element;

public class GlobalParamsCommand extends QueryCommand {

  GlobalParamsCommand() {
  }

  @Override
  protected String getQueryType() {
    return "globalparams\"";
  }

}
