package app.server.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import app.client.ClientManager;

import com.torrazo.core.CoreApplication;
import com.torrazo.core.EmptyWindow;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * An offline-capable program (the example's task is isOffline): its online start keeps the initial
 * answer in the _lastoffline file, and the next start with ConnectOnStartup=N runs from that file
 * without asking the server and opens the program's window.
 */
public class OfflineStartTest extends StandInStart {

	@Test
	public void theNextStartRunsFromLastOffline() throws Exception {
		File properties = properties(null, "<property key=\"ConnectOnStartup\" val=\"N\"/>");
		startsOver("okhttp", properties); // no _lastoffline yet: the first start goes to the server
		File lastOffline = new File(ExecutionSettings.getInstance().getFilePath());
		await(lastOffline::isFile);
		openWindow();
		int requests = server.getRequests().size();

		CoreApplication.getInstance().ClearOldData(); // the app's restart
		CoreApplication.getInstance().CreateApp();
		start("okhttp", properties);
		EmptyWindow window = openWindow();
		await(() -> window.getForm() != null && window.getForm().getChildCount() == 6);
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(ClientManager.getInstance().getEventPump().isStopping());
		assertEquals(requests, server.getRequests().size());
	}

	/** The window the client asks for is created, as Android would. */
	static EmptyWindow openWindow() throws Exception {
		await(() -> {
			Intent next = Shadows.shadowOf(CoreApplication.getInstance()).peekNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(EmptyWindow.class.getName());
		});
		Intent next = Shadows.shadowOf(CoreApplication.getInstance()).getNextStartedActivity();
		return Robolectric.buildActivity(EmptyWindow.class, next).setup().get();
	}
}
