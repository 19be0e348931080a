/*
 * Maps column and row cells to DataSourceId values parsed from text; get returns null for any cell
 * not loaded.
 */
package app.field;

import app.db.schema.DataSourceId;
import app.common.CommonUtils;

import java.util.Hashtable;

public class RangeMap {

  private Hashtable<CellKey, DataSourceId> cells;

  public RangeMap() {
    cells = new Hashtable<CellKey, DataSourceId>();
  }

  public void load(String rangeMap) {
    cells.clear();
    if (rangeMap.trim().length() > 0) {
      // ';'-separated entries of four comma-separated numbers; the first entry is skipped
      String[] cellsArr = rangeMap.split(";");
      // For example, "x;2,3,4,5" maps cell (2,3) to DataSourceId(4,5); a later entry for the same
      // cell replaces the earlier one.
      for (int cellIndex = 1; cellIndex < cellsArr.length; ++cellIndex) {
        String[] valuesArr = cellsArr[cellIndex].split(",");
        CommonUtils.assertTrue(valuesArr.length == 4);
        CellKey cellKey = new CellKey(Integer.parseInt(valuesArr[0]), Integer.parseInt(valuesArr[1]));
        DataSourceId dataSourceId = new DataSourceId(Integer.parseInt(valuesArr[2]), Integer.parseInt(valuesArr[3]));
        cells.put(cellKey, dataSourceId);
      }
    }
  }

  public DataSourceId get(int column, int row) {
    CellKey key = new CellKey(column, row);
    return cells.get(key);
  }

}
