/*
 * Process-wide static holder for three double values and an initialized flag. Each setter returns
 * the value it stored, so a call can sit inside an expression.
 */
package app.common;

/**
 * Holds static runtime state values
 *
 */
public final class RuntimeState {
	private static double first;
	private static double second;
	private static double third;

	/**
	 * Only markInitialized changes this, and nothing in this class sets it back to false.
	 */
	private static boolean initialized;

	/* getters */
	public static boolean isInitialized() { return initialized; }
	public static double getFirst() {
		return first;
	}
	public static double getSecond() { return second; }
	public static double getThird() { return third; 	}

	/* setters*/
	public static void markInitialized() { initialized = true; }
	public static double setFirst(double value) {
		first = value;
		return value;
	}
	public static double setSecond(double value) {
		second = value;
		return value;
	}
	public static double setThird(double value) {
		third = value;
		return value;
	}
}
