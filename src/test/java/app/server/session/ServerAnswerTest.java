/*
 * Drives the running client through its main form and scripts the test server's next answers: one
 * late answer, one with an unknown command, and a title expression the server evaluates. Each step
 * clicks a control, then polls with await or pass. Both of these advance the main looper while the
 * client works on its own thread. Dialogs are read from Robolectric's shadow list, and boxes()
 * leaves out the cancelable progress dialog so only message boxes are counted.
 */
package app.server.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torrazo.controls.MgTextBox;
import com.torrazo.core.CoreApplication;
import com.torrazo.core.EmptyWindow;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * The user's click on the example's button, answered slowly by the stand-in: the wait indicator
 * shows while the request is under way. Answered with a command the client does not know: the
 * user is told so, and the client unloads its session on the server.
 */
public class ServerAnswerTest extends StandInStart {

	@Test
	public void aSlowAnswerShowsTheWaitAndAnUnknownCommandEndsTheSession() throws Exception {
		startsOver("okhttp", properties(null, null));
		EmptyWindow window = OfflineStartTest.openWindow();
		// Six children means the main form is built; the edit at index 1 and the button at index 4
		// are used below.
		await(() -> window.getForm() != null && window.getForm().getChildCount() == 6);

		// the edit's editor action puts up a wait of its own, which the filter closes, and it goes on
		((MgTextBox) window.getForm().getChildAt(1)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Four 50 ms steps let the edit's own wait open and close, so the progress dialog slot is
		// empty again before the slow request starts.
		pass(200);
		assertNull(CoreApplication.getInstance().getProgressDialog());

		// the button's execoper is answered 3 s late: the filter shows the progress dialog (a second
		// after the request's first 300 ms) and closes it once the answer is in
		server.delayNextAnswer("execoper", 3000);
		window.getForm().getChildAt(4).performClick();
		boolean shown = false;
		// Polls at most 200 steps of 50 ms, 10 s of looper clock, and stops once the dialog has
		// been seen showing and is gone again; shown latches with |=, so a single sighting is
		// enough even though the slot is null afterwards.
		for (int i = 0; i < 200 && !(shown && CoreApplication.getInstance().getProgressDialog() == null); i++) {
			Dialog progress = CoreApplication.getInstance().getProgressDialog();
			shown |= progress != null && progress.isShowing();
			pass(50);
		}
		assertTrue("no progress dialog", shown);
		assertNull(CoreApplication.getInstance().getProgressDialog());

		// an answer with an empty message (no box opens for it) and a command of a type the client
		// does not know: the user sees the code's own error
		long boxes = boxes();
		server.answerNextWith("execoper", "<xml id=\"MGDATA\"><command type=\"verify\" text=\"\" display=\"B\" ack=\"0\" oldid=\"1\"/>"
				+ "<command type=\"zoom\" taskid=\"1\"/></xml>");
		window.getForm().getChildAt(4).performClick();
		await(() -> boxSays("Unknown client targeted command type null"));
		// Exactly one more box: the verify command with empty text opened none, only the
		// unknown-command error did.
		assertEquals(boxes + 1, boxes());
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Unknown client targeted command type null", ((TextView) error.findViewById(android.R.id.message)).getText().toString());

		// closed by the user, the client unloads its session; the server's answer to that (a message
		// of its own, which waits for the user) keeps the client's thread from ending the process
		server.answerNextWith("type=\"unload\"", "<xml id=\"MGDATA\"><command type=\"verify\" text=\"Bye\" display=\"B\" ack=\"0\" oldid=\"1\"/></xml>");
		// Clicking OK dismisses the error; the request carrying the unload command then gets the
		// scripted Bye answer.
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> boxSays("Bye"));
		// The command list is the failure message, so a miss shows everything that was sent.
		assertTrue(server.getCommands().toString(), server.getCommands().contains("<command type=\"unload\"/>"));
	}

	/** A title the server computes (its expression's compute_by "S"): the client asks for it and shows its answer (evaluate.xml). */
	@Test
	public void aTitleTheServerComputesShowsItsValue() throws Exception {
		// The quote inside the argument closes the val attribute that openTaskTitled splices it
		// into, so the element becomes val="AAAA" with an extra compute_by="S".
		EmptyWindow window = openTaskTitled("AAAA\" compute_by=\"S");
		await(() -> "Totals".equals(String.valueOf(window.getTitle())));
		// At least one evaluate command shows the client asked the server for the title's value.
		assertTrue(server.getCommands().toString(), server.getCommands().stream().anyMatch(c -> c.startsWith("<command type=\"evaluate\"")));
	}

	/** How many boxes were shown (a slow request's wait is none). */
	private static long boxes() {
		// Counts every dialog shown so far in the test, so callers compare two counts rather than
		// an absolute number.
		return ShadowDialog.getShownDialogs().stream().filter(d -> !(d instanceof com.torrazo.controls.ProgressDialog.Cancelable)).count();
	}

	/** Runs the main looper's clock on by the given time, as it passes. */
	private static void pass(long millis) throws InterruptedException {
		// Advances in 50 ms steps, each moving the looper clock and sleeping the same real time so
		// the client's thread keeps pace; a length that is not a multiple of 50 rounds up, e.g.
		// 120 runs three steps, 150 ms.
		for (long t = 0; t < millis; t += 50) {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}
}
