/*
 * Checks that GuiProperty.parse and ScreenOrientation.parse still map lower-case names that
 * contain an 'i' to their constants while the JVM's default locale is Turkish.
 */
package com.torrazo.unipaas.gui;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

/** Style property names in a form's style string, parsed on a device set to Turkish. */
public class GuiPropertyTest {

	@Test
	public void lowerCaseNameWithAnIParsesUnderTurkishLocale() {
		Locale saved = Locale.getDefault();
		// Under tr-TR, String.toUpperCase() and toLowerCase() without a locale map 'i' and 'I' to
		// the dotted and dotless Turkish letters, so "borderwidth" upper-cased this way would
		// become "BORDERWİDTH" and match no constant.
		Locale.setDefault(new Locale("tr", "TR"));
		try {
			assertEquals(GuiProperty.BORDERWIDTH, GuiProperty.parse("borderwidth"));
			assertEquals(ScreenOrientation.PORTRAIT, ScreenOrientation.parse("portrait"));
		} finally {
			// Restores the default locale in finally so that later tests in the same JVM do not
			// run under Turkish, even when an assertion above fails.
			Locale.setDefault(saved);
		}
	}
}
