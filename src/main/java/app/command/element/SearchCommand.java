/*
 * Event command for a search, carrying a search string, a start position, a count and a reset
 * flag. Its attribute order differs from the other event commands shown here.
 */
package app.command.element;

import com.prirara.java.elemnts.Holder;

/*
 * SEARCH command. 
 */
public class SearchCommand extends EventCommand {
  private int start;
  private int count;
  private String searchStr;
  private boolean resetSearch;

  public SearchCommand() {
    super(122);
  }

  public void setResetSearch(boolean resetSearch) {
    this.resetSearch = resetSearch;
  }

  public void setSearchStr(String searchStr) {
    this.searchStr = searchStr;
  }

  public void setCount(int count) {
    this.count = count;
  }
  
  public int getCount() {
    return count;
  }
  
  public int getStart() {
    return start;
  }
  
  public String getSearchStr() {
    return searchStr;
  }
  
  public boolean isResetSearch() {
    return resetSearch;
  }

  @Override
  protected String buildAttributes(Holder<Boolean> fields) {
    ArgumentBuilder args = new ArgumentBuilder();
    args.appendTaskId(getName());
    // Here the field id slot holds start, ahead of the event id, and the dit index slot holds
    // count.
    args.appendFieldId(getStart());
    args.appendMagicEvent(getEventId());
    args.appendDitIdx(getCount());
    // The search string is appended even when null or empty.
    args.appendAttribute("searchStr", getSearchStr());
    // resetSearch is written as 1 only when it is true; false leaves it out.
    if (isResetSearch()) {
      args.appendAttribute("resetSearch", "1");
    }
    return args.build();
  }

}
