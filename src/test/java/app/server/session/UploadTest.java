/*
 * Opens a task whose title expression uploads the example readme file and shows the server's
 * status, then compares the server's stored upload with that file.
 */
package app.server.session;

import static org.junit.Assert.assertArrayEquals;

import com.torrazo.core.EmptyWindow;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** A file an expression uploads (operation 562) reaches the server, and the server's status byte is the value. */
public class UploadTest extends StandInStart {

	@Test
	public void aFileIsUploadedWithItsStatus() throws Exception {
		// the status as text (43, picture "1") of 562 from "stubs/server/example/files/readme.txt" to "up.txt"
		EmptyWindow upload = openTaskTitled("ACsAAAAAAjIAAAAAAAwAAAAAACVzdHVicy9zZXJ2ZXIvZXhhbXBsZS9maWxlcy9yZWFkbWUudHh0AAwAAAAAAAZ1cC50eHQADAAAAAAAATE=");
		// A title of 0 is the status the server returned for the upload.
		await(() -> "0".equals(String.valueOf(upload.getTitle())));
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/example/files/readme.txt").toPath()),
				server.getUploads().get("up.txt"));
	}
}
