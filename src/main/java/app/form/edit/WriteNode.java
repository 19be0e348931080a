/*
 * Writes rows back through the node's link. The constructor maps INSERT, UPDATE and DELETE to
 * handleInsert, handleUpdate and deleteRow, and dispatch picks one by the DataView2's cursor
 * operation. Writes copy cell values into the field value list with setColumnValues, then run a
 * command on the active query result positioned at a cached record. Records are cached in the
 * owner's row filter under a CacheKey of row count and link id, unless skip logging is set. An
 * optional ordering query, built by initSortOrder, is opened and closed together with the current
 * query.
 */
package app.form.edit;

import app.dataview.TransactionController;
import app.data.view.DataView2;
import app.data.view.RowOperation;
import app.db.cursor.model.BinaryValue;
import app.db.cursor.model.ErrorCode;
import app.db.schema.Index;
import app.db.session.DatabaseError;
import app.incremental.search.result.FilteredRanges;
import app.common.SortOrder;
import app.engine.sort.SortList;
import app.links.EntryState;
import app.links.IndexedEntry;
import app.query.build.QueryResult;
import b.a.e.s.i.l.factory.DeleteCommand;
import b.a.e.s.i.l.factory.RefreshCommand;
import b.a.e.s.i.l.factory.UpdateCommand;
import b.a.e.s.i.l.factory.ViewBinder;
import com.prirara.java.elemnts.Holder;

import java.util.ArrayList;
import java.util.Hashtable;

public class WriteNode extends IndexSetup {
    private boolean skipLogging;
  public QueryResult ordering;
  private Hashtable<RowOperation, ValueProvider>
                                    handlers = new Hashtable<RowOperation, ValueProvider>();


  public WriteNode() {
    ValueProvider insertHandler = new ValueProvider() {
      @Override
      public DatabaseError provide(DataView2 Z) {
        return handleInsert(Z);
      }
    };
    handlers.put(RowOperation.INSERT, insertHandler);
    ValueProvider updateHandler = new ValueProvider() {
      @Override
      public DatabaseError provide(DataView2 Z) {
        return handleUpdate(Z);
      }
    };
    handlers.put(RowOperation.UPDATE, updateHandler);
    ValueProvider deleteHandler = new ValueProvider() {
      @Override
      public DatabaseError provide(DataView2 Z) {
        return deleteRow(Z);
      }
    };
    handlers.put(RowOperation.DELETE, deleteHandler);
  }

  /**
   * Make sure change is only used within a transaction.
   *
   * @return DatabaseError
   */
  private DatabaseError checkTransaction() {
    DatabaseError error = new DatabaseError();
    // Insert and delete always need an open transaction, and update needs one once a column has
    // changed. The error carries the view's name.
    if (!TransactionController.isInTransaction()) {
      error.setCode(ErrorCode.MODIFY_WITHIN_TRANSACTION);
      error.setArgs(new String[] {getOwner().getView().getName(), ""});
    }
    return error;

  }

  public void setSkipLogging(boolean flag) {
    skipLogging = flag;
  }

  @Override
  public DatabaseError logRecord(DataView2 rowArray) {
      // The parent refreshes the view and sets the current row before the record is cached under
      // that row.
      DatabaseError error = super.logRecord(rowArray);
      if (error.isDefault() && !isSkipLogging())
        getSink().put(buildKey(rowArray), getCurrentValue());
      return error;
    }

    @Override
    public DatabaseError skip(DataView2 rowArray) {
      // Starting from LOST_RECORD means a row missing from the cache reports that code. On a hit,
      // the refresh result is returned and the parent's skip result is not used.
      DatabaseError error = new DatabaseError();
      error.setCode(ErrorCode.LOST_RECORD);
      BinaryValue linkRecord = findRecord(rowArray);
      if (linkRecord != null) {
          error = appendRecord(linkRecord);
          if (error.isDefault()) {
              fillRecord(rowArray);
              super.skip(rowArray);
          }
      }
      return error;
  }

  public final DatabaseError dispatch(DataView2 Z) {
    // Handlers exist only for INSERT, UPDATE and DELETE; any other operation finds no entry and
    // the call throws NullPointerException.
    return handlers.get(Z.getCursor()).provide(Z);
  }

  public final void logChange(DataView2 Z) {
    if (!isSkipLogging()) {
      CacheKey key = buildKey(Z);
      getSink().remove(key);
    }
  }

  /**
   * Runs a DeleteCommand on the cached record; deleteRow forwards here.
   */
  public final DatabaseError deleteRecord(DataView2 Z) {
    DatabaseError error = checkTransaction();
    if (error.isDefault()) {
      // The statement is positioned on the cached record before the delete runs. Only a successful
      // delete removes the cache entry.
      BinaryValue r = findRecord(Z);
      DeleteCommand edit = new DeleteCommand();
      edit.setQueryResult(getActive());
      getActive().getStatement().setDbPos(r);
      edit.setStateHolder(getOwner().getSourceData());
      error = edit.execute();
      if (error.isDefault())
        logChange(Z);
    }
    return error;
  }

  public final BinaryValue findRecord(DataView2 Z) {
    CacheKey key = buildKey(Z);
    // The holder starts at null, so a key missing from the cache yields null.
    Holder<BinaryValue> holder = new Holder<BinaryValue> (null);
    getSink().tryGet(key, holder);
    return (BinaryValue) holder.value;
  }

protected final CacheKey buildKey(DataView2 Z) {
    // Two rows with the same row count on the same link share one cache entry.
    return new CacheKey(Z.getRowCount(),
                        ( (EntryState) getProvider()).getId());
  }

