/*
 * Builds cursor options for a table read and wraps them in a QueryResult. createOptions sets the
 * table, index, columns, sort order and flags. wrapResult numbers the result from a shared counter
 * and attaches a QueryPlan whose start and end keys hold one empty FieldValue per column. The path
 * without a table argument draws every input from the IndexSetup given to the constructor, while
 * build(Table, AccessMode) uses only its arguments. Subclasses change write-mode behaviour through
 * applyInsertFlag and applyDeleteFlag.
 */
package app.query.build;

import app.common.AccessMode;
import app.common.BitCounter;
import app.common.SortOrder;
import app.dataview.TableConfig;
import app.db.cursor.model.CursorFlag;
import app.db.cursor.model.CursorMode;
import app.db.cursor.model.CursorOptions;
import app.db.cursor.model.FieldValue;
import app.db.cursor.model.FieldValueList;
import app.db.schema.DbField;
import app.db.schema.Index;
import app.db.schema.Table;
import app.form.edit.IndexSetup;
import app.links.EntryInfo;

import java.util.ArrayList;

public class QueryBuilder
{
    /**
     * Shared by all builders; its next value becomes each QueryResult's count, which QueryResult
     * uses for equals and hashCode.
     */
    private static BitCounter defaultOptions = new BitCounter();
    private IndexSetup        source;

    public QueryBuilder(IndexSetup dataView)
    {
        this.source = dataView;
    }

    private EntryInfo getContext()
    {
        return source.getProvider();
    }

    private QueryPlan createPlan(CursorOptions statement)
    {

        QueryPlan result = new QueryPlan();

        result.setStartKey(new FieldValueList());
        result.setEndKey(new FieldValueList());

        // Sized from the options' columns, so a three-column statement gets three empty start
        // values and three empty end values.
        for (int index = 0; index < statement.getColumns().size(); index++)
        {
            result.getStartKey().addItem(new FieldValue());
            result.getEndKey().addItem(new FieldValue());
        }

        return result;
    }

    public QueryResult build(IndexSetup parent)
    {
        return wrapResult(buildOptions());
    }

    protected final TableConfig getDatabaseSession()
    {
        return this.getContext().getSource();
    }

    private final QueryResult wrapResult(CursorOptions options)
    {
        QueryResult retval = new QueryResult();
        retval.setCount(defaultOptions.nextValue());
        retval.setStatement(options);
        retval.setPlan(createPlan(retval.getStatement()));

        return retval;
    }

    protected void applyDeleteFlag(CursorOptions options)
    {
        // In the base builder, write mode never keeps DELETE.
        options.removeFlag(CursorFlag.DELETE);
    }

    public QueryResult build(Table definition, AccessMode accessMode)
    {
        return wrapResult(createOptions(definition, null, SortOrder.ASCENDING, false, definition.fields, accessMode));
    }

    public final QueryResult build(IndexSetup parent, SortOrder listener)
    {
        QueryResult retval = this.build(parent);
        // The listener is set on the statement after it is built, after buildOptions has already
        // passed the context's behaviour in as the sort order.
        retval.getStatement().setListener(listener);

        return retval;
    }

    protected void applyInsertFlag(CursorOptions options)
    {
        if (this.getContext().isWriting())
            options.addFlag(CursorFlag.INSERT);
        else
            options.removeFlag(CursorFlag.INSERT);
    }

    private ArrayList<DbField> getOrderedColumns(Index query)
    {
        // Copies the context's entries into a new list, so the options do not share the context's
        // list object.
        return new ArrayList<DbField>(this.getContext().getEntries());
    }

    public CursorOptions createOptions(Table definition, Index query, SortOrder listener, boolean isMasterGet,
                                       ArrayList<DbField> fields, AccessMode accessMode)
    {
        CursorOptions options = new CursorOptions();
        options.table = definition;
        options.query = query;
        options.setColumns(fields);

        options.setKeyFlags(new ArrayList<Boolean>());
        options.setDescFlags(new ArrayList<Boolean>());

        Boolean disabledFlag = false;

        // One false key flag and one false descending flag per column.
        for (int index = 0; index < options.getColumns().size(); index++)
        {
            options.getKeyFlags().add(disabledFlag);
            options.getDescFlags().add(disabledFlag);
        }

        options.listener = listener;
        options.setMode(CursorMode.ONLINE);

        // KEY_CHECK is reset first and added back only for a master get; START_POS is added in
        // every case.
        options.resetFlags(CursorFlag.KEY_CHECK);

        if (isMasterGet)
            options.addFlag(CursorFlag.KEY_CHECK);

        options.addFlag(CursorFlag.START_POS);

        // Only WRITE access runs the insert and delete hooks and adds UPDATE; any other mode
        // leaves those three flags untouched here.
        if (accessMode == AccessMode.WRITE)
        {
            applyInsertFlag(options);
            applyDeleteFlag(options);
            options.addFlag(CursorFlag.UPDATE);
        }

        return options;
    }

    public final CursorOptions buildOptions()
    {
        return this.createOptions(this.getDatabaseSession().getDataSource(), this.getContext().getRecord(), this
            .getContext().getBehavior(), true, this.getOrderedColumns(this.getContext().getRecord()), this.getContext()
            .getSource().getAccessMode());
    }
}
