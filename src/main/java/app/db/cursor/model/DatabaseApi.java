package app.db.cursor.model;

import app.common.AccessMode;
import app.common.FieldType;
import app.common.LockMode;
import app.common.RecoveryMode;
import app.db.schema.Annotation;
import app.db.schema.DbField;
import app.db.schema.Table;
import com.prirara.java.elemnts.Holder;

import java.util.List;

/**
 * Interface for database Api communicators
 */
public interface DatabaseApi {
    /**
     * Every operation reports its outcome as an ErrorCode. Operations on an open cursor take the
     * QueryContext passed to openCursor or openCursorOnIndex.
     */
    ErrorCode errorForCode(int code);

    ErrorCode openCursor(QueryContext context);

    ErrorCode openCursorOnIndex(QueryContext context, Annotation index);

    ErrorCode createTable(Table table);

    ErrorCode linkTables(Table master, Table child, Annotation masterIndex);

    ErrorCode createIndex(Table table, Annotation index,String idxName);

    ErrorCode createIndexWithOptions(
            Table table, Annotation ind,
            String idxName, AccessMode accessMode, LockMode lockMode, RecoveryMode recoveryMode, List<Table> sortFiles);

    /**
     * The row is passed as an object array inside a Holder. The field and column-type arrays
     * describe that row.
     */
    ErrorCode insertRow(Annotation table, String indBounds, FieldType[] colTypes, Holder<Object[]> data, DbField[] fields);

    /**
     * Results come back through the Holder arguments, alongside the returned code.
     */
    ErrorCode getIndexInfo(Annotation index, boolean detailed, Holder<Integer> errCode, Holder<String> desc);

    ErrorCode getSchemaText(String s, Holder<String> holder);

    ErrorCode dropIndex(Table table, Annotation index,String idxName);

    ErrorCode closeCursor(QueryContext context);

    ErrorCode fetchNext(QueryContext context);

    ErrorCode fetchPrevious(QueryContext context);

    ErrorCode updateRow(QueryContext context);

    ErrorCode deleteRow(QueryContext context);

    ErrorCode lockRow(QueryContext ctxt);
    ErrorCode unlockRow(QueryContext ctxt);

}
