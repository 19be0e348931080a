/*
 * Tests that commands queued on a loaded task are written into the request XML, and that an abort
 * read from the server keeps that task's event out of it. The load and answer helpers are public
 * because ServerCommandTest reuses them to load the same task and read server answers.
 */
package app.command.element;

import static org.junit.Assert.assertEquals;

import app.client.ClientManager;
import app.client.TaskQueue;
import app.gui.subform.DataManager;
import app.gui.subform.MGData;
import app.gui.subform.Task;
import app.gui.subform.TaskSlots;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Client commands queued on a task the server sent become the request's command XML. */
@RunWith(RobolectricTestRunner.class)
public class ClientCommandXmlTest {

	/** A main program and its task 7 with two records. */
	public static final String TASK = "<xml id=\"MGDATA\">"
			+ "<task taskid=\"1\" ctl_idx=\"0\" mainprg=\"1\" isPrg=\"1\" interactive=\"0\">"
			+ "<task taskid=\"7\" ctl_idx=\"0,1\" mainprg=\"0\" isPrg=\"1\" interactive=\"1\" OpenWin=\"1\">"
			+ "<dvheader rmpos=\"2,0\" compute_by=\"C\">"
			+ "<fldh type=\"A\" size=\"3\" name=\"code\"/>"
			+ "<fldh type=\"A\" size=\"5\" name=\"city\"/>"
			+ "</dvheader>"
			+ "<dataview taskid=\"7\" insert_at=\"E\" top_rec_id=\"1\">"
			+ "<rec id=\"1\" curr_rec=\"1\" flags=\"..\" val=\"0003AB10005Paris\"/>"
			+ "<rec id=\"2\" flags=\"..\" val=\"0003XY20004Rome\"/>"
			+ "</dataview>"
			+ "</task></task></xml>";

	/**
	 * Wires what the program's start (ClientManager.startProgramFlow) wires, then loads the
	 * server's task XML as the client does and makes its data the active one.
	 */
	public static Task load(String xml) throws Exception {
		// initDebugTools is private, so reflection calls it to get the same wiring the program
		// start sets up.
		Method wiring = ClientManager.class.getDeclaredMethod("initDebugTools");
		wiring.setAccessible(true);
		wiring.invoke(ClientManager.getInstance());
		// The reader is rewound so that filling the data starts at the first tag of the new XML.
		ClientManager.getInstance().getXmlReader().setXml(xml);
		ClientManager.getInstance().getXmlReader().setPosition(0);
		MGData data = new MGData(0, null, false);
		// The new data is registered at the next free index and made active, which answer relies
		// on when it reads later XML into the active data.
		DataManager.getInstance().setData(data, DataManager.getInstance().getDataCount(), true);
		data.fillData(new TaskSlots());
		// Task 7 is the inner, interactive task of the loaded XML.
		return (Task) DataManager.getInstance().findTask("7");
	}

	/** Reads a server answer as the client does; the commands it carries wait in the returned queue. */
	public static TaskQueue answer(String commands) {
		// The answer gets the same root element as the loaded task XML.
		ClientManager.getInstance().getXmlReader().setXml("<xml id=\"MGDATA\">" + commands + "</xml>");
		ClientManager.getInstance().getXmlReader().setPosition(0);
		MGData data = DataManager.getInstance().getActiveData();
		data.fillData(new TaskSlots());
		// The commands are only read here; callers run them or clear the queue themselves.
		return data.getCommands();
	}

	/** The command tags as the server picks them out of the request. */
	private static List<String> commands(String request) {
		List<String> tags = new ArrayList<>();
		// Only the opening tag of each command is matched, self-closing or not, with its
		// attributes as written.
		Matcher m = Pattern.compile("<command\\b[^>]*>").matcher(request);
		while (m.find()) {
			tags.add(m.group());
		}
		return tags;
	}

	@Test
	public void eventAndRecomputeBecomeTheRequestCommands() throws Exception {
		Task task = load(TASK);
		// The code 1014 is expected to appear as the magicevent attribute in the request.
		EventCommand event = CommandFactory.createCoded(task.getTaskId(), 1014);
		task.getCommandQueue().add(event);
		task.getCommandQueue().add(CommandFactory.createRecompute(task.getTaskId(), 2, true));

		StringBuilder request = new StringBuilder();
		// The queue is written in the order its commands were added.
		task.getCommandQueue().appendTo(request);

		List<String> tags = commands(request.toString());
		// Exactly two commands are expected, the event first, with the recompute's true flag
		// written as ignoreSubformRecompute="1".
		assertEquals(2, tags.size());
		assertEquals("<command type=\"event\" taskid=\"7\" magicevent=\"1014\"/>", tags.get(0));
		assertEquals("<command type=\"recompute\" taskid=\"7\" fieldid=\"2\" ignoreSubformRecompute=\"1\"/>", tags.get(1));
	}

	@Test
	public void anEventOfATaskTheServerAbortsIsLeftOutOfTheRequest() throws Exception {
		Task task = load(TASK);
		// The abort is read and its queue cleared without running it. Reading it alone is expected
		// to drop the task's later event from the request.
		answer("<command type=\"abort\" taskid=\"7\"/>").clear();
		task.getCommandQueue().add(CommandFactory.createCoded(task.getTaskId(), 1014));
		task.getCommandQueue().add(CommandFactory.createExecMenu(task.getTaskId(), 12, 3));

		StringBuilder request = new StringBuilder();
		task.getCommandQueue().appendTo(request);

		// The whole request is only the execmenu tag, after a newline and three spaces of
		// indentation, so nothing of the event remains.
		assertEquals("\n   <command type=\"execmenu\" taskid=\"7\" mnuuid=\"12\" mnucomp=\"3\"/>", request.toString());
	}
}
