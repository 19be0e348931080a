/*
 * Holds one value taken from the system properties once, when the class initializes.
 */
package app.common;

public final class Constants {

	/** The line separator of this system, as DeviceInfo.lineSeparator. */
	public static final String LINE_SEP = System.getProperty("line.separator");
}
