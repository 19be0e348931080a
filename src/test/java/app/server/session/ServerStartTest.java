/*
 * Two full starts, one per HTTP library, checked on what the test server recorded: custom headers
 * and URL parameters on the first three requests, the arguments property, and the commands a
 * component program sends.
 */
package app.server.session;

import static org.junit.Assert.assertEquals;

import app.client.ClientManager;

import com.torrazo.core.CoreApplication;
import com.torrazo.core.EmptyWindow;

import java.io.File;

import org.junit.Test;

import server.AppServerStandIn;

/**
 * The client's start against the stand-in application server: execution properties from a file,
 * the two handshakes and the initial request.
 */
public class ServerStartTest extends StandInStart {

	/**
	 * Also: an app's custom header and URL parameter, added once its settings are read, reach its requests;
	 * its arguments reach the initial request whole.
	 */
	@Test
	public void startsOverOkHttp() throws Exception {
		File properties = properties(null, "<property key=\"arguments\" val=\"-Afirst,-Asecond\"/>");
		library("okhttp");
		// The properties are parsed before the custom header and parameter are added, the order
		// this test covers; startsOver then starts the client from the same file.
		ClientManager.getInstance().parseArguments(new String[] { "/ini=" + properties.getPath() });
		CoreApplication.getInstance().addCustomHeaderToRequest("Xtag", "t1");
		CoreApplication.getInstance().addCustomURLParameter("tag", "p1");
		startsOver("okhttp", properties);
		assertCustomHeader();
		// Indices 0 to 2 are handshake 1, handshake 2 and the initial request; each must carry
		// tag=p1.
		for (AppServerStandIn.Request request : server.getRequests().subList(0, 3)) // handshakes 1, 2, initial
			assertEquals("p1", request.params.get("tag"));
		// The comma-separated value reaches the initial request unsplit.
		assertEquals("-Afirst,-Asecond", server.getRequests().get(2).params.get("arguments"));
	}

	/**
	 * Also: Apache httpclient's requests carry the custom header (their own header code); the program
	 * Components (initial-Components.xml) starts the main program of each of its components: the
	 * second one's task prefix runs its handler on the server; a click on the form's button then runs the
	 * handler of the window's task.
	 */
	@Test
	public void startsOverApache() throws Exception {
		// The library is set before the header is added; start sets it again to the same value.
		library("apache");
		CoreApplication.getInstance().addCustomHeaderToRequest("Xtag", "t1");
		startsOver("apache", properties(null, "<property key=\"prgname\" val=\"Components\"/>"));
		assertCustomHeader();
		EmptyWindow window = OfflineStartTest.openWindow();
		await(() -> window.getForm() != null && window.getForm().getChildCount() == 1);
		// taskid 9 comes from the second component's task prefix and arrives before any click.
		await(() -> server.getCommands().stream().anyMatch(c -> c.startsWith("<command type=\"execoper\" taskid=\"9\"")));
		window.getForm().getChildAt(0).performClick();
		// The button click sends execoper for taskid 1, the window's task.
		await(() -> server.getCommands().stream().anyMatch(c -> c.startsWith("<command type=\"execoper\" taskid=\"1\"")));
	}
}
