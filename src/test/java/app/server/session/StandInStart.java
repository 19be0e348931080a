/*
 * Shared base for the server-session tests: each test gets a fresh test server and a reset client
 * application, plus helpers to write an execution properties file, pick the HTTP library, start
 * the client and wait on its results. A typical test calls properties to get a file pointing at
 * the server's port, then start or startsOver, then await on conditions while the client runs on
 * its own thread. The server records every request and command, and the helpers and tests read
 * these back afterwards.
 */
package app.server.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;

import app.bridge.CallbackHub;
import app.cache.store.EncryptedCache;
import app.client.ClientManager;
import app.client.ClientStarter;
import app.connection.ConnectionFactory;
import app.gui.subform.DataManager;
import app.gui.subform.MGData;
import app.gui.subform.Task;
import app.connection.ConnectionMode;

import com.torrazo.core.CoreApplication;
import com.torrazo.core.EmptyWindow;
import com.torrazo.core.SplashScreenActivity;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.util.function.BooleanSupplier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.AppServerStandIn;

/**
 * The client's start against the stand-in application server, started by each test on a free port of
 * 127.0.0.1. Each start is its own test class: the client keeps its state in singletons and its work
 * thread outlives a test, as in one app process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInStart {

	/**
	 * Per-test folder holding the rewritten execution.properties, so tests never write into the
	 * example folder.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Created anew before each test; its getPort is written into the client's settings by
	 * properties.
	 */
	protected AppServerStandIn server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the operating system pick a free port, so the server has to start before
		// properties reads getPort.
		server = new AppServerStandIn(new File("stubs/server/example"), 0);
		server.start();
		// The splash activity is only built, not taken through its lifecycle, and becomes both the
		// main and the current activity.
		SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class).get();
		CoreApplication.getInstance().SetMainAct(activity);
		CoreApplication.getInstance().currentActivity = activity;
		CoreApplication.getInstance().createOkHttpClient();
		CoreApplication.getInstance().ClearOldData(); // singletons of earlier tests go, as on a restart
		CoreApplication.getInstance().CreateApp();
	}

	@After
	public void stopServer() {
		// a client left waiting on a message ends the process once the message closes
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
			dialog.setOnDismissListener(null);
		server.stop();
	}

	protected File properties(String omit, String add) throws Exception {
		String text = new String(Files.readAllBytes(new File("stubs/server/example/execution.properties").toPath()),
				StandardCharsets.UTF_8).replace("127.0.0.1:8765", "127.0.0.1:" + server.getPort());
		if (add != null)
			text = text.replace("</properties>", add + "</properties>");
		if (omit != null)
			text = text.replaceAll("<property key=\"" + omit + "\"[^>]*>", "");
		File file = new File(dir.getRoot(), "execution.properties");
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * Writes the HttpLibrary entry into the application's meta-data through the shadow package
	 * manager; the tests pass okhttp or apache.
	 */
	protected static void library(String library) {
		Shadows.shadowOf(CoreApplication.getInstance().getPackageManager())
				.getInternalMutablePackageInfo(CoreApplication.getInstance().getPackageName())
				.applicationInfo.metaData.putString("HttpLibrary", library);
	}

	/**
	 * Sets the library and grants external storage reading, then starts the client with only the
	 * /ini= argument naming the properties file.
	 */
	protected void start(String library, File properties) throws Exception {
		library(library);
		Shadows.shadowOf(CoreApplication.getInstance()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
		ClientManager.getInstance().startWithArgs(new String[] { "/ini=" + properties.getPath() });
	}

	/** Runs the main looper until the condition holds (the client works on its own thread). */
	public static void await(BooleanSupplier condition) throws Exception {
		// At most 400 rounds of idling the main looper and sleeping 50 ms, about 20 s, before
		// giving up.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// On failure the latest alert dialog's message, or "no dialog", becomes the assertion
		// message, so a failure shows what the client last told the user.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog == null ? "no dialog" : String.valueOf(Shadows.shadowOf(dialog).getMessage()),
				condition.getAsBoolean());
	}

	/** The latest dialog is a box whose message holds the text (not the wait a slow request puts up). */
	protected static boolean boxSays(String text) {
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		// A null dialog, or one without a standard message view such as a progress dialog, gives
		// false.
		TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
		return message != null && message.getText().toString().contains(text);
	}

	/** Handshake 1 gives the context id, the initial answer's cached file reaches the context cache. */
	protected void startsOver(String library, File properties) throws Exception {
		start(library, properties);
		// Waits for both the client sequence 1001 and the readme.txt entry in the context cache,
		// which comes with the initial answer.
		await(() -> ClientManager.getInstance().getClientSequence() == 1001
				&& "/files/readme.txt".equals(ServerSession.getInstance().getContextCache().get("readme.txt")));
		// Request 0 is handshake 1, marked INITIAL; request 2, the initial request, carries the
		// context id 1001 as CTX.
		assertEquals("INITIAL", server.getRequests().get(0).params.get("RICHCLIENT"));
		assertEquals("1001", server.getRequests().get(2).params.get("CTX"));
	}

	/**
	 * The example's online start, then the stand-in's answer to the main form's button: a task whose
	 * window title is the expression (its byte code, Base64); returns the task's window.
	 */
	protected EmptyWindow openTaskTitled(String expression) throws Exception {
		startsOver("okhttp", properties(null, null));
		EmptyWindow window = OfflineStartTest.openWindow();
		// The main form is built once it has six children; child 4 is the button clicked below.
		await(() -> window.getForm() != null && window.getForm().getChildCount() == 6);
		// The expression is spliced into the val attribute without escaping, so callers can close
		// the quote to add attributes. The next execoper answer opens task 3, called by task 1,
		// whose form uses expression 1.
		server.answerNextWith("execoper", "<xml id=\"MGDATA\"><command type=\"openurl\" taskid=\"3\" callingtask=\"1\" modal=\"1\"/>"
				+ "<taskxml><task taskid=\"3\" ctl_idx=\"0,0\" mainprg=\"0\" isPrg=\"1\" interactive=\"1\" OpenWin=\"1\">"
				+ "<exptable><exp id=\"1\" val=\"" + expression + "\"/></exptable><form name=\"Title\"><prop id=\"311\" exp=\"1\"/>"
				+ "<prop id=\"33\" val=\"4\"/><prop id=\"34\" val=\"1\"/><prop id=\"35\" val=\"1\"/><prop id=\"358\" val=\"6\"/><prop id=\"660\" val=\"1\"/>"
				+ "<prop id=\"661\" val=\"1\"/><prop id=\"275\" val=\"1\"/><prop id=\"21\" val=\"0\"/><prop id=\"22\" val=\"0\"/><prop id=\"23\" val=\"180\"/>"
				+ "<prop id=\"24\" val=\"240\"/></form></task></taskxml></xml>");
		window.getForm().getChildAt(4).performClick();
		// After the click, openWindow gives the window of the task just opened.
		return OfflineStartTest.openWindow();
	}

	protected void assertCustomHeader() {
		// Each of the first three requests must carry Xtag exactly once, with the value t1.
		for (AppServerStandIn.Request request : server.getRequests().subList(0, 3))
			assertEquals(java.util.Collections.singletonList("t1"), request.headers.get("Xtag"));
	}
}
