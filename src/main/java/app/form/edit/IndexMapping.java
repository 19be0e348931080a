/*
 * Maps the columns a node reads to slots in its field value list. registerSort adds one FieldValue
 * per column and records the new item's key against the column's position in keyToPosition and
 * positionToKey, kept as inverse tables. fillRecord later writes each slot's text and null flag
 * into the DataView2 cell at its registered position. The owner must be set through setOwner
 * before getTransaction, hasPending or logRecord are used.
 */
package app.form.edit;

import app.data.view.DataView2;
import app.dataview.RowController;
import app.db.cursor.model.FieldValue;
import app.db.cursor.model.FieldValueList;
import app.db.session.DatabaseError;
import app.incremental.search.field.SearchField;
import app.incremental.search.model.ConditionList;

import java.util.Hashtable;

public class IndexMapping {
    private RowController owner;
   private FieldValueList idGenerator = new FieldValueList();
   protected Hashtable<Integer, Integer> keyToPosition;
   protected Hashtable<Integer, Integer> positionToKey;

    private ConditionList sortTracker;

  public IndexMapping() {
      FieldValueList x = new FieldValueList();
    keyToPosition = new Hashtable<Integer, Integer> ();
     positionToKey = new Hashtable<Integer, Integer> ();
     sortTracker = new ConditionList();
     sortTracker.setContext(this);
  }

  public final void setOwner(RowController owner) {
    this.owner = owner;
  }

  public final EditController getTransaction() {
    return getOwner().getCursorState();
  }

  public boolean hasPending() {
    return (getSortTracker().isRangeEnabled()) || getOwner().hasRows();
  }

  public RowController getOwner() {
    return owner;
  }

  public final ConditionList getSortTracker() {
    return sortTracker;
  }

    public FieldValueList getIdGenerator() {
        return idGenerator;
    }

    /**
     * Refreshes the view first so that the row count handed to the cursor state as the current row
     * is up to date.
     */
    public DatabaseError logRecord(DataView2 Z) {
      Z.refresh();
      getTransaction().setCurrentRow(Z.getRowCount());
      return new DatabaseError();
    }

    /**
     * Unboxing throws NullPointerException when no key was registered for the given position.
     */
    public int getPositionOf(int column) {
        return positionToKey.get(column);
      }

    public DatabaseError skip(DataView2 Z) {
        return new DatabaseError();
    }

  public void registerSort(SearchField f, int position) {
    int dataAccessId = idGenerator.addItem(new FieldValue());
    keyToPosition.put(dataAccessId, position);
    positionToKey.put(position, dataAccessId);
  }


public final void fillRecord(DataView2 Z) {
    for (int i = 0; i < getIdGenerator().getSize(); i++) {
      // Looks up key i, so every index from zero to size minus one must have been registered as a
      // key; each value is cast to String.
      Z.setCellText(keyToPosition.get(i),
                          getIdGenerator().isNullAt(i),
                          (String) getIdGenerator().getValueAt(i));
    }
  }
}
