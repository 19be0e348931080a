/*
 * Per-session store tied to one DatabaseApi. It maps each Table to its StatementHandle and each
 * QueryResult to the QueryContext opened for it, and holds a converter registry built when the
 * cache is created. StatementHandle adds its own entry when its reference count rises from zero
 * and removes it when the count falls to zero. The add and remove methods check that the key is
 * absent or present, so each key is added once and removed once.
 */
package app.db.session;

import app.common.CommonUtils;
import app.db.cursor.model.DatabaseApi;
import app.db.cursor.model.QueryContext;
import app.db.schema.Table;
import app.query.build.QueryResult;
import b.a.e.s.i.l.converter.ConverterFactory;
import b.a.e.s.i.l.converter.ConverterRegistry;

import java.util.ArrayList;
import java.util.Hashtable;

public class SessionCache
{
    private boolean                                      open;
    private int                                          cursorId;
    private DatabaseApi                                database;
    private ConverterRegistry                                   errorCodes;
    private Hashtable<Table, StatementHandle>      statements;
    /**
     * Keyed by QueryResult, whose equals and hashCode go by its count, so two results with the
     * same count find the same cursor.
     */
    private Hashtable<QueryResult, QueryContext> cursors;

    public SessionCache(DatabaseApi database)
    {
        this.database = database;
        this.errorCodes = new ConverterFactory().buildRegistry();
        
        this.statements = new Hashtable<Table, StatementHandle>();
        this.cursors = new Hashtable<QueryResult, QueryContext>();
    }

    public final void setOpen(boolean value)
    {
        this.open = value;
    }

    /**
     * The cursor id this cache is registered under in the SessionRegistry.
     */
    public final int getCursorId()
    {
        return this.cursorId;
    }

    public final void setCursorId(int value)
    {
        this.cursorId = value;
    }

    public final DatabaseApi getDatabase()
    {
        return this.database;
    }

    public final ConverterRegistry getErrorCodes()
    {
        return this.errorCodes;
    }
    
    public final boolean isOpen()
    {
        return this.open;
    }

    public final boolean hasStatements()
    {
        return this.statements.size() > 0;
    }

    public final void addStatement(Table definition, StatementHandle value)
    {
        CommonUtils.assertTrue( statements.containsKey(definition) == false );
        statements.put(definition, value);
    }

    public final void removeStatement(Table definition)
    {
        CommonUtils.assertTrue( statements.containsKey(definition));
        statements.remove(definition);
    }
    
    public final StatementHandle getStatement( Table definition )
    {
        if ( statements.containsKey(definition))
            return statements.get(definition);
        else
            return null;
    }

    public final void removeCursor(QueryResult option )
    {
        CommonUtils.assertTrue( cursors.containsKey(option));
        cursors.remove(option);
    }

    public final void addCursor(QueryResult option, QueryContext value)
    {
        CommonUtils.assertTrue( cursors.containsKey(option) == false );
        cursors.put(option, value);
    }

    public final QueryContext getCursor(QueryResult options )
    {
        if ( cursors.containsKey(options))
        {
            QueryContext retVal = cursors.get(options);
            
            // A stored context is brought in line with the statement carried by the lookup key,
            // since an equal key may carry different CursorOptions than the one it was added with.
            if ( options.getStatement().equals(retVal.getOptions()) == false )
                retVal.setOptions(options.getStatement());
            
            return retVal;
        }
        else
        {
            return null;
        }
    }
    
    public Table getFirstTable()
    {
        // Needs at least one statement, because get(0) on an empty list throws
        // IndexOutOfBoundsException. Hashtable key order is unspecified, so with several tables
        // the one returned does not follow insertion order.
        return (new ArrayList<Table>(this.statements.keySet())).get(0);
    }    
}
