package app.server.session;

import static org.junit.Assert.assertTrue;

import com.torrazo.core.EmptyWindow;

import org.junit.Test;

import server.AppServerStandIn;

/**
 * The flow monitor, turned on by the server (its flwmtr_config), records a button's event and the
 * handler that runs for it, and the next request carries the records.
 */
public class FlowMonitorTest extends StandInStart {

	@Test
	public void aButtonsEventAndHandlerReachTheNextRequest() throws Exception {
		startsOver("okhttp", properties(null, null));
		EmptyWindow window = OfflineStartTest.openWindow();
		await(() -> window.getForm() != null && window.getForm().getChildCount() == 6);
		server.answerNextWith("execoper", "<xml id=\"MGDATA\"><flwmtr_config task=\"1\" taskflw=\"1\" flwop=\"1\" enabled=\"1\"/></xml>");
		window.getForm().getChildAt(4).performClick(); // the stand-in's answer to the button turns the monitor on
		// Waiting for the first execoper before the second click keeps the two requests apart, so
		// the monitor is on when the second event runs.
		await(() -> server.getCommands().stream().filter(c -> c.contains("execoper")).count() == 1);
		window.getForm().getChildAt(4).performClick();
		await(() -> server.getCommands().stream().filter(c -> c.contains("execoper")).count() == 2);
		// the request with the second click's execoper: the event (internal 2005, "HI_") and its handler
		AppServerStandIn.Request request = server.getRequests().stream()
				.filter(r -> r.data != null && r.data.contains("execoper")).reduce((first, second) -> second).get();
		// All four records are required, and each failed check names the missing record.
		for (String record : new String[] { "Starts HI_ Event", "Starts handling event HI_", "Ends handling event HI_", "Ends EventHI_" })
			assertTrue(record, request.data.contains(record));
	}
}
