package app.data.view;

import static org.junit.Assert.assertTrue;

import app.client.ClientManager;
import app.common.FieldType;
import app.common.FieldType2;

import com.prirara.java.elemnts.Holder;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Values read from a record's binary buffer, in the environment's encoding as at the start. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {

	@Test
	public void aBlobOfTwoSpansIsReadWhole() {
		app.bridge.ClientManager.setFormEventHandler(ClientManager.getInstance().getEnvironment());
		// a span count of 2, a full span (FFFF, 32767 bytes), then 0000 and the last span
		StringBuilder blob = new StringBuilder(BlobType.typePrefix(BlobType.ansiCode));
		while (blob.length() < 32767)
			blob.append('a');
		String buffer = "\u0002\u0000FFFF" + blob + "00000003xyz";
		String text = (String) Record.readValue(buffer.getBytes(StandardCharsets.ISO_8859_1), FieldType.BLOB, 0,
				FieldType2.ANSI_BLOB, new Holder<>(0));
		assertTrue(text != null && text.equals(BlobType.stripPrefix(blob.toString()) + "xyz"));
	}
}
