/*
 * Two fixed arrays of names of equal width that StringChunks reads; each name's array index is its
 * day or month number.
 */
package app.common;

/**
 * The English day and month names StringChunks hands out before it is given text: the same
 * 10-character slots as MessageCatalog's DAYS_PTR and MONTHS_PTR, slot 0 a placeholder, so that
 * indexes 1 to 7 are Sunday to Saturday and 1 to 12 are January to December.
 */
final class ChunkDefaults {

	/**
	 * Eight entries: slot 0 and then seven days, each padded with spaces to ten characters.
	 */
	static final String[] lines = {
		"   ", "Sunday    ", "Monday    ", "Tuesday   ", "Wednesday ", "Thursday  ", "Friday    ",
		"Saturday  "
	};

	static final String[] pages = {
		"", "January   ", "February  ", "March     ", "April     ", "May       ", "June      ",
		"July      ", "August    ", "September ", "October   ", "November  ", "December  "
	};
}
