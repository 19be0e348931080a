/*
 * Fixes three settings of IterativeLocateTask for a forward read: it is not reversed, it starts
 * from a fresh zero filter, and it starts on the starting record itself. afterId is not assigned
 * here.
 */
package app.input.action;

import app.command.CommandMarker;
import app.db.cursor.model.BinaryValue;

/**
 * A locate-then-read pass that reads forward from the start of the data view, on the starting
 * record; subclasses change the direction, the start and the stop.
 */
public abstract class FirstChunkCommand extends IterativeLocateTask {

  /** Key of the position saved for this pass in the locate state. */
  protected int afterId;

  public FirstChunkCommand(CommandMarker command) {
    super(command);
  }

  @Override
  protected boolean isReverseOrder() {
    return false;
  }

  /** A zero filter: reading starts from the end of the data view in the reading direction. */
  @Override
  protected BinaryValue getInitialFilter() {
    // A new value on each call, so one pass cannot alter the filter the next pass starts from.
    return new BinaryValue(true);
  }

  @Override
  protected StartingRecordPosition getPositionMode() {
    return StartingRecordPosition.ON_STARTING_RECORD;
  }
}
