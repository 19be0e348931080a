package app.server.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.dataview.LocalDataViewTest;
import app.gui.subform.DataManager;
import app.gui.subform.Task;

import com.torrazo.core.EmptyWindow;
import com.torrazo.core.ExampleRun;
import com.torrazo.core.FormWindowTest;

import org.junit.Test;

/**
 * The example's local-data task, opened online by the stand-in's answer to the main form's button
 * (stubs/server/example/localtask.xml: an openurl command with the task's XML, a range and a sort),
 * then given the server's view refresh (localrange.xml) in the answer to its own button.
 */
public class LocalDataExampleTest extends StandInStart {

	@Test
	public void theLocalDataTaskReadsTheLocalDatabaseWithTheServersRangeAndSort() throws Exception {
		startsOver("okhttp", properties(null, null));
		EmptyWindow window = OfflineStartTest.openWindow();
		await(() -> window.getForm() != null && window.getForm().getChildCount() == 6);
		// the customers an earlier synchronization left in the local database
		LocalDataViewTest.synchronizedCustomers();

		// the stand-in answers the main form's button (its execoper) with the task, its range (names
		// from B to Cz) and sort (names descending), which run once it has started; it reads them
		server.answerNextWith("execoper\" taskid=\"1\"", ExampleRun.read("localtask.xml"));
		window.getForm().getChildAt(4).performClick();
		EmptyWindow local = OfflineStartTest.openWindow();
		// Task 2 is looked up afresh on each poll because it exists only once the answer has been
		// read.
		await(() -> DataManager.getInstance().findTask("2") != null
				&& "Al Bea Cy".equals(LocalDataViewTest.names((Task) DataManager.getInstance().findTask("2"))));
		Task task = (Task) DataManager.getInstance().findTask("2");
		// the button's execoper went as it is (it has no execution stack to send after it)
		assertFalse(server.getRequests().stream().anyMatch(r -> r.data != null && r.data.contains("/>null")));

		// the answer to the task's button: the view refresh, which the event pump takes, reads with
		// the range and sort, once the window shows the view's first record (a click before is lost)
		await(() -> local.getForm() != null && local.getForm().getChildCount() == 3
				&& "Al".equals(((TextView) local.getForm().getChildAt(1)).getText().toString()));
		server.answerNextWith("execoper\" taskid=\"2\"", ExampleRun.read("localrange.xml"));
		local.getForm().getChildAt(2).performClick();
		// The range from B to Cz leaves out Al, and the descending sort puts Cy before Bea.
		await(() -> "Cy Bea".equals(LocalDataViewTest.names(task)));
		// and its window shows the view's first record (the event pump sends the GUI its commands)
		await(() -> "Cy".equals(((TextView) local.getForm().getChildAt(1)).getText().toString()));

		// the user types a new name into the edit and tabs out of it, past the form's last control: its
		// control suffix takes the text, and the form moves to the next record, whose record suffix writes
		// the changed record in the task's transaction, which stays open at task level (property 207 'T')
		FormWindowTest.touch(local.getForm().getChildAt(1));
		FormWindowTest.type(local.getForm().getChildAt(1), "d\t");
		await(() -> "Bea".equals(task.getDataView().getCurrRec().getFieldValue(1).trim()));
		// Typing d after the shown Cy makes it Cyd, and the tab moves the form on to Bea.
		assertEquals("Cyd Bea", LocalDataViewTest.names(task));

		// the answer to the task's button brings the server's Delete Line (36) in its events queue: the current
		// record leaves the view, and its deletion is written
		server.answerNextWith("execoper\" taskid=\"2\"", "<xml id=\"MGDATA\"><eventsqueue><event eventtype=\"I\" internalevent=\"36\"></event></eventsqueue></xml>");
		local.getForm().getChildAt(2).performClick();
		// Bea has left the view, so Cyd is the only record.
		await(() -> "Cyd".equals(LocalDataViewTest.names(task)));
		// tabbing past the last record raises Create Line (37): the user types a name into the new record and
		// tabs out of it, which writes it
		FormWindowTest.touch(local.getForm().getChildAt(1));
		FormWindowTest.type(local.getForm().getChildAt(1), "\t");
		FormWindowTest.type(local.getForm().getChildAt(1), "Di\t");
		await(() -> LocalDataViewTest.names(task).startsWith("Cyd Di"));
		// the task ends, by the server's abort in its answer to the button: its transaction commits what was written
		server.answerNextWith("execoper\" taskid=\"2\"", "<xml id=\"MGDATA\"><command type=\"abort\" taskid=\"2\"/></xml>");
		local.getForm().getChildAt(2).performClick();
		await(task::isFinished);
		// Al, outside the range, was never in the view and is kept; Bea's deletion, Cyd's change
		// and the new Di are what the commit wrote.
		assertEquals("Al Cyd Di", LocalDataViewTest.storedNames());

		// back on the main window, the user pulls its table down, which allows a pull (property 679): the widget
		// calls its listener when its spinner is in place, an animation Robolectric does not draw, so the test calls
		// it then; a view refresh of the server's task goes to the server (nothing follows it, so no click
		// meets the refresh)
		SwipeRefreshLayout pull = window.getForm().findViewById(com.torrazo.core.R.id.swipe_refresh_layout);
		org.junit.Assert.assertTrue(pull.isEnabled());
		// mListener is a private field of SwipeRefreshLayout read by reflection, so a rename in
		// the library breaks this step at run time.
		java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
		await(() -> server.getCommands().contains("<command type=\"event\" taskid=\"1\" magicevent=\"295\" realRefresh=\"3\"/>"));
	}
}
