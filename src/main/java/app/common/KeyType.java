/*
 * Key types keyed by a character. Each constant keeps its char for getCode and registers itself in
 * a HashMap from Character to constant, created on first use.
 */
package app.common;

import java.util.HashMap;

// キータイプ
public enum KeyType {
	RowId('R'),
	Default('D'),
	UniqueKey('U');

	// コードとキータイプのマップ
	private static HashMap<Character, KeyType> codeMap;
	private static HashMap<Character, KeyType> codeMap() {
		if (codeMap == null) {
			synchronized(KeyType.class) {
				if (codeMap == null) {
					codeMap = new HashMap<Character, KeyType>();
				}
			}
		}
		return codeMap;
	}

	private char code;

	KeyType(char c) {
		code = c;
		codeMap().put(c, this);
	}

	public char getCode() {
		return code;
	}

}
