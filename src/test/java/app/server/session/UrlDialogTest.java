package app.server.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** A mandatory execution property missing (server) and no URL known elsewhere: the start asks for the URL. */
public class UrlDialogTest extends StandInStart {

	@Test
	public void aMissingKeyShowsTheUrlDialog() throws Exception {
		start("okhttp", properties("server", null));
		await(() -> ShadowDialog.getLatestDialog() != null);
		TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals("Please enter the application URL:", message.getText().toString());
		assertTrue(server.getRequests().isEmpty());
	}
}
