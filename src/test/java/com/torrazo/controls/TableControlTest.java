/*
 * Drives a table control, built from a task with three records, through the runtime.
 * FormWindowTest.openTask builds the form. The test then swaps the task's data source for one that
 * records each request and answers with a fourth record, and runs the event pump on a runtime
 * thread so the table's row requests reach that source. It checks headers, cells, a header click,
 * a scroll that asks for the following rows, and the header and list after the table is hidden and
 * shown.
 */
package com.torrazo.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import app.client.ClientManager;
import app.client.SyncSession;
import app.command.element.EventCommand;
import app.gui.subform.Task;
import app.links.AttributeSetter;
import app.event.RTEvent;

import com.torrazo.core.CoreApplication;
import com.torrazo.core.EmptyWindow;
import com.torrazo.core.FormWindowTest;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** A table as the server sends it, over its task's records, in the window the program opens. */
@RunWith(RobolectricTestRunner.class)
public class TableControlTest {
	/**
	 * Two alphanumeric fields of sizes 3 and 5, a table, two column controls and two edits. Each
	 * record value gives every field as a four-digit length followed by its characters, so
	 * 0003XY20004Rome is XY2 then Rome.
	 */
	private static final String TASK = "<xml id=\"MGDATA\"><env significant_num_size=\"10\" decimalseparator=\".\" thousands=\",\"/>"
			+ "<task taskid=\"7\" ctl_idx=\"0,1\" mainprg=\"0\" isPrg=\"1\" interactive=\"1\" OpenWin=\"1\">"
			+ "<dvheader rmpos=\"2,0\" compute_by=\"C\"><fldh type=\"A\" size=\"3\" name=\"code\"/><fldh type=\"A\" size=\"5\" name=\"city\"/></dvheader>"
			+ "<form name=\"Orders\"><prop id=\"358\" val=\"6\"/><prop id=\"660\" val=\"1\"/><prop id=\"661\" val=\"1\"/>"
			+ "<prop id=\"21\" val=\"0\"/><prop id=\"22\" val=\"0\"/><prop id=\"23\" val=\"300\"/><prop id=\"24\" val=\"400\"/>"
			+ "<control type=\"A\" id=\"1\"><prop id=\"80\" val=\"40\"/><prop id=\"241\" val=\"300\"/><prop id=\"21\" val=\"0\"/><prop id=\"22\" val=\"0\"/><prop id=\"23\" val=\"300\"/><prop id=\"24\" val=\"85\"/></control>"
			+ "<control type=\"K\" id=\"2\" container=\"0\" layer=\"1\"><prop id=\"19\" val=\"Code\"/><prop id=\"134\" val=\"1\"/><prop id=\"23\" val=\"100\"/></control>"
			+ "<control type=\"K\" id=\"3\" container=\"0\" layer=\"2\"><prop id=\"19\" val=\"City\"/><prop id=\"23\" val=\"200\"/></control>"
			+ "<control type=\"T\" id=\"4\" container=\"0\" layer=\"1\"><prop id=\"43\" val=\"0,0\"/><prop id=\"83\" val=\"A\"/><prop id=\"82\" val=\"3\"/></control>"
			+ "<control type=\"T\" id=\"5\" container=\"0\" layer=\"2\"><prop id=\"43\" val=\"0,1\"/><prop id=\"83\" val=\"A\"/><prop id=\"82\" val=\"5\"/></control>"
			+ "</form>"
			+ "<dataview taskid=\"7\" insert_at=\"E\" include_first=\"1\" top_rec_id=\"1\">"
			+ "<rec id=\"1\" curr_rec=\"1\" flags=\"..\" val=\"0003AB10005Paris\"/>"
			+ "<rec id=\"2\" flags=\"..\" val=\"0003XY20004Rome\"/>"
			+ "<rec id=\"3\" flags=\"..\" val=\"0003ZZ30004Oslo\"/>"
			+ "</dataview></task></xml>";

