/*
 * Feeds XML fragments shaped like the server's answer through the shared ClientManager reader into
 * a fresh MGData. It then reads the outcome back from the colour table, environment, settings and
 * font table that it reaches through ClientManager. Each test sends only its own fragment and
 * checks objects held by singletons, so each assertion depends on what that test's receive call
 * just stored.
 */
package com.torrazo.unipaas.env;

import static org.junit.Assert.assertEquals;

import app.client.ClientManager;
import app.gui.subform.MGData;
import app.gui.subform.TaskSlots;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The env tag, the colour and font tables and the environment settings as the server sends them inside its answer, read by MGData. */
@RunWith(RobolectricTestRunner.class)
public class EnvTablesTest {

	/**
	 * Wraps the fragment in an MGDATA xml element and loads it into the singleton's reader, then
	 * lets a new MGData parse it through fillData with a new, empty TaskSlots.
	 */
	private static void receive(String tables) {
		ClientManager.getInstance().getXmlReader().load("<xml id=\"MGDATA\">" + tables + "</xml>");
		new MGData(0, null, false).fillData(new TaskSlots());
	}

	@Test
	public void colorsByIndexWithTheDefaultEntryForTheRest() {
		receive("<env defaultColor=\"2\"/><colortable colortableId=\"1\">"
				+ "<color id=\"1\" val=\"00FF0000N000000FFN\"/>"
				+ "<color id=\"2\" val=\"0000FF00N80000000N\"/>"
				+ "</colortable>");
		ColorTable table = app.bridge.ClientManager.getApplTable();
		MgColor back = table.getBackgroundColor(1);
		assertEquals(255, back.getBlue());
		assertEquals(0, back.getRed());
		assertEquals(255, back.getAlpha());
		assertEquals(255, table.getForegroundColor(1).getRed());
		// index 0 (no colour) and an index past the table take the default entry
		assertEquals(255, table.getBackgroundColor(0).getGreen());
		assertEquals(127, table.getForegroundColor(7).getAlpha());
	}

	@Test
	public void colorsSetAtAnIndexAreReadBackAsForegroundAndBackground() {
		receive("<colortable colortableId=\"1\"><color id=\"1\" val=\"00FFFFFFN00000000N\"/></colortable>");
		ColorTable table = app.bridge.ClientManager.getApplTable();
		// The asserts that follow show the argument order: RED is read back as the foreground and
		// BLUE as the background, replacing the colours received for index 1.
		table.setColors(1, android.graphics.Color.RED, android.graphics.Color.BLUE);
		assertEquals(255, table.getForegroundColor(1).getRed());
		assertEquals(0, table.getForegroundColor(1).getBlue());
		assertEquals(255, table.getBackgroundColor(1).getBlue());
		assertEquals(0, table.getBackgroundColor(1).getRed());
	}

	@Test
	public void settingsAfterLocalFlagsAreApplied() {
		receive("<env local_flags=\"1\" defaultColor=\"3\"/>");
		app.env.config.Environment2 env = ClientManager.getInstance().getEnvironment();
		// The flag value "1" is checked as the character '1', and the defaultColor sent on the
		// same env tag is checked as 3.
		assertEquals(true, env.hasLocalFlag('1'));
		assertEquals(3, env.getDefaultColor());
	}

	@Test
	public void settingValueIsReadUnescaped() {
		receive("<environment><param name=\"[MAGIC_LOGICAL_NAMES]Greeting\" value=\"say \\qhi\\q \\l1\\g\"/></environment>");
		// The expected text shows the escapes the reader undoes: \q becomes a double quote, and \l
		// and \g become < and >.
		assertEquals("say \"hi\" <1>", ClientManager.getInstance().getEnvironmentSettings().get2("[MAGIC_LOGICAL_NAMES]Greeting"));
	}

	@Test
	public void fontsByNumberWithTheDefaultFontForTheRest() {
		receive("<fonttable><font id=\"4\" height=\"10\" typeFace=\"Arial\" charSet=\"0\" style=\"BI\" orientation=\"0\"/></fonttable>");
		FontTable fonts = app.bridge.ClientManager.getEnvironment();
		// The only font sent has id 4, yet number 1 is expected to return it; number 2, with
		// nothing sent for it, gives the default face.
		Font2 font = fonts.getFont(1);
		assertEquals("Arial", font.getFaceName());
		assertEquals(10, font.getHeight());
		assertEquals(Font2.FontAttribute.FontAttributeBold.getValue() | Font2.FontAttribute.FontAttributeItalic.getValue(),
				font.getAttributes());
		assertEquals("MS Sans Serif", fonts.getFont(2).getFaceName());
	}
}
