/*
 * Carries one field's name, sizes, null flag, blob kind and value, plus links to its table, schema
 * field, SqlVar and query.
 */
package app.sqlite;

import app.common.FieldType2;
import app.db.cursor.model.QueryContext;
import app.db.schema.DbField;
import app.db.schema.Table;

public class SqlField 
{
	public String fieldName;

	public int sizeA;


	public FieldType2 blobKind;
	

	public int sizeB;
	

	public int sizeC;
	

	public int sizeD;
	

	public int sizeE;


	public boolean nullFlag;


	public Table dataType;


	public DbField range;


	public SqlVar column;


	public Object value;
	

	public QueryContext cursorRef;
	

	/**
	 * All three blob kinds count as blobs; a null blobKind gives false.
	 */
	public boolean isBlob() {
		return (blobKind == FieldType2.BLOB || blobKind == FieldType2.ANSI_BLOB || blobKind == FieldType2.UNICODE_BLOB);
	}
}
