package app.data.view;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** The items of a multiple-selection choice that a comma-separated value selects. */
public class DcValuesTest {

	@Test
	public void eachValueOfAListTakesItsOwnPrefixMatch() {
		DcValues items = new DcValues(false, false);
		items.setValues(new String[] { "Apple", "Banana" });
		// "App" matches three characters of Apple, "Ba" two of Banana
		assertArrayEquals(new int[] { 0, 1 }, items.matchIndexes("App,Ba", false, false, null, null, true));
	}
}
