/*
 * Runs a task's data commands locally. execute turns each command into a controller task through
 * the factory, runs it with the edit controller marked as in a transaction, then lets the error
 * policy decide whether the task handles a non-default result. The controller creates its factory,
 * edit controller and error policy and passes itself to each of them. It also owns the plan
 * builder, query plan, row filter, range lists and a cache of values keyed by ViewKey. initialize
 * must run before collectRows or getRowCount, because both use the query plan it builds.
 */
package app.dataview;

import app.command.CommandMarker;
import app.field.DataView;
import app.field.Record;
import app.session.StateHolder;
import app.session.state.ErrorPolicy;
import app.session.state.FlagState;
import app.input.action.ControllerTask;
import mobile.client.rich.local.data.operations.ControllerTaskFactory;
import app.db.session.DatabaseError;
import app.db.cursor.model.BinaryValue;
import app.db.cursor.model.KeyRange;
import app.form.edit.EditController;
import app.form.edit.IndexSetup;
import app.form.edit.PlanBuilder;
import app.incremental.search.field.FieldCollector;
import app.form.edit.QueryPlan;
import app.form.edit.SelectionCache;
import app.links.EntryInfo;
import app.gui.subform.Task;
import app.engine.sort.SortList;
import app.command3.ConfigNode;
import app.command3.ConfigValue;
import app.common.BitCounter;
import app.common.FieldType;
import app.common.Logger;

import com.prirara.java.elemnts.Holder;
import com.torrazo.unipaas.management.gui.Picture;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Runs the data commands of a task locally.
 */
public class RowController extends DataProcessor {

    public static final Picture DEFAULT_FIELD = new Picture("N6", FieldType.NUMERIC, 0);

    /**
     * Turns each command passed to execute into a runnable controller task.
     */
    private ControllerTaskFactory rowCollector;

    /**
     * Marked as in a transaction only while a controller task runs, and reselected after each run.
     */
    private EditController cursorState;

    /**
     * Consulted only for results that are not default, to pick the follow-up action.
     */
    private ErrorPolicy cacheManager;

    /**
     * Cleared together with the cached values by resetRowFilter; getRowCount reads a record's
     * position from it.
     */
    private SelectionCache rowFilter;

    private BitCounter dataContext;
    private PlanBuilder dataPlan;
    /**
     * Null until initialize builds it from the task.
     */
    private QueryPlan rowCursor;

    private StateHolder sourceData;
    private int rowIndex;
    /**
     * rows and viewRows are cleared by clearRows and checked by hasRows, while rowList and
     * rowViews are cleared separately by clearRowLists.
     */
    private ArrayList<KeyRange> rows;
    private ArrayList<Task.LocateRange> viewRows;
    private SortList rowSource;
    private List<KeyRange> rowList;
    private List<Task.LocateRange> rowViews;
    private String tableName;

    /**
     * Associates a DC key with its evaluation value
     */
    Hashtable<ViewKey, Integer> cachedValues = new Hashtable<ViewKey, Integer>();

    public RowController(Task t) {
        super(t);

        rowCollector = new ControllerTaskFactory();
        rowCollector.setContext(this);

        rowFilter = new SelectionCache();

        dataPlan = new PlanBuilder();
        dataPlan.setBuilder(new FieldCollector());

        dataContext = new BitCounter();

        cursorState = new EditController();
        cursorState.setHost(this);

        cacheManager = new ErrorPolicy();
        cacheManager.setRegistry(this);

        rowList = new ArrayList<KeyRange>();
        rowViews = new ArrayList<Task.LocateRange>();

        // Fresh empty lists are installed, so hasRows starts out false.
        setRows(new ArrayList<KeyRange>());
        setViewRows(new ArrayList<Task.LocateRange>());
    }

    private void setViewRows(ArrayList<Task.LocateRange> viewRows) {
        this.viewRows = viewRows;
    }

    public void setSourceData(StateHolder sourceData) {
        this.sourceData = sourceData;
    }

    public BitCounter getDataContext() {
        return dataContext;
    }

    public EditController getCursorState() {
        return cursorState;
    }

    /** The task whose data the controller runs, with the SQL where of its main source. */
    public Task getTransaction() {
        return getView();
    }

    /**
     * True when either the range list or the locate list has at least one entry.
     */
    public boolean hasRows() {
        return getRows().size() > 0 || getViewRows().size() > 0;
    }

    public String getTableName() {
        return tableName;
    }

    public ErrorPolicy getCacheManager() {
        return cacheManager;
    }

