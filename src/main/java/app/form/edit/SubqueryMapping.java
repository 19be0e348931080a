/*
 * Secondary node of a plan, which receives the searchable columns. Besides registering each column
 * like its parent, it notes whether any registered field carried a value with position -1. It
 * reports pending work when that note is set or the owner has rows.
 */
package app.form.edit;

import app.incremental.search.field.SearchField;

import java.util.Iterator;

public class SubqueryMapping extends IndexMapping {
    private boolean flagged = false;

    public SubqueryMapping() {
      }

    @Override
    public void registerSort(SearchField fld,
                                      int position) {
      super.registerSort(fld, position);
      if (fld.getValue() != null &&
          fld.getPosition() == -1) {
        // No shown code clears this flag, so once set it stays set for the node's lifetime.
        flagged = true;
      }
    }

    public final boolean hasMatchingColumn(int fieldSize) {
      boolean value = false;
      // Iterates the registered positions and uses each one as an index into the scanner's column
      // list.
      Iterator<Integer> it = keyToPosition.values().iterator();
      while (it.hasNext()) {
          int columnId = it.next();
        SearchField field = getOwner().getScanner().
            getColumns().get(columnId);
        // True when a registered field has the given index and a non-null value.
        if (field.getIndex() == fieldSize) {
          if (field.getValue() != null)
            return true;
        }
      }
      return value;
    }

    @Override
    public boolean hasPending() {
      return flagged || getOwner().hasRows();
    }

}
