/*
 * Starts without the server property, then answers the URL dialog twice through enterUrl: first
 * with a path that does not exist, then with the rewritten properties file.
 */
package app.server.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.torrazo.core.R;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * A mandatory execution property missing (server) and no URL known elsewhere: the start asks for the URL.
 * A URL that fails asks again; the properties fetched from the next one start the program.
 */
public class UrlDialogTest extends StandInStart {

	@Test
	public void aMissingKeyShowsTheUrlDialog() throws Exception {
		start("okhttp", properties("server", null));
		await(() -> boxSays("Please enter the application URL:"));
		TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals("Please enter the application URL:", message.getText().toString());
		// No request goes out while the URL is unknown.
		assertTrue(server.getRequests().isEmpty());

		File properties = properties(null, null);
		// Appending .missing points at a file that does not exist, which brings up the Application
		// not found box.
		AlertDialog first = enterUrl("file://localhost" + properties.getPath() + ".missing");
		await(() -> boxSays("Application not found"));
		message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertTrue(message.getText().toString(), message.getText().toString().startsWith("Application not found"));
		enterUrl("file://localhost" + properties.getPath());
		await(() -> !server.getRequests().isEmpty()); // handshake 1: the start went on
	}

	private static AlertDialog enterUrl(String url) {
		// Takes the latest dialog as the URL dialog, fills its UrlID field and presses the
		// positive button; the dialog is returned for later checks.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.UrlID)).setText(url);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return dialog;
	}
}
