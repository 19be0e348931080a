/*
 * Two choices a locate pass takes from getPositionMode; FirstChunkCommand returns
 * ON_STARTING_RECORD.
 */
package app.input.action;

/**
 * Where a locate pass starts relative to the starting record: on it, or on the record after it.
 */
public enum StartingRecordPosition {
  ON_STARTING_RECORD,
  AFTER_STARTING_RECORD
}