	@Test
	public void tableShowsItsRecordsAHeaderClickAsksForASortAndScrollingAsksForMoreRows() throws Exception {
		Task task = FormWindowTest.openTask(TASK, "7");
		MyForm form = ((EmptyWindow) CoreApplication.getInstance().currentActivity).getForm();
		TableControl table = (TableControl) form.getChildAt(0);
		// The table's first child holds the column headers, in column order.
		ViewGroup headers = (ViewGroup) table.getChildAt(0);
		assertEquals("Code", ((TextView) headers.getChildAt(0)).getText().toString());
		assertEquals("City", ((TextView) headers.getChildAt(1)).getText().toString());
		// a row for each record of the task's data view
		assertEquals(3, table.getTableAdapter().getCount());
		assertEquals(3, table.getLoadedCount());
		// each row shows its record's values in the columns' cells
		ViewGroup row = (ViewGroup) table.getListView().getChildAt(1);
		assertEquals("XY2", ((TextView) row.getChildAt(0)).getText().toString());
		assertEquals("Rome", ((TextView) row.getChildAt(1)).getText().toString());

		// the table's first requests (its visible row count, internal event 2006, then its rows: 2007) reach the
		// runtime: the form's page is the two rows that fit, and painting it and a row on each side reads past the
		// view's last record the next chunk (event 1016 after record 3), here answered as the server would
		List<String> asked = new ArrayList<>();
		// Replacing the data source keeps the runtime's requests inside the test. Each execute
		// drains the task's command queue into asked as "event after record" strings, then answers
		// with the same one-record chunk appended at the end, whatever was asked.
		task.setDataSource(new SyncSession() {
			@Override
			public void execute(TaskMode mode, SyncPhase phase, AttributeSetter setter) {
				// takeAt(0) removes the head, so the loop ends once every queued command has been
				// recorded.
				while (task.getCommandQueue().size() > 0) {
					EventCommand command = (EventCommand) task.getCommandQueue().takeAt(0);
					asked.add(command.getEventId() + " after " + command.getClientRecId());
				}
				ClientManager.getInstance().getXmlReader().reset("<dataview taskid=\"7\" insert_at=\"E\" include_last=\"1\">"
						+ "<rec id=\"4\" flags=\"..\" val=\"0003QQ40004Bern\"/></dataview>");
				// fillData reads the chunk just placed in the XML reader into the task's data
				// view.
				task.getDataView().fillData();
			}
			public void disconnect() {}
			public boolean connect() { return true; }
			public String saveFile(String url, Task t, boolean isPrint) { return null; }
			public byte[] fetchBytes(String operation, boolean post) { return null; }
		});
		// runOnRuntimeThread idles the main looper while the pump runs, so GUI work the pump posts
		// is carried out, and it returns only once the pump has finished.
		FormWindowTest.runOnRuntimeThread(() -> ClientManager.getInstance().getEventPump().processEvents(task.getMGData(), 0));
		assertEquals(2, task.getForm().getPages());
		assertTrue(asked.toString(), asked.contains("1016 after 3"));

		// a click on a sortable column's header asks the runtime for a sort
		ClientManager.getInstance().getEventPump().resetState();
		headers.getChildAt(0).performClick();
		assertTrue(ClientManager.getInstance().getEventPump().hasPendingEvents());

		// the rows are as high as the table's rows (property 80), so two of the three fit; the list comes to rest
		// after a scroll with its last row next, and the table asks the runtime for the rows that follow
		ListView list = table.getListView();
		assertEquals(2, list.getChildCount());
		// The list's scroll listener is read from its AbsListView field by reflection and called
		// directly with a touch scroll and then idle, the pair a finger's scroll ends with.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		ClientManager.getInstance().getEventPump().resetState();
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Anything the listener posted to the main looper has run before the queue is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The pump's queue is read by reflection; its last element is the event the scroll added.
		Deque<RTEvent> queue = ReflectionHelpers.getField(ClientManager.getInstance().getEventPump(), "queue");
		assertEquals(2007, queue.peekLast().getInternalId());
		assertEquals(1, queue.peekLast().getSubCode()); // forward: from the row after the first shown

		// flushLayout follows the pump on the same runtime thread, before the checks read the data
		// view and the adapter.
		FormWindowTest.runOnRuntimeThread(() -> {
			ClientManager.getInstance().getEventPump().processEvents(task.getMGData(), 0);
			app.bridge.RuntimeFacade.flushLayout();
		});
		// the scroll's request paints the rows from there, and the new row shows the chunk's record
		assertEquals(4, task.getDataView().getSize());
		// The adapter builds the fourth row's view directly, since only two rows are on screen.
		ViewGroup fourth = (ViewGroup) table.getTableAdapter().getView(3, null, list);
		assertEquals("QQ4", ((TextView) fourth.getChildAt(0)).getText().toString());
		assertEquals("Bern", ((TextView) fourth.getChildAt(1)).getText().toString());

		// a table hidden and shown again shows its header and rows again
		table.setVisibility(View.INVISIBLE);
		// Only the table's own visibility is toggled; its header and list must come back visible
		// with it.
		table.setVisibility(View.VISIBLE);
		assertEquals(View.VISIBLE, headers.getVisibility());
		assertEquals(View.VISIBLE, list.getVisibility());
	}
}
