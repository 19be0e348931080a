/*
 * Data-view command preset to FETCH_ALL that also carries a result listener in the public field
 * fetchMode.
 */
package app.command.element;

import app.dataview.OperationCode;

public class FetchDataviewCommand extends DataviewCommand {
  
  public FetchDataviewCommand() {
    setSource(OperationCode.FETCH_ALL);
  }

  public ResultListener fetchMode;

  public void setFetchMode(ResultListener e) {
    this.fetchMode = e;
  }  

}
