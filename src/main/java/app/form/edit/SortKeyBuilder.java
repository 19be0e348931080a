package app.form.edit;

import app.common.FieldType;
import app.common.IndexType;
import app.db.schema.DbField;
import app.db.schema.Index;
import app.db.schema.IndexSegment;
import app.engine.sort.SortEntry;
import app.engine.sort.SortList;
import app.incremental.search.field.SearchField;

import java.util.ArrayList;

/**
 * Builds a virtual index from a sort list so rows can be read in that order.
 */
public class SortKeyBuilder {
  private WriteNode owner;
  private SortList rangeSet;

  public SortKeyBuilder(WriteNode owner, SortList fields) {
    this.owner = owner;
    rangeSet = fields;
  }

  public final Index buildSortKey() {
    Index key = new Index();
    key.setFlag(Index.IndexFlag.KEY_SORT_MASK);
    key.setFlag(Index.IndexFlag.KEY_TYPE_VIRTUAL);
    // The unique or duplicate key mode follows the task's unique-sort setting.
    if (owner.getOwner().getTask().getUniqueSort() == IndexType.UNIQUE) {
      key.setFlag(Index.IndexFlag.UNIQUE_KEY_MODE_MASK);
    }
    else {
      key.setFlag(Index.IndexFlag.DUPLICATE_KEY_MODE_MASK);
    }

    for (int i = 0; i < rangeSet.size(); i++) {
      // Only entries accepted by isTimeRangeKey become segments.
      if (isTimeRangeKey(rangeSet.getSort(i).getId())) {
          SortEntry entry = rangeSet.getSort(i);
          IndexSegment segment = buildSegment(entry.isAscending(), entry.getId());
        key.segments.add(segment);
      }
    }
    // Returns null when no entry produced a segment, so callers leave the index unchanged.
    return (key.segments.size() == 0) ? null : key;
  }

  /**
   * Returns the 'sort' segment of the virtual sort key.
   *
   * @param isAscending boolean
   * @param colId int
   * @return IndexSegment
   */
public final IndexSegment buildSegment(boolean isAscending, int colId) {
    IndexSegment segment = new IndexSegment();
    // Sort ids are 1-based while positions are 0-based, so id 3 maps to position 2.
    int position = owner.getPositionOf(colId - 1);
    segment.setField(owner.getField(position));
    segment.setFlag(isAscending ?
                    IndexSegment.SegmentFlag.SEG_DIR_ASCENDING_MASK :
                    IndexSegment.SegmentFlag.SEG_DIR_DESCENDING_MASK);
    return segment;
  }

  private boolean isTimeRangeKey(int id) {
      ArrayList<SearchField> x = owner.getOwner().getScanner().getColumns();
    boolean value = true;
    SearchField f1 = x.get(id - 1);
    // Searchable fields and fields with a position are rejected.
    if (f1.isSearchable() || f1.getPosition() != -1)
      return false;
    int position = owner.getPositionOf(id - 1);
    DbField linkField = owner.getField(position);
    // A time field with an offset is accepted only when the sort list also holds the field whose
    // number equals that offset; every other field is accepted.
    if (linkField.getKind() == (char) FieldType.TIME.getCode()) {
      if (linkField.getOffset() > 0) {
        for (int i = 0; i < rangeSet.size(); i++) {
            SortEntry entry = rangeSet.getSort(i);
          int rdp = owner.getPositionOf(entry.getId() - 1);
          if (owner.getField(rdp).getNumber() == linkField.getOffset()) {
            return true;
          }
        }
        return false;
      }
    }
    return value;
  }
}
