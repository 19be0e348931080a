/*
 * Query builder whose write-mode options always carry both the INSERT and DELETE flags, whatever
 * the context's writing state. QueryBuilder, by contrast, drops DELETE and adds INSERT only while
 * writing.
 */
package app.query.build;

import app.db.cursor.model.CursorFlag;
import app.db.cursor.model.CursorOptions;
import app.form.edit.WriteNode;

public class InsertQueryBuilder extends QueryBuilder
{

    public InsertQueryBuilder(WriteNode dataView)
    {
        super(dataView);
    }

    @Override
    protected void applyInsertFlag(CursorOptions options)
    {
        options.addFlag(CursorFlag.INSERT);
    }

    @Override
    protected void applyDeleteFlag(CursorOptions options)
    {
        options.addFlag(CursorFlag.DELETE);
    }
}