  public final DatabaseError insertRow(DataView2 Z) {
    DatabaseError error = checkTransaction();
    if (error.isDefault()) {
        // Passing true forces every column flag on, so an insert writes all columns.
        setColumnValues(Z, true);
        error = ViewBinder.createFieldAccessor(getActive(), getOwner().getSourceData()).execute();
        if (error.isDefault() && !isSkipLogging())
          getSink().put(buildKey(Z), getCurrentValue());
      }
    return error;
  }

  /**
   * Delete a row at current position.
   *
   * @param Z DataView2
   * @return DatabaseError
   */
  protected DatabaseError deleteRow(DataView2 Z) {
    return deleteRecord(Z);
  }

  protected DatabaseError handleInsert(DataView2 Z) {
    return insertRow(Z);
  }

  protected DatabaseError handleUpdate(DataView2 Z) {
    return updateRow(Z);
  }

  /**
   * Set the current row to new values.
   *
   * @param Z DataView2
   * @return DatabaseError
   */
  public DatabaseError updateRow(DataView2 Z) {
    DatabaseError error = new DatabaseError();
    // When no column changed, a default error is returned without checking the transaction or
    // running the update.
    if (setColumnValues(Z, false)) {
      error = checkTransaction();
      if (error.isDefault()) {
        UpdateCommand edit = new UpdateCommand();
        edit.setQueryResult(getActive());
        getActive().getStatement().setDbPos(findRecord(Z));
        edit.setStateHolder(getOwner().getSourceData());
        error = edit.execute();
      }
    }
    return error;
  }

  @Override
  public DatabaseError initialize() {
    DatabaseError error = super.initialize();
    if (error.isDefault()) {
      if (ordering != null) {
        // The ordering query is opened by making it the active query. The active query is then
        // restored to current even if that open failed.
        setActive(ordering);
        error = super.initialize();
        setActive(current);
      }
    }
    return error;
  }

  @Override
  public DatabaseError closeQuery() {
    DatabaseError error = super.closeQuery();
    if (error.isDefault()) {
      if (ordering != null) {
        setActive(ordering);
        error = super.closeQuery();
        setActive(current);
      }
    }
    return error;
  }

    public void loadSortFields() {
        // the ranges the view is read with: one added later waits for the next refresh
        ((FilteredRanges)getBinding()).rangeItems = new ArrayList<>(getOwner().getRowList());
        ((FilteredRanges)getBinding()).locateItems = getOwner().getRows();
        // A non-empty row list marks the scanner as sorted.
        if (getOwner().getRows() != null && getOwner().getRows().size() > 0)
            getOwner().getScanner().setSorted(true);
    }

  public final void initSortOrder() {
    SortOrder sortOrder = SortOrder.ASCENDING;
    // The first character of attribute 635 is read as a sort order code; without the attribute the
    // order is ascending.
    if (getOwner().getView().hasAttribute(635)) {
      sortOrder = SortOrder.fromCode(getOwner().getView().getAttribute(635).getValue().charAt(0));
    }
    ordering = getSettings().build(this, sortOrder);
  }

  public final int getKeyLength() {
    return ( (EntryState) getProvider()).getId();
  }

  public boolean isSkipLogging() {
    return skipLogging;
  }

  public final ArrayList<Boolean> getFlagList() {
    return (ArrayList<Boolean>) getActive().getStatement().getKeyFlags();
  }

  public final SelectionCache getSink() {
    return getOwner().getRowFilter();
  }

/**
 * For each slot, the flag is first cleared and then set when b is true or the slot's cell is
 * visible. The null state and value are then copied from the cell. isChanged can only turn true,
 * so one flagged slot is enough. For example, with b false and only slot 2's cell visible, the
 * flags become false, false, true and the method returns true.
 */
protected final boolean setColumnValues(DataView2 Z, boolean b) {
    boolean isChanged = false;
    for (int i = 0; i < getIdGenerator().getSize(); i++) {
      // The registered position of slot i selects the DataView2 cell to read.
      int dataAccessId = keyToPosition.get(i);
      getFlagList().set(i, false);

      if (b || Z.isCellVisible(dataAccessId)) {
        getFlagList().set(i, true);
        isChanged = (Boolean) getFlagList().get(i);
      }
      getIdGenerator().getItem(i).setNullFlag(Z.isCellNull(dataAccessId));
      getIdGenerator().getItem(i).setValue(
          (getIdGenerator().getItem(i).isNullFlag()) ? null :
          Z.getColumnName(dataAccessId));
    }

    return isChanged;
  }

  /**
   * Sets a virtual sort key built from the given sort list on the link.
   *
   * @param fields SortList
   * @return true if a key was set
   */
  public boolean applyRange(SortList fields) {
    // A null or empty list clears the pending record. A list that yields no key leaves the pending
    // record as it was and returns false.
    if (fields != null && fields.size() > 0) {
      SortKeyBuilder builder = new SortKeyBuilder(this, fields);
      Index key = builder.buildSortKey();
      if (key != null) {
        ((IndexedEntry)getProvider()).setPendingRecord(key);
        return true;
      }
    } else {
        ((IndexedEntry)getProvider()).setPendingRecord(null);
    }
    return false;
  }

  public DatabaseError appendRecord(BinaryValue linkRecord) {
    RefreshCommand refresh = new RefreshCommand();
    // The statement is positioned on the cached record before the refresh runs against the active
    // query result.
    getActive().getStatement().setDbPos(linkRecord);
    refresh.setQueryResult(getActive());
    refresh.setStateHolder(getOwner().getSourceData());
    return refresh.execute();
  }


}
