package app.server.session;

import static org.junit.Assert.assertTrue;

import app.cache.store.CacheManager;

import com.torrazo.core.CoreApplication;
import com.torrazo.core.EmptyWindow;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Shadows;

import server.AppServerStandIn;

/**
 * With LogClientSequenceForActivityMonitor=Y, the main program's Exit stores what the flow monitor
 * recorded in the activity log (CS<context>.log in the cache's uniRIACache folder); a log the server
 * did not take goes to it at the next start, after the initial answer, and is then deleted; other files
 * in that folder stay.
 */
public class ActivityLogTest extends StandInStart {

	@Test
	public void theExitsLogIsStoredAndSentAtTheNextStart() throws Exception {
		String logged = "<property key=\"LogClientSequenceForActivityMonitor\" val=\"Y\"/>";
		startsOver("okhttp", properties(null, logged));
		EmptyWindow window = OfflineStartTest.openWindow();
		// The main form counts as shown once it has six controls, and only then is its child 4
		// clicked.
		await(() -> window.getForm() != null && window.getForm().getChildCount() == 6);
		server.answerNextWith("execoper", "<xml id=\"MGDATA\"><flwmtr_config task=\"1\" taskflw=\"1\" flwop=\"1\" enabled=\"1\"/></xml>");
		window.getForm().getChildAt(4).performClick(); // the stand-in's answer to the button turns the monitor on
		await(() -> server.getCommands().stream().anyMatch(c -> c.contains("execoper")));
		server.answerNextWith("magicevent=\"14\"", "<RIA_ERROR_RESPONSE><xmlerr><errmsg>Down</errmsg><errcode>-999</errcode><server>appsrv</server></xmlerr>");
		Shadows.shadowOf(window).clickMenuItem(11);
		await(() -> boxSays("-999")); // the Exit's request failed: its box
		// The log's name carries the context 1001; notes.txt is written beside it to show that
		// only the log is deleted after sending.
		File log = new File(CacheManager.getUniRiaCacheDir(), "CS1001.log"), other = new File(log.getParent(), "notes.txt");
		assertTrue(log.isFile());
		Files.write(other.toPath(), "kept".getBytes(StandardCharsets.UTF_8));

		server.stop(); // the server's and the app's restart
		server = new AppServerStandIn(new File("stubs/server/example"), 0);
		server.start();
		// These calls restart the app's state, so the second start finds the cache folder as the
		// first one left it.
		CoreApplication.getInstance().ClearOldData();
		CoreApplication.getInstance().CreateApp();
		startsOver("okhttp", properties(null, logged));
		await(() -> !log.exists());
		// The sent log is recognized by the Exit Event record in a request's data.
		assertTrue(server.getRequests().stream().anyMatch(r -> r.data != null && r.data.contains("Exit Event")));
		assertTrue(other.exists());
	}
}
