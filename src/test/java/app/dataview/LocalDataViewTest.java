/*
 * Runs a task whose table lives in the client's local SQLite file. Setup wires the client and
 * switches it to LOCAL mode; each test writes three customers into the database, loads the task
 * XML and starts the task or opens it in a window, then drives it through data-controller commands
 * or simulated touches and keys. The event pump and the task's close run on the runtime thread,
 * and the view's names and the stored names are compared after each step. ClientStarter's mode and
 * the DataManager singleton are shared state, put back after each test.
 */
package app.dataview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;

import app.client.ClientManager;
import app.client.ClientStarter;
import app.command.element.CommandFactory;
import app.data.query.TableForm;
import app.engine.sort.SortEntry;
import app.cache.store.CacheManager;
import app.cache.store.EncryptedCache;
import app.field.DataView;
import app.gui.subform.DataManager;
import app.gui.subform.MGData;
import app.gui.subform.Task;
import app.gui.subform.TaskSlots;

import com.torrazo.controls.TableControl;
import com.torrazo.core.CoreApplication;
import com.torrazo.core.EmptyWindow;
import com.torrazo.core.ExampleRun;
import com.torrazo.core.FormWindowTest;
import com.torrazo.core.R;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A task whose table is in the local database, read from the XML the server sends for an offline
 * start: its data view is started and worked on the client, through the task's processor.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalDataViewTest {

	/**
	 * The environment element each load puts first in the XML, with the number, date and time
	 * separators.
	 */
	private static final String ENV = "<env significant_num_size=\"10\" decimalseparator=\".\" thousands=\",\""
			+ " date=\"/\" time=\":\" component=\"0\"/>";

	/** The LOCAL database: a file of the client's cache. */
	private static final String DATABASES = "<Databases><Database name=\"LOCAL\" location=\"local.db\""
			+ " logicalName=\"LOCAL\" cursorId=\"10\"/></Databases>";

	/** The customers table (ctl_idx 0, isn 1) of the LOCAL database: an id key and a name. */
	private static final String DBHS = "<DBHS><DBH isn=\"1\" ctl_idx=\"0\" name=\"CUSTOMERS\" dbase_name=\"LOCAL\""
			+ " row_identifier=\"U\" flags=\"1028\"><FLDS>"
			+ "<FLD isn=\"0\" Attr=\"A\" Storage=\"3\" length=\"4\" DbName=\"ID\" DbType=\"\"/>"
			+ "<FLD isn=\"1\" Attr=\"A\" Storage=\"3\" length=\"20\" DbName=\"NAME\" DbType=\"\"/></FLDS>"
			+ "<SEGS><SEG isn=\"1\" fld_isn=\"0\" flags=\"0\"/></SEGS>"
			+ "<KEYS><KEY isn=\"1\" KeyDBName=\"CUSTOMERS_ID\" flags=\"0\"><segment isn=\"1\"/></KEY></KEYS>"
			+ "</DBH>\n</DBHS>";

	/** The task: its two fields are the columns of its main link to table 0 of its task tables. */
	private static final String TASK = "<task taskid=\"7\" ctl_idx=\"0,1\" mainprg=\"0\" isPrg=\"1\" interactive=\"1\">"
			// its transaction: property 207, at task level ('T')
			+ "<prop id=\"207\" val=\"T\" studioValue=\"T\"/>"
			+ "<dvheader rmpos=\"2,0\" compute_by=\"C\" chunk_size=\"10\">"
			+ "<fldh type=\"A\" size=\"4\" name=\"id\" link=\"-1\" index_in_table=\"0\"/>"
			+ "<fldh type=\"A\" size=\"20\" name=\"name\" link=\"-1\" index_in_table=\"1\"/>"
			+ "</dvheader>"
			+ "<taskTables><taskTable access=\"W\" dataSourceIdentifier=\"0,1\"/></taskTables>\n"
			+ "<links><link tableIndex=\"0\" id=\"-1\" key=\"0\" dir=\"A\" linkmode=\"W\"/></links>\n"
			+ "</task>";

	/**
	 * Set by load and registered with DataManager at index 0.
	 */
	private MGData data;
	/**
	 * The mode found before the test, put back by release so LOCAL does not leak into other tests.
	 */
	private ClientStarter.ClientMode mode;

	@Before
	public void startOffline() throws Exception {
		// initDebugTools is private, so it is reached through reflection and invoked on the
		// ClientManager singleton.
		Method wiring = ClientManager.class.getDeclaredMethod("initDebugTools");
		wiring.setAccessible(true);
		wiring.invoke(ClientManager.getInstance());
		// A Robolectric activity becomes the application's current one; openForm later replaces it
		// with the task's window, which table() reads.
		CoreApplication.getInstance().currentActivity = Robolectric.setupActivity(Activity.class);
		EncryptedCache.create();
		// the client's cache, where an offline start finds the files it synchronized before
		new File(CacheManager.getCacheDir()).mkdirs();
		// each test starts as the event pump starts an event: with execution not stopped
		ClientManager.getInstance().getEventPump().setStopExecution(false);
		// Saved before the change below, for release to restore.
		mode = ClientStarter.getMode();
		// as the offline start does: the tasks then run their data commands on the client
		ClientStarter.setMode(ClientStarter.ClientMode.LOCAL);
	}

	@After
	public void release() {
		ClientStarter.setMode(mode);
		// Drops the DataManager instance so the next test's load registers its own data.
		DataManager.clearInstance();
	}

	/** The customers an earlier synchronization left in the local database. */
	public static void synchronizedCustomers() {
		// Rows go in with ids 2, 1, 3, so the stored order is Bea Al Cy while the view, read on
		// the ID key, shows Al Bea Cy; CREATE TABLE has no IF NOT EXISTS, so this runs once per
		// database file.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(CacheManager.getCachedPath("local.db"), null);
		db.execSQL("CREATE TABLE CUSTOMERS (ID VARCHAR(4), NAME VARCHAR(20))");
		db.execSQL("INSERT INTO CUSTOMERS VALUES ('2', 'Bea'), ('1', 'Al'), ('3', 'Cy')");
		db.close();
	}

	private Task load(String task) {
		synchronizedCustomers();
		// The reader gets one xml document with the environment, databases, table definitions and
		// task in that order; fillData then reads it into the MGData registered at index 0.
		ClientManager.getInstance().getXmlReader().reset("<xml id=\"MGDATA\">" + ENV + DATABASES + DBHS + task + "</xml>");
		data = new MGData(0, null, false);
		DataManager.getInstance().setData(data, 0, true);
		data.fillData(new TaskSlots());
		// 7 is the taskid in TASK.
		return data.findTaskById("7");
	}

	/** Starts the task as the program's start does (startTaskAt); it reads its first chunk. */
	private Task start() {
		return start(TASK);
	}

	private Task start(String xml) {
		Task task = load(xml);
		// Starting the task makes its data view read the first chunk from the local table.
		task.startTask(false, false, null, null, true);
		return task;
	}

	/** The names the task's data view shows, in its order (LocalDataExampleTest reads them too). */
	public static String names(Task task) {
		DataView view = task.getDataView();
		StringBuilder names = new StringBuilder();
		// Walks the view's loaded records in view order; field 1 is the name, padded to its size
		// of 20, hence the trim, and the last trim drops the final space, so an empty view gives
		// an empty string.
		for (int i = 0; i < view.getSize(); i++)
			names.append(String.valueOf(view.getRecByIdx(i).getFieldValue(1)).trim()).append(' ');
		return names.toString().trim();
	}

	@Test
	public void firstChunkComesFromTheLocalDatabase() {
		Task task = start();

		// All three rows fit in one chunk of 10, in ID key order; the first is current.
		assertEquals("Al Bea Cy", names(task));
		assertEquals("Al", task.getDataView().getCurrRec().getFieldValue(1).trim());
	}

	/** A range or locate on the name field (field 2), as RangeAdd and LocateAdd make it. */
	private static Task.LocateRange onName(String min, String max) {
		Task.LocateRange range = new Task.LocateRange();
		// Field numbers here count from 1, so 2 is the name that getFieldValue reads at index 1.
		range.setFieldNumber(2);
		range.setMinValue(min);
		range.setMaxValue(max);
		return range;
	}

	/** The view refresh the task runs after changing its ranges, locates or sorts. */
	public static void refresh(Task task) {
		// The assert makes a refresh that returns anything but the default result fail the test at
		// once.
		assertTrue(task.getDataController().execute(CommandFactory.createUserSortFromTask(task.getTaskTag(), 295, 0, null, 0)).isDefault());
	}

	@Test
	public void aRangeAndASortChangeWhatTheViewReads() {
		Task task = start();
		// addCommand only queues the range and the refresh runs it; B to Cz drops Al, whose name
		// sorts before B.
		task.getDataController().addCommand(CommandFactory.createAddUserRange(task.getTaskId(), onName("B", "Cz")));
		refresh(task);
		assertEquals("Bea Cy", names(task));

		// SortAdd's command: the name field, descending
		SortEntry byName = new SortEntry();
		byName.setId(2);
		byName.setAscending(false);
		// The sort, executed at once, is read by the refresh below: within the range, descending
		// names give Cy Bea.
		task.getDataController().execute(CommandFactory.createAddUserSort(task.getTaskId(), byName));
		refresh(task);
		assertEquals("Cy Bea", names(task));

		// the sort again, then the sort reset (the server's resetsort) before the refresh: the view reads its range
		// in the key's order
		task.getDataController().execute(CommandFactory.createAddUserSort(task.getTaskId(), byName));
		// Resetting the sort leaves the range, so the view still reads Bea and Cy, now in ID key
		// order, 2 then 3.
		task.getDataController().execute(CommandFactory.createWithCode(task.getTaskId(), app.dataview.OperationCode.RESET_USER_SORT));
		refresh(task);
		assertEquals("Bea Cy", names(task));
	}

	@Test
	public void aRefreshReadsTheViewAgainFromItsStart() {
		Task task = start();
		// A second refresh right after the first must not add rows: the view is read from its
		// start each time, and three names remain.
		refresh(task);
		refresh(task);
		assertEquals("Al Bea Cy", names(task));
	}

	/**
	 * The task in its window, with a table of the names (its column sortable): the table shows the view's rows,
	 * and a header click sorts the view on the client, ascending and then descending; the user edits the current
	 * row's name and tabs out of it: the record is written and the next row's record is the current one.
	 */
	@Test
	public void aTableShowsTheLocalRowsItsHeaderSortsThemAndTabLeavesTheRowForTheNext() throws Exception {
		Task task = openForm(TASK, TABLE);
		TableControl table = table();
		assertEquals("Al Bea Cy", ExampleRun.rows(table));
		// The column's header is the first child of the table's first child.
		View header = ((ViewGroup) table.getChildAt(0)).getChildAt(0);
		// Two clicks: the first sorts ascending, the second descending, so the rows end as Cy Bea
		// Al.
		for (int click = 0; click < 2; click++) {
			header.performClick();
			// the event pump takes the click's event and sends the GUI its commands, as the program's loop does
			FormWindowTest.runOnRuntimeThread(() -> {
				ClientManager.getInstance().getEventPump().processEvents(task.getTaskList(), 0);
				app.client.GuiController.getInstance().repaint();
			});
		}
		assertEquals("Cy Bea Al", ExampleRun.rows(table));

		// a touch on the current row's edit opens its edit dialog (a table's edit edits there), where the user types
		// a letter; Tab (Next Field) past the row's last control leaves the record, whose suffix writes it
		View edit = ((ViewGroup) table.getListView().getChildAt(0)).getChildAt(0);
		// After the sort the first list row is Cy, so typing d makes Cyd; Tab then leaves the row
		// and the next row, Bea, becomes current.
		FormWindowTest.touch(edit);
		pump(task);
		// The touch opened the edit dialog; its text field takes the typed letter before the
		// dialog is dismissed.
		Dialog dialog = ShadowDialog.getLatestDialog();
		FormWindowTest.type(dialog.findViewById(R.id.editDialog_editText), "d");
		dialog.dismiss();
		FormWindowTest.type(edit, "\t");
		// then the task ends (as the server's abort ends it): its transaction, on the runtime's thread, commits
		pumpAndEnd(task);
		assertEquals("Bea", task.getDataView().getCurrRec().getFieldValue(1).trim());
		// The table shows the written name in its row, while storage keeps its order, Bea Al Cyd,
		// with Cy updated where it was.
		assertEquals("Cyd Bea Al", ExampleRun.rows(table));
		assertEquals("Bea Al Cyd", storedNames());
	}

	/** A table of the names (its column sortable). */
	private static final String TABLE = "<control type=\"A\" id=\"1\"><prop id=\"80\" val=\"40\"/><prop id=\"241\" val=\"300\"/><prop id=\"21\" val=\"0\"/>"
			+ "<prop id=\"22\" val=\"0\"/><prop id=\"23\" val=\"300\"/><prop id=\"24\" val=\"200\"/></control><control type=\"K\" id=\"2\" container=\"0\""
			+ " layer=\"1\"><prop id=\"19\" val=\"Name\"/><prop id=\"134\" val=\"1\"/><prop id=\"23\" val=\"300\"/></control>"
			+ "<control type=\"T\" id=\"3\" container=\"0\" layer=\"1\"><prop id=\"43\" val=\"0,1\"/><prop id=\"83\" val=\"A\"/><prop id=\"82\" val=\"20\"/></control>";

	/** An edit of the name. */
	private static final String NAME_EDIT = "<control type=\"T\" id=\"1\"><prop id=\"43\" val=\"0,1\"/><prop id=\"83\" val=\"A\"/><prop id=\"82\" val=\"20\"/></control>";

	/** The task in its window, with the controls. */
	private static Task openForm(String task, String controls) throws Exception {
		synchronizedCustomers();
		// Writes the rows, then splices a form with the given controls into the task by replacing
		// its closing tag, adds a keyboard map element after the environment, and opens task 7 in
		// a window.
		return FormWindowTest.openTask("<xml id=\"MGDATA\">" + ENV + "<kbdmapurl val=\"kbd.xml\"/>" + DATABASES + DBHS + task.replace("</task>", "<form name=\"Customers\">"
				+ "<prop id=\"358\" val=\"6\"/><prop id=\"660\" val=\"1\"/><prop id=\"661\" val=\"1\"/><prop id=\"21\" val=\"0\"/>"
				+ "<prop id=\"22\" val=\"0\"/><prop id=\"23\" val=\"300\"/><prop id=\"24\" val=\"400\"/>" + controls
				+ "</form></task>") + "</xml>", "7");
	}

	private static TableControl table() {
		// The form's first child is the table; the cast holds only after openForm made an
		// EmptyWindow the current activity.
		return (TableControl) ((EmptyWindow) CoreApplication.getInstance().currentActivity).getForm().getChildAt(0);
	}

	/** The event pump takes the user's input, as the program's loop does. */
	private static void pump(Task task) throws Exception {
		FormWindowTest.runOnRuntimeThread(() -> ClientManager.getInstance().getEventPump().processEvents(task.getTaskList(), 0));
	}

	/** The user touches the table's row, closes its name's edit dialog and tabs out of the name. */
	private static void tab(Task task, int row) throws Exception {
		// The row index picks the list child, whose first child is the name edit; the touch's
		// dialog is dismissed unchanged, and each input is pumped at once so the Tab acts on the
		// record the touch selected.
		View edit = ((ViewGroup) table().getListView().getChildAt(row)).getChildAt(0);
		FormWindowTest.touch(edit);
		pump(task);
		ShadowDialog.getLatestDialog().dismiss();
		FormWindowTest.type(edit, "\t");
		pump(task);
	}

	/** The server's range on the names and its sort on them (ascending), read by the view's refresh. */
	private static void serversRangeAndSort(Task task, String min, String max) throws Exception {
		// Like rangeAndSortOnName but ascending, and the refresh runs on the runtime thread, as in
		// the other tests with a window.
		task.getDataController().addCommand(CommandFactory.createAddUserRange(task.getTaskId(), onName(min, max)));
		SortEntry byName = new SortEntry();
		byName.setId(2);
		byName.setAscending(true);
		task.getDataController().execute(CommandFactory.createAddUserSort(task.getTaskId(), byName));
		FormWindowTest.runOnRuntimeThread(() -> refresh(task));
	}

	@Test
	public void theNextChunksStayInTheServersRange() throws Exception {
		// Chunks of two: A to Bz holds only Al and Bea, so the first chunk already holds the whole
		// range.
		Task task = openForm(TASK.replace("chunk_size=\"10\"", "chunk_size=\"2\""), TABLE);
		serversRangeAndSort(task, "A", "Bz");
		assertEquals("Al Bea", names(task));
		// Tab past the last loaded row reads the next chunk, at the sort's next level: no name past the range's Bz
		tab(task, 0);
		// Tabbing out of row 1, the last loaded, reads the next chunk; it brings nothing, since Cy
		// lies past Bz.
		tab(task, 1);
		assertEquals("Al Bea", names(task));
	}

	@Test
	public void aWriteRefusedBelowTaskLevelKeepsTheUserOnTheRecord() throws Exception {
		// the task's transaction at record level (207 'P'), its form an edit of the name; the names are unique
		Task task = openForm(TASK.replace("val=\"T\"", "val=\"P\""), NAME_EDIT);
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(CacheManager.getCachedPath("local.db"), null);
		// The index is made after the window opened and succeeds because the three names differ;
		// from here a second Bea is refused.
		db.execSQL("CREATE UNIQUE INDEX CUSTOMERS_NAME ON CUSTOMERS (NAME)");
		db.close();
		// the user renames Al to Bea and tabs out of the edit, past the form's last control: the write is refused
		View edit = ((EmptyWindow) CoreApplication.getInstance().currentActivity).getForm().getChildAt(0);
		FormWindowTest.touch(edit);
		// Two backspaces erase Al, then Bea is typed and Tab leaves the edit.
		FormWindowTest.type(edit, "\b\bBea\t");
		// A one-element array lets the lambda hand back the current index read on the runtime
		// thread.
		int[] at = { -1 };
		FormWindowTest.runOnRuntimeThread(() -> {
			ClientManager.getInstance().getEventPump().processEvents(task.getTaskList(), 0);
			at[0] = task.getDataView().getCurrRecIdx();
			// the task ends (the server's abort), on the runtime's thread: the refused write is rolled back
			task.closeTask();
		});
		assertTrue(app.bridge.ClientManager.getStatusText().startsWith("Duplicate index"));
		assertEquals(0, at[0]);
		// With the unique index on NAME the names come in the index's order, and Al is still
		// there: the rename was rolled back.
		assertEquals("Al Bea Cy", storedNames());
	}

	/** The task with chunks of two records, in its window. */
	private Task openInChunksOfTwo() throws Exception {
		// The same task as TASK with chunks of two and an empty list of controls.
		return openForm(TASK.replace("chunk_size=\"10\"", "chunk_size=\"2\""), "");
	}

	/** The user moves past the view's last record, as the form moves: the view reads its next chunk. */
	private static void movePastTheLastRecord(Task task) throws Exception {
		// Two moves from the first record: onto the second, the last loaded, then past it, which
		// reads the next chunk.
		FormWindowTest.runOnRuntimeThread(() -> {
			((TableForm) task.getForm()).moveInView('R', 'N');
			((TableForm) task.getForm()).moveInView('R', 'N');
		});
	}

	/** The name range (RangeAdd's command) and the descending sort on the name (SortAdd's), for the next refresh. */
	private static void rangeAndSortOnName(Task task, String min, String max) {
		// The range is queued and the sort executed; the view reads neither until a refresh.
		task.getDataController().addCommand(CommandFactory.createAddUserRange(task.getTaskId(), onName(min, max)));
		SortEntry byName = new SortEntry();
		byName.setId(2);
		byName.setAscending(false);
		task.getDataController().execute(CommandFactory.createAddUserSort(task.getTaskId(), byName));
	}

	@Test
	public void theNextChunkIsReadFromTheLocalDatabase() throws Exception {
		Task task = openInChunksOfTwo();
		assertEquals("Al Bea", names(task));
		// a range and a sort wait for the next refresh: the next chunk is read as the view was read
		rangeAndSortOnName(task, "A", "Bz");
		// The chunk read here still follows the view's ID key with no range, so Cy arrives and
		// becomes current.
		movePastTheLastRecord(task);
		assertEquals("Al Bea Cy", names(task));
		assertEquals("Cy", task.getDataView().getCurrRec().getFieldValue(1).trim());

		// after the refresh of a range and a sort, the next chunk goes on in the sort's order (its next level)
		task.getDataController().execute(CommandFactory.createWithCode(task.getTaskId(), app.dataview.OperationCode.RESET_USER_RANGE));
		rangeAndSortOnName(task, "A", "Cz");
		FormWindowTest.runOnRuntimeThread(() -> refresh(task));
		assertEquals("Cy Bea", names(task));
		movePastTheLastRecord(task);
		assertEquals("Cy Bea Al", names(task));
	}

	@Test
	public void aLocatePastTheFirstChunkReadsTheChunksUpToTheLocatedRecord() throws Exception {
		Task task = openInChunksOfTwo();
		// A locate from C with skipMax set; Cy is in the second chunk, so the refresh reads both
		// chunks and ends on Cy.
		Task.LocateRange from = onName("C", null);
		from.setSkipMax(true);
		FormWindowTest.runOnRuntimeThread(() -> {
			task.getDataController().addCommand(CommandFactory.createAddUserLocate(task.getTaskId(), from));
			refresh(task);
		});
		assertEquals("Al Bea Cy", names(task));
		assertEquals("Cy", task.getDataView().getCurrRec().getFieldValue(1).trim());
	}

	@Test
	public void aLocateMovesToTheLocatedRecord() {
		Task task = start();
		// LocateAdd's command: the first name from "B" on
		Task.LocateRange from = onName("B", null);
		// The same locate as in the chunked test, but with chunk size 10 all three rows are
		// already loaded.
		from.setSkipMax(true);
		task.getDataController().addCommand(CommandFactory.createAddUserLocate(task.getTaskId(), from));
		refresh(task);
		assertEquals("Bea", task.getDataView().getCurrRec().getFieldValue(1).trim());
		// it positions the view: the records before it stay
		assertEquals("Al Bea Cy", names(task));
	}

	@Test
	public void anIncrementalSearchFindsTheFirstRecordThatStartsWithTheText() {
		Task task = start();
		// the text typed into the search of the first column, the id: the local database is read from
		// the current record's position, and the record found is the current one
		assertTrue(task.getDataController().execute(CommandFactory.createMarked(task.getTaskId(), 0, "2", true, 0)).isDefault());
		assertEquals("Bea", task.getDataView().getCurrRec().getFieldValue(1).trim());
		// a text of a record before the current one finds it too (read from the first record), and the
		// view keeps its records
		assertTrue(task.getDataController().execute(CommandFactory.createMarked(task.getTaskId(), 0, "1", true, 0)).isDefault());
		assertEquals("Al", task.getDataView().getCurrRec().getFieldValue(1).trim());
		assertEquals("Al Bea Cy", names(task));
		// a text no record starts with: the view is read again, on its first record
		task.getDataController().execute(CommandFactory.createMarked(task.getTaskId(), 0, "2", true, 0));
		task.getDataController().execute(CommandFactory.createMarked(task.getTaskId(), 0, "9", true, 0));
		assertEquals("Al Bea Cy", names(task));
		assertEquals("Al", task.getDataView().getCurrRec().getFieldValue(1).trim());
	}

	/** The names stored in the local database, in the table's order (LocalDataExampleTest reads them). */
	public static String storedNames() {
		// Opens the file read-only and closes it in finally; the cursor closes first, through
		// try-with-resources.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(CacheManager.getCachedPath("local.db"), null, SQLiteDatabase.OPEN_READONLY);
		StringBuilder names = new StringBuilder();
		// a blank name shows as "_"
		try (android.database.Cursor c = db.rawQuery("SELECT IFNULL(NULLIF(TRIM(NAME), ''), '_') FROM CUSTOMERS", null)) {
			// There is no ORDER BY, so on the plain table the names come in the order the rows
			// were stored, as the tests expect (Bea Al Cy).
			while (c.moveToNext())
				names.append(c.getString(0)).append(' ');
			return names.toString().trim();
		} finally {
			db.close();
		}
	}

	/** A name typed into the form for the current record, as the form hands it to the field (TableForm). */
	private static void type(Task task, String name) {
		((app.field.FieldDefinition) task.getDataView().getField(1)).setValueAndStartRecompute(name, false, true, true, false);
	}

	@Test
	public void aChangedRecordIsWrittenWhenTheUserLeavesItAndCommittedWhenTheTaskEnds() throws Exception {
		Task task = start();
		// Sets the current record, Al, to Alan.
		type(task, "Alan");
		// the user moves to the next record, as the form's row move does: the record suffix runs,
		// and the task opens its transaction and writes the record; at task level ('T') the
		// transaction stays open
		task.getDataView().fetchRecord(1, true, false, true, Integer.MIN_VALUE);

		// Depth 1 is the transaction the write opened; it stays open until closeTask, which brings
		// it back to 0.
		assertEquals(1, TransactionController.transactionDepth);
		assertEquals("Bea", task.getDataView().getCurrRec().getFieldValue(1).trim());
		// the written record is no longer changed: a later write does not write it again
		assertFalse(task.getDataView().getRecByIdx(0).isChanged());
		// the task ends (as the server's abort ends it, OwnerTaskAction): its transaction commits
		task.closeTask();
		assertEquals(0, TransactionController.transactionDepth);
		// Al's row is updated where it is stored, so the stored order is unchanged: Bea Alan Cy.
		assertEquals("Bea Alan Cy", storedNames());
	}

	@Test
	public void aWriteTheDatabaseRefusesKeepsTheUserOnTheRecordAndTheTaskEndRollsBack() throws Exception {
		Task task = start();
		// the names are unique in the local database: the user renames Al to Bea and moves on
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(CacheManager.getCachedPath("local.db"), null);
		db.execSQL("CREATE UNIQUE INDEX CUSTOMERS_NAME ON CUSTOMERS (NAME)");
		db.close();
		type(task, "Bea");
		// The move, the checks and the close run in one runtime-thread call, so the task is closed
		// before the transaction depth is read.
		FormWindowTest.runOnRuntimeThread(() -> {
			// fetchRecord throws RecordException when the record suffix fails; it is caught so the
			// checks below still run.
			try {
				task.getDataView().fetchRecord(1, true, false, true, Integer.MIN_VALUE);
			} catch (app.data.view.RecordException e) {
				// the record suffix failed, as the form's move learns
			}
			// the write is refused (its message shows): the user stays on the record
			assertTrue(app.bridge.ClientManager.getStatusText().startsWith("Duplicate index"));
			assertEquals(0, task.getDataView().getCurrRecIdx());
			// the task ends (the server's abort): what its transaction can't commit is rolled back
			task.closeTask();
		});
		// Depth 0 shows the close ended the transaction even though a write in it was refused.
		assertEquals(0, TransactionController.transactionDepth);
		// the names as they were (read through the names' index, in its order)
		assertEquals("Al Bea Cy", storedNames());
	}

	@Test
	public void aWriteOutsideATransactionIsRefused() throws Exception {
		Task task = start();
		type(task, "Alan");
		// no transaction was opened: the write node refuses the change, the error's message box
		// waits for the user, and nothing is written
		Thread runtime = new Thread(() -> task.getTransaction().executeUpdates(true, 'T', false));
		AlertDialog dialog = FormWindowTest.awaitDialog(runtime);
		assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
				.startsWith("Data source can be modified only from within a transaction"));
		// Pressing the box lets the blocked thread finish, as isAlive then confirms.
		FormWindowTest.press(dialog, runtime);
		assertFalse(runtime.isAlive());
		// Storage order and Al are unchanged, so the typed Alan was never written.
		assertEquals("Bea Al Cy", storedNames());
	}

	/** A record suffix handler that updates the name, a column of the task's table (oper type 9). */
	private static final String UPDATE_NAME = "<eventhandlers><handler id=\"3\" scope=\"T\"><event eventtype=\"I\" internalevent=\"1004\"/>"
			+ "<operations><oper id=\"4\" type=\"9\" returnVal=\"0,1\"/></operations></handler></eventhandlers>";

	@Test
	public void anUpdateOfATableColumnIsRefused() throws Exception {
		// The handler is spliced in before the task's closing tag, so it is part of the task the
		// load reads.
		Task task = start(TASK.replace("</task>", UPDATE_NAME + "</task>"));
		// Moving to record 1 leaves Al, which runs the record suffix and its handler.
		task.getDataView().fetchRecord(1, true, false, true, Integer.MIN_VALUE);
		// the user left the record: the write's validation refuses the update, its message is
		// shown, and the update is not sent on
		assertEquals("Non-modifiable control", app.bridge.ClientManager.getStatusText());
		// The whole command queue is checked, so the update cannot have been queued at any
		// position.
		for (int i = 0; i < task.getCommandQueue().size(); i++)
			assertFalse(task.getCommandQueue().get(i) instanceof app.command.element.ExecOperCommand);
	}

	/** The task with chunks of two records, in its window, with an edit of each field and a drawer of Delete Line and Create Line. */
	private static Task openWithLines() throws Exception {
		// Adds to TASK a menu with Delete Line and Create Line, in the order pickFromDrawer's
		// indexes 0 and 1 pick them, and a form of two edits: the id (its column changed to 0,0)
		// and the name (its control id changed to 2).
		return openForm(TASK.replace("chunk_size=\"10\"", "chunk_size=\"2\"").replace("</task>", "<MenusContent><Menus><Menu><Name val=\"Main\"/>"
				+ "<MenuUid val=\"1\"/><MenuEntry><MenuType val=\"3\"/><Name val=\"Delete Line\"/><MenuUid val=\"11\"/><EventType val=\"I\"/><Event>"
				+ "<InternalEventID val=\"36\"/></Event><Enabled val=\"Y\"/></MenuEntry><MenuEntry><MenuType val=\"3\"/><Name val=\"Create Line\"/>"
				+ "<MenuUid val=\"12\"/><EventType val=\"I\"/><Event><InternalEventID val=\"37\"/></Event><Enabled val=\"Y\"/></MenuEntry>"
				+ "</Menu></Menus></MenusContent></task>"), "<prop id=\"662\" val=\"1\"/>" + NAME_EDIT.replace("0,1", "0,0") + NAME_EDIT.replace("id=\"1\"", "id=\"2\""));
	}

	/** The user tabs out of the name, past the form's last control, onto the second record: the last one loaded. */
	private static EmptyWindow onTheLastLoadedRecord(Task task) throws Exception {
		EmptyWindow window = (EmptyWindow) CoreApplication.getInstance().currentActivity;
		// Child 1 is the name edit; Tab past it, the last control, moves to the second record,
		// Bea, before any next chunk is read.
		FormWindowTest.touch(window.getForm().getChildAt(1));
		FormWindowTest.type(window.getForm().getChildAt(1), "\t");
		pump(task);
		assertEquals("Al Bea", names(task));
		return window;
	}

	/** The event pump takes the user's input, and the task ends (the server's abort) on the same runtime thread: it commits. */
	private static String[] pumpAndEnd(Task task) throws Exception {
		// The names and the current name are read before closeTask commits, in the same
		// runtime-thread call, and returned through the array.
		String[] shown = new String[2];
		FormWindowTest.runOnRuntimeThread(() -> {
			ClientManager.getInstance().getEventPump().processEvents(task.getTaskList(), 0);
			shown[0] = names(task);
			shown[1] = task.getDataView().getCurrRec().getFieldValue(1).trim();
			task.closeTask();
		});
		return shown;
	}

	@Test
	public void deletingTheLastLoadedRecordReadsTheNextChunkWithoutIt() throws Exception {
		Task task = openWithLines();
		// read in the order of a sort on the names, which the cursor goes on in from the last record it read
		serversRangeAndSort(task, "A", "Cz");
		EmptyWindow window = onTheLastLoadedRecord(task);
		// Delete Line on Bea: its deletion is written, and the move past the last record reads the next chunk
		FormWindowTest.pickFromDrawer(window, 0);
		String[] shown = pumpAndEnd(task);
		// Bea's deletion is written, the next chunk brings Cy after Al, and Cy is current; storage
		// holds only Al and Cy.
		assertEquals("Al Cy", shown[0]);
		assertEquals("Cy", shown[1]);
		assertEquals("Al Cy", storedNames());
	}

	@Test
	public void aRecordInsertedAfterTheLastLoadedOneIsShownOnce() throws Exception {
		Task task = openWithLines();
		EmptyWindow window = onTheLastLoadedRecord(task);
		// Create Line: a new record after Bea
		FormWindowTest.pickFromDrawer(window, 1);
		// The pump runs Create Line before the new record's fields are typed.
		pump(task);
		// the user types the new record's id (between Al's and Bea's, a loaded record after it) and name, and tabs out of the
		// name: the record is written, and the move past it reads the next chunk from it, past the loaded Bea
		FormWindowTest.touch(window.getForm().getChildAt(0));
		// ID is text, so 15 sorts between Al's 1 and Bea's 2, before the loaded Bea.
		FormWindowTest.type(window.getForm().getChildAt(0), "15");
		FormWindowTest.touch(window.getForm().getChildAt(1));
		FormWindowTest.type(window.getForm().getChildAt(1), "Bo\t");
		String[] shown = pumpAndEnd(task);
		// The view keeps Bo once after Bea and adds only Cy, the current record; Bea, loaded
		// already, is not read twice.
		assertEquals("Al Bea Bo Cy", shown[0]);
		assertEquals("Cy", shown[1]);
		// The insert is stored after the existing rows, so Bo comes last in storage order.
		assertEquals("Bea Al Cy Bo", storedNames());
	}
}
