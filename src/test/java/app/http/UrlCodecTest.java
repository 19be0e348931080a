/*
 * Checks that decodeUrl keeps an incomplete percent escape as written and turns a plus into a
 * space and two escaped UTF-8 bytes into one character.
 */
package app.http;

import static org.junit.Assert.assertEquals;

import android.util.Xml;

import org.junit.Test;

public class UrlCodecTest {

	@Test
	public void aPercentSignAtTheEndIsKeptAsItIs() {
		assertEquals("100%", UrlCodec.decodeUrl("100%", Xml.Encoding.UTF_8));
		assertEquals("a%4", UrlCodec.decodeUrl("a%4", Xml.Encoding.UTF_8));
	}

	@Test
	public void escapedUtf8BytesDecodeToOneCharacter() {
		assertEquals("Caf\u00e9 1.xml", UrlCodec.decodeUrl("Caf%C3%A9+1.xml", Xml.Encoding.UTF_8));
	}
}
