/*
 * Names four process states with no codes attached.
 */
package app.common;

public enum ProcessState {
	INITIALIZING,
	EXECUTING,
	TERMINATING,
	HANDELING_LOGS
	
	
}
