/*
 * Checks that TextUtils.convertIfNeeded reduces RTF to plain text: each \par becomes one line
 * break, and the CR LF after a \par adds none.
 */
package app.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rich text as the client shows it in text mode: RtfParser reduces it to plain text. */
@RunWith(RobolectricTestRunner.class)
public class RtfParserTest {

	@Test
	public void paragraphsWrittenOnSourceLinesGiveOneLineBreakEach() {
		assertEquals("one\ntwo\nthree", TextUtils.convertIfNeeded("{\\rtf1 one\\par\r\ntwo\\par three}"));
	}
}
