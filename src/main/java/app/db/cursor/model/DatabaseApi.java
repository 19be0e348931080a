/*
 * Declares the calls a database back end offers the cursor layer: transactions, opening,
 * searching, looking up, binding and releasing tables, batch execution, and per-row read, fetch,
 * refresh, insert, update, delete and row locking. Table-level calls name a Table with an
 * Annotation and index name, while row-level calls act on a QueryContext.
 */
package app.db.cursor.model;

import app.common.AccessMode;
import app.common.FieldType;
import app.common.LockMode;
import app.common.RecoveryMode;
import app.db.schema.Annotation;
import app.db.schema.DbField;
import app.db.schema.Table;
import com.prirara.java.elemnts.Holder;

import java.io.FileNotFoundException;
import java.util.List;

/**
 * Interface for database Api communicators
 */
public interface DatabaseApi {
    /**
     * Every operation reports its outcome as an ErrorCode. Operations on an open cursor take the
     * QueryContext passed to register.
     */
    ErrorCode executeTransaction(int code);

    ErrorCode duplicate(QueryContext context);

    ErrorCode register(QueryContext context, Annotation index);

    ErrorCode release(Table table);

    ErrorCode bind(Table master, Table child, Annotation masterIndex);

    ErrorCode search(Table table, Annotation index,String idxName);

    /**
     * Besides the returned code, open can throw FileNotFoundException, the only checked exception
     * declared in this interface.
     */
    ErrorCode open(
            Table table, Annotation ind,
            String idxName, AccessMode accessMode, LockMode lockMode, RecoveryMode recoveryMode, List<Table> sortFiles)
            throws FileNotFoundException;

    ErrorCode executeBatch(Annotation table, String indBounds, FieldType[] colTypes, Holder<Object[]> data, DbField[] fields);

    ErrorCode getErrorLocation(Annotation index, boolean detailed, Holder<Integer> errCode, Holder<String> desc);

    ErrorCode openDataSource(String s, Holder<String> holder);

    ErrorCode lookup(Table table, Annotation index,String idxName);

    ErrorCode read(QueryContext context);

    ErrorCode refresh(QueryContext context);

    ErrorCode update(QueryContext context);

    ErrorCode remove(QueryContext context);

    ErrorCode delete(QueryContext context);

    ErrorCode fetch(QueryContext context);

    ErrorCode insert(QueryContext context);

    ErrorCode lockRow(QueryContext ctxt);
    ErrorCode unlockRow(QueryContext ctxt);

}
