package app.server.session;

import static org.junit.Assert.assertEquals;

import app.client.ClientManager;
import app.dataview.LocalDataViewTest;
import app.gui.subform.DataManager;
import app.gui.subform.Task;
import app.gui.subform.TaskSlots;

import com.torrazo.core.CoreApplication;
import com.torrazo.core.EmptyWindow;
import com.torrazo.core.FormWindowTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The example's local-data task (stubs/server/example/localtask.xml: an openurl command with the
 * task's XML, its range and its sort) in the offline start, where tasks run their data on the client.
 */
public class LocalDataExampleTest extends StandInStart {

	@Test
	public void theLocalDataTaskReadsTheLocalDatabaseWithItsRangeAndSort() throws Exception {
		File properties = properties(null, "<property key=\"ConnectOnStartup\" val=\"N\"/>");
		startsOver("okhttp", properties); // the online start keeps its answer for the offline one
		await(new File(ExecutionSettings.getInstance().getFilePath())::isFile);
		OfflineStartTest.openWindow();
		CoreApplication.getInstance().ClearOldData(); // the app's restart, offline
		CoreApplication.getInstance().CreateApp();
		start("okhttp", properties);
		EmptyWindow window = OfflineStartTest.openWindow();
		await(() -> window.getForm() != null && window.getForm().getChildCount() == 6);
		// the customers an earlier synchronization left in the local database
		LocalDataViewTest.synchronizedCustomers();

		// the stand-in's answer that opens the task goes where the session puts a server's answer (its
		// window's event loop then runs on that thread); the task reads the local database
		new Thread(() -> answer("localtask.xml")).start();
		OfflineStartTest.openWindow();
		await(() -> DataManager.getInstance().findTask("2") != null && ((Task) DataManager.getInstance().findTask("2")).getDataView().getSize() == 3);
		Task task = (Task) DataManager.getInstance().findTask("2");
		assertEquals("Al Bea Cy", LocalDataViewTest.names(task));

		// the answer with the task's range (names from B to Cz) and sort (names descending), then the
		// task's view refresh, which nothing in the client runs after them yet (internal event 295)
		FormWindowTest.runOnRuntimeThread(() -> {
			answer("localrange.xml");
			LocalDataViewTest.refresh(task);
		});
		assertEquals("Cy Bea", LocalDataViewTest.names(task));
	}

	private static void answer(String file) {
		try {
			String text = new String(Files.readAllBytes(new File("stubs/server/example", file).toPath()), StandardCharsets.UTF_8);
			ClientManager.getInstance().startWithSlots(text, DataManager.getInstance().getActiveIndex(), new TaskSlots(), null);
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}
}
