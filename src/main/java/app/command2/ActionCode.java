/*
 * Maps single-character codes to action kinds. Each constant passes its character, widened to an
 * int, to its constructor, which registers the constant in a shared sparse array that fromCode
 * reads back.
 */
package app.command2;

import android.util.SparseArray;

public enum ActionCode{

	ABORT ( 'A'),
	OPEN_URL ('P'),
	VERIFY ('V'),
	ENHANCED_VERIFY ('E'),
	RESULT ('S'),
	ADD_RANGE ('R'),
	CLIENT_REFRESH ('C'),
	ADD_LOCATE ('L'),
	ADD_SORT ('T'),
	RESET_RANGE ('G'),
	RESET_LOCATE ('O'),
	RESET_SORT ('U');

	private ActionCode(int code) {
		getCodesByValue().put(code, this);
	}

	// filled lazily, because the constants register themselves before static initialization
	private static SparseArray <ActionCode> codesByValue;
	private static SparseArray <ActionCode > getCodesByValue(){
		if (codesByValue==null){
			synchronized (ActionCode.class){
				if (codesByValue==null){
					codesByValue = new SparseArray <ActionCode >();
				}
			}
		}
		return codesByValue;
	}

	/**
	 * Returns null for a code that no constant registered.
	 */
	public static ActionCode fromCode(int code){
		return getCodesByValue().get(code);
	}

}
