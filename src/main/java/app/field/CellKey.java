/*
 * Pairs a column and a row as a hash table key; two keys are equal exactly when both numbers
 * match.
 */
package app.field;

import app.common.HashBuilder;

public class CellKey {
  private int column;
  private int row;

  public CellKey(int column, int row) {
    this.column = column;
    this.row = row;
  }

  @Override
  public boolean equals(Object obj) {
    boolean ret = false;
    if (obj != null && obj instanceof CellKey) {
      CellKey rhs = (CellKey) obj;
      if (column == rhs.column && row == rhs.row) {
        ret = true;
      }
    }
    return ret;
  }

  /**
   * Combines column then row, so equal keys hash alike.
   */
  @Override
  public int hashCode() {
    HashBuilder hashBuilder = new HashBuilder();
    hashBuilder.combine(Integer.valueOf(column)).combine(Integer.valueOf(row));
    return hashBuilder.getHash();
  }
}
