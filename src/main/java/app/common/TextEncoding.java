/*
 * Maps encoding codes to constants through a SparseArray; the codes are digit characters, so
 * fromCode expects 48 for UNKNOWN through 51 for BINARY, not 0 through 3.
 */
package app.common;

import android.util.SparseArray;

public enum TextEncoding {
	UNKNOWN ('0'),
	ANSI ('1'),
	UNICODE ('2'),
	BINARY ('3');
	
    private static SparseArray<TextEncoding> codeMap;

    private int code; 
	
	private TextEncoding(int code) {
	  this.code = code;
      getCodeMap().put(code, this);
	}
	
	private static SparseArray<TextEncoding> getCodeMap() {
		if (codeMap == null) 
			synchronized(TextEncoding.class) {
				if (codeMap == null)
					codeMap = new SparseArray<TextEncoding>();
			}
		return codeMap;
	}
	
    public int getCode() {
        return code;
    }
    
    public static TextEncoding fromCode(int code)
    {
        return getCodeMap().get(code);
    }


}
