/*
 * Scripts an error answer for the client's first request, starts with DisplayGenericError off, and
 * checks that the box that follows shows the server's message.
 */
package app.server.session;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** A server error answer (here to handshake 1) reaches the user as its message. */
public class ServerErrorTest extends StandInStart {

	/** With the generic error display turned off; with it on, the user sees the generic text and the server's code. */
	@Test
	public void aServerErrorReachesTheUser() throws Exception {
		server.answerNextWith("<RIA_ERROR_RESPONSE><xmlerr><errmsg>No program Main</errmsg>"
				+ "<errcode>-999</errcode><server>appsrv</server></xmlerr>");
		start("okhttp", properties(null, "<property key=\"DisplayGenericError\" val=\"N\"/>"));
		await(() -> boxSays("No program Main")); // the client then waits for the user
		TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		// startsWith, because the box may show more text after the server's message.
		assertTrue(message.getText().toString(), message.getText().toString().startsWith("No program Main"));
	}
}
