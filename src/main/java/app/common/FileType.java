/*
 * File types keyed by a character code that is stored as an int. Each constant registers itself in
 * a SparseArray created on first use, and getCode returns 'X' as 88 and 'C' as 67.
 */
package app.common;

import android.util.SparseArray;

// ファイルタイプ
public enum FileType {
	XML('X'),
	CLIENT_FILE('C');

	// コードとファイルタイプのマップ
	private static SparseArray<FileType> codeMap;
	private static SparseArray<FileType> codeMap() {
		if (codeMap == null) {
			synchronized(FileType.class) {
				if (codeMap == null) {
					codeMap = new SparseArray<FileType>();
				}
			}
		}
		return codeMap;
	}

	private int code;

	FileType(int code) {
		this.code = code;
		codeMap().put(code, this);
	}

	public int getCode() {
		return code;
	}

}
