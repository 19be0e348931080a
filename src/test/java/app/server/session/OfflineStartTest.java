package app.server.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import app.cache.store.CacheManager;
import app.cache.store.EncryptedCache;
import app.client.ClientManager;
import app.dataview.LocalDataViewTest;
import app.task.schedule.TaskId;

import com.torrazo.core.CoreApplication;
import com.torrazo.core.EmptyWindow;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * The example's offline-capable program Offline (stubs/server/example/initial-Offline.xml): its initial
 * answer names the task definitions (files/taskdefs.xml) and its startup program (files/customers.xml,
 * a form on the local customers). The online start fetches and commits them into the cache, runs the
 * startup program and keeps the answer in the _lastoffline file; the next start with ConnectOnStartup=N
 * runs from that file and the cache without a request, and the program shows the local data.
 */
public class OfflineStartTest extends StandInStart {

	@Test
	public void theNextStartRunsFromLastOffline() throws Exception {
		File properties = properties(null, "<property key=\"prgname\" val=\"Offline\"/><property key=\"ConnectOnStartup\" val=\"N\"/>");
		// the customers an earlier synchronization left in the local database of the app's cache
		ClientManager.getInstance().parseArguments(new String[] { "/ini=" + properties.getPath() });
		EncryptedCache.create();
		new File(CacheManager.getCacheDir()).mkdirs();
		LocalDataViewTest.synchronizedCustomers();
		start("okhttp", properties); // no _lastoffline yet: the first start goes to the server
		File lastOffline = new File(ExecutionSettings.getInstance().getFilePath());
		await(lastOffline::isFile);
		assertFirstCustomer(openWindow());
		assertFalse(Arrays.toString(lastOffline.getParentFile().list()), Arrays.stream(lastOffline.getParentFile().list())
				.anyMatch(name -> name.contains("_tmp"))); // the fetched sources are committed
		int requests = server.getRequests().size();

		CoreApplication.getInstance().ClearOldData(); // the app's restart
		CoreApplication.getInstance().CreateApp();
		start("okhttp", properties);
		assertFirstCustomer(openWindow());
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(ClientManager.getInstance().getEventPump().isStopping());
		assertEquals(requests, server.getRequests().size());
	}

	@Test
	public void theStartupProgramWithoutAnExecutionRightMayBeOpened() throws Exception {
		start("okhttp", properties(null, "<property key=\"prgname\" val=\"Offline\"/>"));
		// files/taskdefs.xml: the program 0,2 with executionRightIdx 0, and no main program of its component
		TaskId program = new TaskId(0, 2, 0, true);
		await(() -> ClientManager.getInstance().getStateHolder().getSession().getSourceCache().contains(program));
		assertTrue(ClientManager.getInstance().getStateHolder().getSession().getSourceCache().ensureLoaded(program));
	}

	/** The startup program's window shows the first local customer. */
	private static void assertFirstCustomer(EmptyWindow window) throws Exception {
		await(() -> window.getForm() != null && window.getForm().getChildCount() == 2
				&& "Al".equals(((TextView) window.getForm().getChildAt(1)).getText().toString()));
		assertEquals("Customers", ((TextView) window.getForm().getChildAt(0)).getText().toString());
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
