/*
 * Numbers start modes 0 to 3; each constant keeps its code and registers in a SparseArray, so
 * fromCode maps a stored number back to its constant or returns null.
 */
package app.common;

import android.util.SparseArray;

/**
 * StartMode enumerator
 */
public enum StartMode {
	NONE (0),
	/** task will start from current locate */
	CURRENT_LOCATION (1),
	USE_TASK_LOCATE (2),
	/** task will start from first record */
	FIRST_RECORD (3);   
	 
    /**
     * Declared without initializer so the entries added by the constructors survive class
     * initialization.
     */
    private static SparseArray<StartMode> codeMap;

    private int code; 
	
	StartMode(int code) {
	  this.code = code;
      getCodeMap().put(code, this);
		
	}
	
	private static SparseArray<StartMode> getCodeMap() {
		if (codeMap == null) 
			synchronized(StartMode.class) {
				if (codeMap == null)
					codeMap = new SparseArray<StartMode>();
			}
		return codeMap;
	}
	
    public int getCode() {
        return code;
    }
    
    public static StartMode fromCode(int code)
    {
        return getCodeMap().get(code);
    }

}
