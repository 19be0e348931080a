/*
 * Maps one-character task-type codes, such as 'P' for PROGRAM and '.' for DOT_NET, to constants
 * through a SparseArray filled during construction; fromCode returns null for unknown codes.
 */
package app.common;

import android.util.SparseArray;

public enum TaskType {
	PROGRAM ('P'), SUB_TASK ('T'), BY_EXP ('E'), BY_NAME ('B'), REMOTE ('R'), COM ('C'), OS_COMMAND ('O'), UDP ('U'), WEB_S('W'), WEB_S_LITE ('L'),  DOT_NET('.');
	private static SparseArray<TaskType> codeMap;
	
	private TaskType(int code) {
		getCodeMap().put(code, this);

	}
	private static SparseArray<TaskType> getCodeMap() {
		if (codeMap == null) 
			synchronized(TaskType.class) {
				if (codeMap == null)
					codeMap = new SparseArray<TaskType>();
			}
		return codeMap;
	}

    public static TaskType fromCode(int code) {
        return getCodeMap().get(code);
    }
}
