/*
 * Builds tasks from inline server XML through load, then checks what they hold and do. The checks
 * cover fields and records read into the data view, recompute of a dependent field and of a link
 * after a field change, a task timer queuing its handler, a removed record kept marked when the
 * server sends it again, a copied view's record tree, and the formatter's pictures and date
 * numbers. startClient gives every test a current activity. release cancels the timers of the data
 * that load kept and clears DataManager, so no test sees another's data.
 */
package app.gui.subform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.client.ClientManager;
import app.command.element.ExecOperCommand;
import app.command3.Base642;
import app.common.FieldType;
import app.data.query.RecordTree;
import app.field.DataView;
import app.field.FieldDefinition;
import app.field.Record;

import com.torrazo.core.CoreApplication;
import com.torrazo.unipaas.management.gui.NodeTree;
import com.torrazo.unipaas.management.gui.Picture;
import com.torrazo.unipaas.management.gui.ValueFormatter;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Tasks as the server sends them: MGData reads the XML, TaskList makes each task, and the task
 * reads its header, records and event handlers.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskRuntimeTest {

	/**
	 * Shared by every load; it carries the decimal, thousands, date and time separators.
	 */
	private static final String ENV = "<env significant_num_size=\"10\" decimalseparator=\".\" thousands=\",\""
			+ " date=\"/\" time=\":\" component=\"0\"/>";

	/**
	 * Task 1 is the main program and task 7 is the one tested. Each record's val holds every field
	 * as a four-digit length and that many characters, so "0003AB10005Paris" is AB1 and Paris. The
	 * handler's timer event has seconds="1", and its single operation has id 4.
	 */
	private static final String TASK = "<xml id=\"MGDATA\">" + ENV + "<compmainprg val=\"0\"/>"
			+ "<task taskid=\"1\" ctl_idx=\"0,0\" mainprg=\"1\" isPrg=\"1\"></task>"
			+ "<task taskid=\"7\" ctl_idx=\"0,1\" mainprg=\"0\" isPrg=\"1\" interactive=\"1\" OpenWin=\"1\">"
			+ "<dvheader rmpos=\"2,0\" compute_by=\"C\">"
			+ "<fldh type=\"A\" size=\"3\" name=\"code\"/>"
			+ "<fldh type=\"A\" size=\"5\" name=\"city\"/>"
			+ "</dvheader>"
			+ "<dataview taskid=\"7\" insert_at=\"E\" top_rec_id=\"1\">"
			+ "<rec id=\"1\" curr_rec=\"1\" flags=\"..\" val=\"0003AB10005Paris\"/>"
			+ "<rec id=\"2\" flags=\"..\" val=\"0003XY20004Rome\"/>"
			+ "</dataview>"
			+ "<eventhandlers>"
			+ "<handler id=\"3\" scope=\"T\"><event eventtype=\"T\" seconds=\"1\"/>"
			+ "<operations><oper id=\"4\" type=\"1\"/></operations></handler>"
			+ "</eventhandlers>"
			+ "</task></xml>";

	/** What the program's start (ClientManager.startProgramFlow) wires before any task is read. */
	@Before
	public void startClient() throws Exception {
		Method wiring = ClientManager.class.getDeclaredMethod("initDebugTools");
		wiring.setAccessible(true);
		wiring.invoke(ClientManager.getInstance());
		// setupActivity creates an Activity and moves it through its start-up lifecycle; it is
		// installed as the application's current activity before any task is read.
		CoreApplication.getInstance().currentActivity = Robolectric.setupActivity(Activity.class);
	}

	/**
	 * Held so that release can cancel the timers of exactly the data the test loaded. It stays
	 * null in a test that never calls load, such as dateNumbersCountDaysFromYearOne.
	 */
	private MGData data;

	/** Stops the loaded data's timers and leaves no data behind for later tests. */
	@After
	public void release() {
		if (data != null)
			TimerTask2.cancelAll(data);
		// Cleared even when no data was loaded, since DataManager is a single instance used by
		// every test.
		DataManager.clearInstance();
	}

	private MGData load(String xml) {
		// reset hands the XML to the reader; setData registers the data under id 0 in DataManager
		// before fillData reads the tasks into it.
		ClientManager.getInstance().getXmlReader().reset(xml);
		data = new MGData(0, null, false);
		DataManager.getInstance().setData(data, 0, true);
		data.fillData(new TaskSlots());
		return data;
	}

	@Test
	public void taskIsBuiltWithItsHeaderAndRecords() {
		load(TASK);

		Task task = data.findTaskById("7");
		assertEquals(1, task.getIndex());
		assertTrue(task.isInteractive());
		assertFalse(task.isMainProg());
		DataView view = task.getDataView();
		// Two fldh entries make two fields, and two rec entries make two records.
		assertEquals(2, view.getFieldsTab().getFieldCount());
		assertEquals(2, view.getSize());
		// Record 1 carries curr_rec="1".
		assertEquals(1, view.getCurrRec().getId());
		// getRecByIdx counts from 0, so index 1 is record 2; field indexes 0 and 1 are code and
		// city.
		Record second = view.getRecByIdx(1);
		// Rome has four characters in a five-character field, so the value is trimmed before
		// comparing.
		assertEquals("Rome", second.getFieldValue(1).trim());
		assertEquals("XY2", second.getFieldValue(0).trim());
	}

	@Test
	public void fieldChangeRecomputesTheFieldThatDependsOnIt() {
		// exp 1 = upper(field 1 of this task): opcodes in two bytes plus four skipped, the field
		// as a task level (two bytes) and a 1-based number (four bytes)
		byte[] code = { 0, 46, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 };
		// The bytes become exptable text in the same way as Code.val in ExpressionEvaluatorTest.
		String exp = new String(Base642.encodeBytes(code), StandardCharsets.ISO_8859_1);
		// The recompute element lists field 1 under field 0, so a change to field 0 reaches field
		// 1.
		load("<xml id=\"MGDATA\">" + ENV + "<task taskid=\"5\" ctl_idx=\"0\" mainprg=\"0\" isPrg=\"1\">"
				+ "<exptable><exp id=\"1\" val=\"" + exp + "\"/></exptable>"
				+ "<dvheader rmpos=\"2,0\" compute_by=\"C\">"
				+ "<fldh type=\"A\" size=\"3\" name=\"a\" virtual=\"1\"/>"
				+ "<fldh type=\"A\" size=\"3\" name=\"b\" virtual=\"1\" init=\"1\"/></dvheader>"
				+ "<dataview taskid=\"5\" insert_at=\"E\" top_rec_id=\"1\">"
				+ "<rec id=\"1\" curr_rec=\"1\" flags=\"..\" val=\"0003abc0003abc\"/></dataview>"
				+ "<recompute><fld id=\"0\" recompute_by=\"C\"><fld id=\"1\"/></fld></recompute>"
				+ "</task></xml>");
		DataView view = data.findTaskById("5").getDataView();
		FieldDefinition a = (FieldDefinition) view.getField(0);
		a.setValueAndStartRecompute("xyz", false, true, false, false);
		// XYZ, rather than the abc the record started with, shows that field b was computed again
		// from the new value of a.
		assertEquals("XYZ", view.getCurrRec().getFieldValue(1).trim());
	}

	@Test
	public void fieldChangeEvaluatesTheLinkItsRecomputeNames() {
		// Here recompute names link 1 instead of a field, so changing field 0 evaluates the link.
		load("<xml id=\"MGDATA\">" + ENV + "<task taskid=\"5\" ctl_idx=\"0\" mainprg=\"0\" isPrg=\"1\">"
				+ "<dvheader rmpos=\"2,0\" compute_by=\"C\">"
				+ "<fldh type=\"A\" size=\"3\" var_name=\"a\" virtual=\"1\"/>"
				+ "<fldh type=\"A\" size=\"3\" var_name=\"b\" virtual=\"1\"/></dvheader>"
				+ "<dataview taskid=\"5\" insert_at=\"E\" top_rec_id=\"1\">"
				+ "<rec id=\"1\" curr_rec=\"1\" flags=\"..\" val=\"0003abc0003abc\"/></dataview>"
				+ "<links><link tableIndex=\"0\" id=\"1\" tskCndRes=\"N\" retVal=\"0,1\"/></links>\n"
				+ "<recompute><fld id=\"0\" recompute_by=\"C\"><link id=\"1\"/></fld></recompute>"
				+ "</task></xml>");
		DataView view = data.findTaskById("5").getDataView();
		((FieldDefinition) view.getField(0)).setValueAndStartRecompute("xyz", false, true, false, false);
		// the link's condition is false: it finds no record, and its return field says so
		assertEquals("0", view.getCurrRec().getFieldValue(1).trim());
	}

	@Test
	public void timerOfTheTaskFiresAndItsHandlerRuns() {
		load(TASK);
		Task task = data.findTaskById("7");
		// The handler's seconds="1" becomes a 1000 ms interval on the timer registered for this
		// data.
		assertEquals(1000, TimerTask2.TimerRegistry.timersByOwner.get(data).get(0).getInterval());
		// the timer's tick queues its event; the pump runs the task's handler for it
		ClientManager.getInstance().getEventPump().processEvents(data, 5000);
		assertEquals(1, task.getCommandQueue().size());
		// The queued command carries the handler's id 3, not the operation's id 4.
		assertEquals("3", ((ExecOperCommand) task.getCommandQueue().get(0)).getHandlerId());
	}

	@Test
	public void recordDeletedHereStaysDeletedWhenTheServerSendsItAgain() {
		load(TASK);
		DataView view = data.findTaskById("7").getDataView();
		// Index 1 is record 2, which the client marks as removed.
		view.getRecByIdx(1).markRemoved();
		// The resent record has the same id 2 and a new city, Milan; fillData reads it into the
		// existing view without a new MGData.
		ClientManager.getInstance().getXmlReader().reset("<dataview taskid=\"7\" insert_at=\"E\">"
				+ "<rec id=\"2\" flags=\"..\" val=\"0003XY20005Milan\"/></dataview>");
		view.fillData();
		assertEquals("Milan", view.getRecByIdx(1).getFieldValue(1).trim());
		// The new value is taken, yet the mark set before it stays.
		assertTrue(view.getRecByIdx(1).isMarked());
	}

	/**
	 * The timeout fails the test, rather than letting it hang, if building or copying the tree
	 * never returns.
	 */
	@Test(timeout = 20000)
	public void viewCopyGetsItsOwnTreeAndLeavesTheOriginalAlone() {
		load(TASK);
		DataView view = data.findTaskById("7").getDataView();
		RecordTree tree = new RecordTree(data.findTaskById("7"));
		// Record 1 becomes the root and record 2 its child, so the tree has two nodes.
		NodeTree.TreeNode root = tree.createNode(null, 1, false, false, -1);
		tree.createNode(root, 2, false, false, -1);

		// replicate copies the view, and the copy's tree is checked separately from tree.
		RecordTree copy = (RecordTree) view.replicate().getTree();
		// Copying must attach nothing to the original's root.
		assertNull(root.nextSibling);
		assertEquals(2, tree.getCount());
		assertEquals(2, copy.getCount());
		// Record 2 keeps its parent in the copy: the line holding it has parent index 1.
		assertEquals(1, copy.getParentIndex(copy.getLineOfRec(2)));
		assertEquals(-1, copy.findNeighbor(true, 1));
	}

	@Test
	public void fieldValueIsShownByItsPictureAndReadBack() {
		// Only ENV is loaded, with no task, before the formatter is used.
		load("<xml id=\"MGDATA\">" + ENV + "</xml>");
		ValueFormatter formatter = ValueFormatter.getInstance();
		Picture date = new Picture("DD/MM/YYYY", FieldType.DATE, 0);
		// 2024 is a leap year, so 29/02 converts and shows back unchanged; 30/02 is no real day
		// and converts to null.
		String internal = formatter.toInternal("29/02/2024", date);
		assertEquals("29/02/2024", formatter.toDisplay(internal, date));
		assertNull(formatter.toInternal("30/02/2024", date));

		Picture time = new Picture("HH:MM:SS", FieldType.TIME, 0);
		assertEquals("07:05:09", formatter.toDisplay(formatter.toInternal("07:05:09", time), time));
		// an hour past 23 is taken, as the field's validation takes it; a minute past 59 is not
		assertEquals("26:00:00", formatter.toDisplay(formatter.toInternal("26:00:00", time), time));
		assertNull(formatter.toInternal("07:60:00", time));
		// an empty time picture takes the default one, HH:MM:SS
		Picture blank = new Picture("", FieldType.TIME, 0);
		assertEquals("07:05:09", formatter.toDisplay(formatter.toInternal("07:05:09", blank), blank));

		Picture number = new Picture("6", FieldType.NUMERIC, 0);
		// 693961 is the serial of 1 January 1901 in dateNumbersCountDaysFromYearOne; under a
		// numeric picture it is just a number, padded for display and trimmed back here.
		assertEquals("693961", formatter.toDisplay(formatter.toInternal("693961", number), number).trim());

		Picture logical = new Picture("5", FieldType.BOOLEAN, 0);
		// Text such as True or n is read as a logical and stored as 1 or 0; text that is neither
		// gives null.
		assertEquals("1", formatter.toInternal("True", logical));
		assertEquals("0", formatter.toInternal("n", logical));
		assertNull(formatter.toInternal("maybe", logical));

		// an alpha picture's mask and case: literals shown between the characters and left out of
		// typed text, U positions in upper case, # positions digits only
		Picture code = new Picture("XX-XX", FieldType.ALPHA, 4);
		// XX-XX shows four stored characters with the dash between them, matching the length 4
		// passed to the constructor.
		assertEquals("ab-cd", formatter.toDisplay("abcd", code));
		assertEquals("wxyz", formatter.toInternal("wx-yz", code));
		assertEquals("ABCDEF", formatter.toDisplay("abcdef", new Picture("UUUUUU", FieldType.ALPHA, 6)));
		assertEquals("AB12", formatter.toInternal("ab12", new Picture("UU##", FieldType.ALPHA, 4)));
		// c and d fall on # positions and are not digits, so the whole text is refused.
		assertNull(formatter.toInternal("abcd", new Picture("UU##", FieldType.ALPHA, 4)));
	}

	@Test
	public void dateNumbersCountDaysFromYearOne() {
		ValueFormatter formatter = ValueFormatter.getInstance();
		// Counting 1 January of year 1 as day 1: 1900 years of 365 days are 693500, and 460 leap
		// days (475 − 19 + 4) make 693960 days before 1901, so 1 January 1901 is 693961.
		assertEquals(693961, formatter.dateSerial(1901, 1, 1, 0, false));
		// a month past its end rolls over into the next year
		assertEquals(formatter.dateSerial(2025, 1, 31, 0, false), formatter.dateSerial(2024, 13, 31, 0, false));
		ValueFormatter.DateParts parts = formatter.createDateParts();
		formatter.fillDateParts(parts, formatter.dateSerial(2024, 3, 1, 0, false), false, 0);
		// 31 days of January and 29 of February, then day 1 of March, give 61.
		assertEquals(61, parts.dayOfYear);
		// 1 March 2024 is a Friday, and 6 counts Sunday as 1.
		assertEquals(6, parts.weekDay);
	}
}
