package app.core.common;

/**
 * Calendar tables of the date checks.
 */
public class DateTables
{
	/**
	 * Days of a common year up to the end of each month, by month number (January is 1); entry 0 is
	 * 0.
	 */
	public static final int[] cumulativeDays = { 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334, 365 };
}
