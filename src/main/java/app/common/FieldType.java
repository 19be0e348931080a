/*
 * Lists stored field types, each keeping its character code and registering itself in a
 * SparseArray so fromCode turns a code back into a constant, or null.
 */
package app.common;

import android.util.SparseArray;

public enum FieldType {
	NONE ('\40'),// 32
	ALPHA ('A'),
	NUMERIC ('N'),
	DATE ('D'),
	TIME ('T'),
	BOOLEAN ('B'),
	MEMO ('M'),
	BLOB ('O'),
	BLOB_VECTOR ('V'),
	UNICODE ('U'),
	SKIP ('0'),
	DOTNET ('E');

	
    /**
     * No initializer here: constants are built before static initializers run, so an explicit null
     * would erase their entries.
     */
    private static SparseArray<FieldType> codeMap;

    private int code; 
	
	FieldType(int code) {
	  this.code = code;
      Integer i = new Integer(code);
      getCodeMap().put(i, this);		
	}
	
	private static SparseArray<FieldType> getCodeMap() {
		if (codeMap == null) 
			synchronized(FieldType.class) {
				if (codeMap == null)
					codeMap = new SparseArray<FieldType>();
			}
		return codeMap;
	}
	
    public int getCode() {
        return code;
    }
    
    public static FieldType fromCode(int code)
    {
        return getCodeMap().get(code);
    }
}
