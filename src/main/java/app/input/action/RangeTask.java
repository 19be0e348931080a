/*
 * Turns a user range on one column into a KeyRange added to the work state's row list. For a
 * searchable or modified field, the raw range is queued in the row views instead. Each bound is
 * either skipped, null or a parameter value. Alpha and unicode values get wildcard conversion,
 * padded with 0x0000 for the lower bound and 0xFFFF for the upper. ReadRangeTask reuses the same
 * building for locates.
 */
package app.input.action;

import app.command.element.AddUserRangeCommand;
import app.command3.ConfigNode;
import app.command3.ConfigValue;
import app.common.FieldType;
import app.common.TextUtils;
import app.db.cursor.model.BoundaryValue;
import app.db.cursor.model.KeyRange;
import app.db.cursor.model.RangeType;
import app.gui.subform.Task;
import app.incremental.search.field.SearchField;
import com.torrazo.unipaas.management.gui.ValueFormatter;

public class RangeTask extends BaseTask {

  protected int recordIndex;
  protected Task.LocateRange rangeKey;

  public RangeTask(AddUserRangeCommand handler) {
    super(handler);
    // Field numbers are 1-based and column indexes 0-based; field 3 reads column 2.
    recordIndex = (int) handler.getRange().getFieldNumber() - 1;
    rangeKey = handler.getRange();
  }

  @Override
  public ConfigNode execute() {
    SearchField field = getProcessor().getColumns().get(recordIndex);

    // Only a field that is neither searchable nor modified gets a built KeyRange.
    if (!field.isSearchable() && !field.isModified()) {
      getWorkState().getRowList().add(buildRangeValue(rangeKey, field));
    } else {
      getWorkState().getRowViews().add(rangeKey);
    }

    return new ConfigValue();
  }

  public KeyRange buildRangeValue(
      Task.LocateRange range,
      SearchField field) {
    KeyRange keyRange = new KeyRange();

    // the range is on the column the field is registered at in the active node
    keyRange.setIndex(getProcessor().getActiveNode().getPositionOf(field.getIndex()));
    setBoundary(keyRange.getLower(), field.getDataType(), range.isSkipMin(), range.getMinValue(), field.getSize(),
        (char) 0x0000);
    setBoundary(keyRange.getUpper(), field.getDataType(), range.isSkipMax(), range.getMaxValue(), field.getSize(),
        (char) 0xFFFF);

    return keyRange;
  }

  private void setBoundary(
      BoundaryValue boundary,
      FieldType type,
      boolean isSkip,
      String value,
      int fieldSize,
      char padCharacter) {
    // A skipped bound has no value (RANGE_NO_VAL with the null flag); a bound that is not skipped
    // is RANGE_PARAM even when its value is null.
    if (isSkip) {
      boundary.setType(RangeType.RANGE_NO_VAL);
      boundary.getValue().setNullFlag(true);
    } else {
      if (value == null) {
        boundary.getValue().setNullFlag(true);
      } else {
        // Handling for alpha conversions
        if (type == FieldType.ALPHA || type == FieldType.UNICODE) {
          // Here alpha values are stored as given before wildcard conversion; ReadRangeTask
          // formats them to the field size first.
          if (isRangeOnly()) {
            boundary.getValue().setValue(ValueFormatter.createValue(value, type, padCharacter, fieldSize));
          } else {
            boundary.getValue().setValue(value);
          }

          boundary.getValue().setValue(TextUtils.convertWildcards((String) boundary.getValue().getValue(), fieldSize,
              padCharacter));
        } else {
          boundary.getValue().setValue(ValueFormatter.createValue(value, type, padCharacter, fieldSize));
        }
      }

      boundary.setType(RangeType.RANGE_PARAM);
    }
  }

  /**
   * ReadRangeTask overrides this to return true.
   */
  protected boolean isRangeOnly() {
    return false;
  }
}
