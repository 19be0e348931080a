/*
 * Checks that decodeUrl keeps an unfinished percent escape as text and joins escaped UTF-8 bytes
 * into one character, and that readAll passes on a read's IOException.
 */
package app.http;

import static org.junit.Assert.assertEquals;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class UrlCodecTest {

	@Test
	public void aPercentSignAtTheEndIsKeptAsItIs() {
		assertEquals("100%", UrlCodec.decodeUrl("100%", Xml.Encoding.UTF_8));
		// %4 has only one hex digit, so it stays.
		assertEquals("a%4", UrlCodec.decodeUrl("a%4", Xml.Encoding.UTF_8));
	}

	@Test
	public void escapedUtf8BytesDecodeToOneCharacter() {
		// %C3%A9 are the two UTF-8 bytes of é, and + becomes a space.
		assertEquals("Caf\u00e9 1.xml", UrlCodec.decodeUrl("Caf%C3%A9+1.xml", Xml.Encoding.UTF_8));
	}

	@Test(expected = IOException.class)
	public void aReadErrorIsNotTakenForTheEndOfTheBody() throws Exception {
		// three bytes arrive, then the connection breaks
		UrlCodec.readAll(new InputStream() {
			int n;

			@Override
			public int read() throws IOException {
				if (n++ < 3)
					return 'a';
				throw new IOException("connection reset");
			}
		});
	}
}
