/*
 * Enum of object kinds, each registering itself in a SparseArray keyed by its character code.
 */
package app.common;

import android.util.SparseArray;

/**
* 
* Enum for Object Type
*
*/
public enum ObjectType {
	Table('T'),
	View('V'),
	Undefined('U');
	
	private static SparseArray<ObjectType> codeMap;
	
	ObjectType(int value) {
		getCodeMap().put(value, this);
	}
	
	static private SparseArray<ObjectType> getCodeMap() {
		// The map is created lazily because enum constructors run before static field
		// initializers.
		if (codeMap == null) {
			synchronized (ObjectType.class) {
				if (codeMap == null) {
					codeMap = new SparseArray<ObjectType>();
				}
			}
		}

		return codeMap;
	}
}
