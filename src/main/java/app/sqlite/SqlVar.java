/*
 * Describes one bound or result value: its name, type, length, affinity, conversion mode, null
 * indicator and the data itself.
 */
package app.sqlite;

import app.db.schema.DbField;

public class SqlVar 
{

	/**
	 * Overwrites only type, names, length, affinity and flags; dataValue, dataPtr, typeMode, scale
	 * and precision keep their values.
	 */
	public final void resetToRowid() {
		this.sqlVarType = SqlType.SQL3TYPE_ROWID;
		this.varName = "SQL3TYPE_ROWID";
		this.length = 4;
		this.affinity = AffinityType.TYPE_AFFINITY_INTEGER;
		this.nullInd = 0;
		this.indicator = -1;
		this.isUnsigned = false;
		this.sqlNameVar = "rowid";
	}

	
	public String sqlNameVar;
	
	
	public SqlType sqlVarType;


	public String varName;
	

	public int length;
	

	public AffinityType affinity;
	

	public ConvertType typeMode;
	

	public int nullInd;
	

	public int indicator;
	

	public boolean isUnsigned;
	

	public boolean isNullable;
	

	public int scaleVar;
	

	public int precisionVar;
	

	public DbField rangeVar;
	

	public Object dataValue;
	

	public Object dataPtr;
}
