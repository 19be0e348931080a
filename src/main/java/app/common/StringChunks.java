/*
 * Splits a string into 10-character slices cached in static arrays. splitLines fills slots 1 to 7
 * and splitPages fills slots 1 to 12, with slot 0 taken from ChunkDefaults. Once slot 0 holds a
 * value, later calls return the cached array whatever they are passed. Null input copies the
 * defaults into every slot.
 */
package app.common;

public class StringChunks {

	private static String[] lineChunks = new String[8];
	private static String[] pageChunks = new String[13];

	public static String[] splitLines(String values) {

		int index;
		int upper;
		if (lineChunks[0] == null) {
			int i;
			if (values == null) {
				for (i = 0; i < lineChunks.length; i++) {
					lineChunks[i] = app.common.ChunkDefaults.lines[i];
				}
				return lineChunks;
			}
			lineChunks[0] = app.common.ChunkDefaults.lines[0];
			for (index = 1; index < lineChunks.length; index++) {
				upper = index * 10;
				// The slice that reaches the end of the input is space-padded to 10. Later slots
				// start past the end and are filled with spaces only.
				if (upper >= values.length()) {
					// For a 15-character input, slot 1 gets characters 0 to 9, and slot 2 gets the
					// last five plus five spaces. Slot 3 onward gets ten spaces. An input of
					// exactly 10 characters fills slot 1 with no padding.
					upper = index - 1;
					upper *= 10;
					lineChunks[index] = values.substring(Math.min(upper, values.length()));
					while (10 - lineChunks[index].length() > 0) {
						lineChunks[index] += " ";
					}
				} else {
					lineChunks[index] = values.substring((index - 1) * 10, upper);
				}
			}
		}
		return lineChunks;
	}

	public static String[] splitPages(String values2) {
		int index;
		int upper;
		if (pageChunks[0] == null) {
			int i;
			if (values2 == null) {
				for (i = 0; i < pageChunks.length; i++) {
					pageChunks[i] = app.common.ChunkDefaults.pages[i];
				}
				return pageChunks;
			}
			pageChunks[0] = app.common.ChunkDefaults.pages[0];
			// Same slicing as splitLines, over twelve slots.
			for (index = 1; index < pageChunks.length; index++) {
				upper = index * 10;
				if (upper >= values2.length()) {
					upper = index - 1;
					upper *= 10;
					pageChunks[index] = values2.substring(Math.min(upper, values2.length()));
					while (10 - pageChunks[index].length() > 0) {
						pageChunks[index] += " ";
					}
				} else {
					pageChunks[index] = values2.substring((index - 1) * 10, upper);
				}
			}
		}
		return pageChunks;
	}
}
