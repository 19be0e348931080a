/*
 * Tests that range, locate and sort commands from a server answer reach the task's data view, and
 * that the reset commands clear them. Answers are read through ClientCommandXmlTest's helpers and
 * their commands run in order. The data view's XML is then cut down to its range, locate and sort
 * sections.
 */
package app.command2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.client.ClientManager;
import app.client.TaskQueue;
import app.command.Command;
import app.command.element.ClientCommandXmlTest;
import app.gui.subform.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server's range, locate and sort commands change what the task's data view asks for. */
@RunWith(RobolectricTestRunner.class)
public class ServerCommandTest {

	/** Reads a server answer as the client does and runs the commands it carries. */
	private static void answer(String commands) {
		// Uses the same answer reading as ClientCommandXmlTest, so both tests fill the active data
		// the same way.
		TaskQueue queue = ClientCommandXmlTest.answer(commands);
		while (queue.size() > 0) {
			// as TaskQueue.flush runs a command that is ready (one for a task with its form open)
			((Command) queue.takeAt(0)).setArgs(null);
		}
	}

	/** What the data view asks of the server in the client's next request, before its records. */
	private static String view(Task task) {
		StringBuilder xml = new StringBuilder();
		task.getDataView().buildXml(xml);
		String s = xml.toString();
		// Keeps what lies between the end of the first tag and the first record, and drops line
		// breaks with the whitespace around them. That leaves only the range, locate and sort
		// sections.
		return s.substring(s.indexOf('>') + 1, s.indexOf("<rec")).replaceAll("\\s*\n\\s*", "");
	}

	@Test
	public void rangesLocatesAndSortsReachTheDataViewAndAreReset() throws Exception {
		Task task = ClientCommandXmlTest.load(ClientCommandXmlTest.TASK);

		// after an event of the answer's events queue (its closing tag written out)
		answer("<eventsqueue><event eventtype=\"I\" internalevent=\"295\"></event></eventsqueue>"
				+ "<command type=\"addrange\" taskid=\"7\" fieldindex=\"2\" min=\"0001P\" max=\"0001R\"/>"
				+ "<command type=\"addlocate\" taskid=\"7\" fieldindex=\"1\" min=\"0002XY\"/>"
				+ "<command type=\"addsort\" taskid=\"7\" fieldindex=\"2\" dir=\"0\"/>");
		// Each value is padded to its field's declared size, city 5 and code 3, and sort direction
		// 0 is written as D.
		assertEquals("<ranges><range fld=\"2\" min=\"P    \" max=\"R    \"/></ranges>"
				+ "<locates><locate fld=\"1\" min=\"XY \"/></locates>"
				+ "<sorts><sort fld=\"2\" dir=\"D\"/></sorts>", view(task));
		// the event waits in the pump's queue (emptied here: no pump runs in this test)
		assertTrue(ClientManager.getInstance().getEventPump().hasPendingEvents());
		// Clears the pump so the queued event does not carry into later tests.
		ClientManager.getInstance().getEventPump().resetState();

		answer("<command type=\"resetrange\" taskid=\"7\"/><command type=\"resetlocate\" taskid=\"7\"/>"
				+ "<command type=\"resetsort\" taskid=\"7\"/>");
		// After the resets each section holds only its reset flag, with no entries left.
		assertEquals("<ranges rangeReset=\"1\"/><locates locateReset=\"1\"/><sorts sortReset=\"1\"/>", view(task));
	}
}