    public StateHolder getSourceData() {
        return sourceData;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public SelectionCache getRowFilter() {
        return rowFilter;
    }

    public QueryPlan getScanner() {
        return rowCursor;
    }

    public PlanBuilder getDataPlan() {
        return dataPlan;
    }

    public ArrayList<KeyRange> getRows() {
        return rows;
    }

    public List<KeyRange> getRowList() {
        return rowList;
    }

    public ArrayList<Task.LocateRange> getViewRows() {
        return viewRows;
    }

    public List<Task.LocateRange> getRowViews() {
        return rowViews;
    }

    public SortList getRowSource() {
        return rowSource;
    }

    /**
     * clearRows and clearRowLists leave the cache alone; only this reset drops the cached values.
     */
    public void resetRowFilter() {
        getRowFilter().reset();
        cachedValues.clear();
    }

    public void clearRows() {
        getRows().clear();
        getViewRows().clear();
    }

    public void clearRowLists() {
        rowList.clear();
        rowViews.clear();
    }

    public void setRowIndex(int value) {
        this.rowIndex = value;
    }

    /**
     * Keys match through ViewKey.equals and hashCode, so a newly built key with the same data
     * source reference, offset and equal ranges finds the entry. On a hit the holder gets the
     * cached value and true is returned; on a miss the holder is left unchanged.
     */
    public final boolean lookupCachedValue(ViewKey key, Holder<Integer> n) {
        if (cachedValues.containsKey(key)) {
            n.value = cachedValues.get(key);
            if (n.value == n.value) {
                return true;
            }
        }
        return false;
    }

    private void setRows(ArrayList<KeyRange> rows) {
        this.rows = rows;
    }

    public void setRowSource(SortList rowSource) {
        this.rowSource = rowSource;
    }

    // the number of records read at a time, as the task's data view has it
    private int chunkSize;

    public void setChunkSize(int value) {
        chunkSize = value;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * The transaction flag is set only around the controller task's run, and reselect follows each
     * completed run. A non-default result goes to the error policy; the task handles it only when
     * the policy returns a locked action. The same result object is returned on every path.
     */
    @Override
    public ConfigValue execute(CommandMarker command) {

        ControllerTask t = rowCollector.createCommand(command);

        cursorState.setInTransaction(true);
        ConfigNode s = t.execute();
        cursorState.setInTransaction(false);
        cursorState.reselect();
        ConfigValue result = new ConfigValue(s);

        // On an error, let the policy decide whether the task handles the result
        if (!result.isDefault()) {

            FlagState action = getCacheManager().applyPolicy(result);

            // A null action means the task does not handle the result before it is returned.
            if (action != null && action.isLocked()) {

                getView().handleResult(result, false);

                return result;
            }
        }

        return result;
    }

    /**
     * Builds one child node per key and runs it through the query plan, with a ColumnBuilder over
     * that node. It returns the first failing child's error, or the freshly created error when the
     * list is empty or every child succeeds. rowCursor must already exist, so initialize has to
     * run first.
     */
    public DatabaseError collectRows(List<EntryInfo> keyList) {
        DatabaseError error = new DatabaseError();
        for (EntryInfo key : keyList) {

            IndexSetup view = dataPlan.buildChildNode(key);

            // Stop at the first failing child
            error = rowCursor.executeChild(view, new ColumnBuilder(view));
            if (!error.isDefault())
                break;
        }
        return error;
    }

    /**
     * The sort list applied as ranges is null unless setRowSource ran before this call.
     */
    public void initialize(Task t) {
        rowCursor = dataPlan.buildPlan(t);
        rowCursor.applyRanges(getRowSource());
    }

    public void cacheValue(ViewKey key, int value) {
        cachedValues.put(key, value);
    }

    /**
     * Performs the same lookup as lookupCachedValue and adds a development log line saying whether
     * a value was found.
     */
    public boolean reuseCachedValues(ViewKey key, Holder<Integer> outCachedValue) {
        if (lookupCachedValue(key, outCachedValue)) {
            Logger.getInstance().logDev("Reusing DC values", new Object[0]);
            return true;
        }
        else {
            Logger.getInstance().logDev("Did not find existing DC values", new Object[0]);
            return false;
        }
    }

    /**
     * Instead of the data view's record index, this finds the current record in the query plan's
     * main node. It adds one to that record's index in the row filter reached through the edit
     * controller's host. For example, index 0 yields 1.
     */
    @Override
    public int getRowCount() {
        Record r = (Record) ((DataView)getView().getDataView()).getCurrentRecord();
        BinaryValue temp = this.getScanner().getMainNode().findRecord(r);
        return this.getCursorState().getHost().getRowFilter().indexOf(temp) + 1;
    }
}
