/*
 * Checks how ValueFormatter.findBestMatch picks an entry of a list for a typed value: an entry
 * that equals the value ignoring case wins over longer entries the value begins, a value that
 * begins exactly one entry gives that entry, and a value that begins several entries with no exact
 * match gives null.
 */
package com.torrazo.unipaas.management.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/**
 * A typed value checked against a field's list of values (FieldValidator.matchList).
 */
public class ValueFormatterTest {

	@Test
	public void exactEntryWinsOverEntriesItOnlyStarts() {
		ArrayList<String> list = new ArrayList<String>(Arrays.asList("Paris Nord", "Paris Est", "Paris"));
		// "paris" equals "Paris" ignoring case, even though it also begins "Paris Nord" and "Paris
		// Est".
		assertEquals("Paris", ValueFormatter.getInstance().findBestMatch(list, "paris"));
		// "paris e" begins only "Paris Est".
		assertEquals("Paris Est", ValueFormatter.getInstance().findBestMatch(list, "paris e"));
		// "par" begins all three entries and equals none, so no single match exists.
		assertNull(ValueFormatter.getInstance().findBestMatch(list, "par"));
	}
}
