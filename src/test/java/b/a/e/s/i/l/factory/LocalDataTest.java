/*
 * Exercises the local table commands end to end against a real SQLite file in a temporary folder.
 * setUp registers that file in the session under the LOCAL key, which matches the table's owner,
 * and describes a CUSTOMERS table with ID and NAME text fields and a unique key on ID. Each test
 * opens the table first, then registers a cursor through the record and group accessors, writes
 * rows with the field accessor and reads them back with the fetch binding. The QueryResult's start
 * key serves as the record buffer: values set there are written, and each fetch overwrites it with
 * the next row. Open must run before any insert, and a cursor must be registered before its
 * commands execute.
 */
package b.a.e.s.i.l.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.common.AccessMode;
import app.common.FieldType;
import app.common.FieldType2;
import app.data.view.DecimalNumber;
import app.db.cursor.model.BoundaryValue;
import app.db.cursor.model.CursorFlag;
import app.db.cursor.model.ErrorCode;
import app.db.cursor.model.KeyRange;
import app.db.cursor.model.RangeType;
import app.db.cursor.model.TransactionAction;
import app.db.schema.Annotation;
import app.db.schema.DbField;
import app.db.schema.Index;
import app.db.schema.IndexSegment;
import app.db.schema.Table;
import app.db.session.DatabaseError;
import app.query.build.InsertQueryBuilder;
import app.query.build.QueryResult;
import app.session.StateHolder;
import com.torrazo.core.CoreApplication;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The local database jobs, through the data commands ViewBinder builds, on a database file the
 * test makes.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalDataTest {
    /**
     * Gives each test a new folder, so every test starts from a database file that does not exist
     * yet and no rows carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The SQLite file the session entry points at; openCreatesTheTable reads it directly with
     * SQLite.
     */
    private File file;
    /**
     * Session state shared by every command in a test; it holds the LOCAL database entry.
     */
    private StateHolder state;
    /**
     * Table description built in setUp; tests add fields or key segments to it before calling
     * open.
     */
    private Table table;

    @Before
    public void setUp() throws Exception {
        // An activity is built, set up and installed as the application's current one before any
        // command runs.
        CoreApplication.getInstance().currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        file = new File(folder.getRoot(), "local.db");
        state = new StateHolder();
        Annotation database = new Annotation();
        // The alias carries the file path, so the commands work on this test's own file.
        database.setAlias(file.getPath());
        database.setCaption("LOCAL");
        database.setComment("password");
        database.setCount(10);
        state.getSession().getMarker().put("LOCAL", database);

        table = new Table();
        table.setOwner("LOCAL");
        table.setName("CUSTOMERS");
        table.setRowType('U');
        table.setFlag(Table.TableFlag.CHECK_EXIST_MASK);
        table.setFlag(Table.TableFlag.FILE_TYPE_TABLE_MASK);
        // ID gets number 0 and NAME number 1; qresValues and fetchAll use these same numbers as
        // start-key positions, so NAME is read at position 1.
        DbField id = field("ID", FieldType.ALPHA, FieldType2.ALPHA_ZSTRING, 4, 0);
        field("NAME", FieldType.ALPHA, FieldType2.ALPHA_ZSTRING, 20, 1);
        // A unique key on ID alone: fetches come back ordered by ID, and inserting an ID that
        // already exists fails with DUPLICATE_KEY.
        Index key = new Index();
        key.setName("CUSTOMERS_ID");
        key.setFlag(Index.IndexFlag.UNIQUE_KEY_MODE_MASK);
        IndexSegment segment = new IndexSegment();
        segment.setField(id);
        key.segments.add(segment);
        table.indexes.add(key);
    }

    /**
     * Appends the field to the table, so the order of calls sets the field order; number is both
     * its number and its index, and the returned field can serve as a key segment.
     */
    private DbField field(String title, FieldType kind, FieldType2 type, int length, int number) {
        DbField f = new DbField();
        f.setKind((char) kind.getCode());
        f.setTitle(title);
        f.setHint("");
        f.setType(type);
        f.setLength(length);
        f.setNumber(number);
        f.setIndex(number);
        table.fields.add(f);
        return f;
    }

    /** The database path is the test's own file, not resolved through the client's cache. */
    private <T extends AbstractDbCommand> T local(T command) {
        // Every command built in this class passes through here, and the same command is returned
        // so execute can be chained.
        command.setAutoFormat(false);
        return command;
    }

    private DatabaseError open() {
        // Opening in write mode creates the table in the file; only openCreatesTheTable checks the
        // returned error.
        return local(ViewBinder.createOperation("CUSTOMERS", table, AccessMode.WRITE, state)).execute();
    }

    /** Registers and opens a cursor on the table, as the program prepares a data source. */
    private QueryResult cursor(AccessMode mode) {
        // Builds a plan over the whole table with no ranges, then registers it.
        return cursor(new InsertQueryBuilder(null).build(table, mode));
    }

    private QueryResult cursor(QueryResult qres) {
        // Both accessors must succeed, in this order, before a fetch or write uses this result;
        // asserting here makes a failed registration show at its source rather than at a later
        // fetch.
        assertEquals(ErrorCode.ANY, local(ViewBinder.createRecordAccessor(qres, state)).execute().getCode());
        assertEquals(ErrorCode.ANY, local(ViewBinder.createGroupAccessor(qres, state)).execute().getCode());
        return qres;
    }

    /** Sets the record values as the client holds them, each flagged to be written. */
    private void qresValues(QueryResult qres, String... values) {
        // Position i receives values[i], so values follow field order: ID, NAME, then any added
        // fields. Positions past values.length are not touched.
        for (int i = 0; i < values.length; i++) {
            qres.getPlan().getStartKey().setValueAt(i, values[i]);
            qres.getStatement().getKeyFlags().set(i, true);
        }
    }

    private DatabaseError insert(QueryResult qres, String id, String name) {
        qresValues(qres, id, name);
        return local(ViewBinder.createFieldAccessor(qres, state)).execute();
    }

    private String fetchAll(QueryResult qres) {
        StringBuilder names = new StringBuilder();
        FetchCommand fetch = local(ViewBinder.createLinkedBinding(qres, state));
        DatabaseError err;
        // Each successful fetch loads the next row into the start key. NAME is trimmed because
        // text comes back padded to the field's length, as the converter test shows with "7"
        // returned as "7   ".
        while ((err = fetch.execute()).getCode() == ErrorCode.ANY) {
            names.append(((String) qres.getPlan().getStartKey().getValueAt(1)).trim()).append(' ');
        }
        // The loop has to end on NO_RECORD; any other error fails the test instead of passing for
        // the end of the data.
        assertEquals(ErrorCode.NO_RECORD, err.getCode());
        return names.toString().trim();
    }

    @Test
    public void insertedRecordsAreFetchedInIndexOrder() {
        open();
        insertThree();

        // Rows went in as 2, 1, 3 but come back by ID: Al (1), Bea (2), Cy (3).
        assertEquals("Al Bea Cy", fetchAll(cursor(AccessMode.READ)));
    }

    /**
     * A read plan limited to one range on index 0, with both ends as parameters. Both ends are
     * included: 2 to 3 yields Bea Cy, and 1 to 1 yields only Al.
     */
    private QueryResult ranged(String from, String to) {
        QueryResult qres = new InsertQueryBuilder(null).build(table, AccessMode.READ);
        KeyRange range = new KeyRange();
        range.setIndex(0);
        bound(range.getLower(), from);
        bound(range.getUpper(), to);
        ArrayList<KeyRange> steps = new ArrayList<>();
        steps.add(range);
        qres.getPlan().setSteps(steps);
        return qres;
    }

    private void bound(BoundaryValue bound, String value) {
        bound.setType(RangeType.RANGE_PARAM);
        bound.getValue().setValue(value);
    }

    private void insertThree() {
        QueryResult writer = cursor(AccessMode.WRITE);
        // IDs go in out of order, so any ordering seen later can only come from the key.
        assertEquals(ErrorCode.ANY, insert(writer, "2", "Bea").getCode());
        assertEquals(ErrorCode.ANY, insert(writer, "1", "Al").getCode());
        assertEquals(ErrorCode.ANY, insert(writer, "3", "Cy").getCode());
    }

    @Test
    public void fetchesInReverseWithinARangeAndLocatesOne() {
        open();
        insertThree();
        QueryResult reverse = new InsertQueryBuilder(null).build(table, AccessMode.READ);
        // With the direction reversed, the same key yields Cy Bea Al.
        reverse.getStatement().setFlag(CursorFlag.DIR_REVERSED, true);

        assertEquals("Cy Bea Al", fetchAll(cursor(reverse)));
        assertEquals("Bea Cy", fetchAll(cursor(ranged("2", "3"))));
        assertEquals("Al", fetchAll(cursor(ranged("1", "1"))));
    }

    /** Renames Al and deletes Bea inside a write transaction that ends with the action given. */
    private void updateAndDelete(TransactionAction end) {
        open();
        insertThree();
        // Runs before the cursor is registered; the update and delete that follow are what the
        // transaction command at the end commits or aborts.
        assertEquals(ErrorCode.ANY, local(ViewBinder.createDefaultValue(state)).execute().getCode());
        QueryResult qres = cursor(AccessMode.WRITE);
        FetchCommand fetch = local(ViewBinder.createLinkedBinding(qres, state));
        // The first fetch stands on ID 1, so Ann is written over Al; the second fetch moves to
        // Bea, the row the delete removes.
        assertEquals(ErrorCode.ANY, fetch.execute().getCode());
        qres.getPlan().getStartKey().setValueAt(1, "Ann");
        qres.getStatement().getKeyFlags().set(1, true);
        assertEquals(ErrorCode.ANY, local(ViewBinder.createFlaggedFieldAccessor(qres, state, false)).execute().getCode());
        assertEquals(ErrorCode.ANY, fetch.execute().getCode());
        // DeleteCommand is built directly rather than through ViewBinder, so its result and state
        // are set by hand before execute.
        DeleteCommand delete = local(new DeleteCommand());
        delete.setQueryResult(qres);
        delete.setStateHolder(state);
        assertEquals(ErrorCode.ANY, delete.execute().getCode());
        TransactionCommand transaction = local(ViewBinder.createAlphaValue(state));
        // COMMIT leaves Ann Cy; ABORT brings back Al Bea Cy.
        transaction.setMode(end);
        assertEquals(ErrorCode.ANY, transaction.execute().getCode());
    }

    @Test
    public void updateAndDeleteInACommittedTransactionStay() {
        updateAndDelete(TransactionAction.COMMIT);

        assertEquals("Ann Cy", fetchAll(cursor(AccessMode.READ)));
    }

    @Test
    public void updateAndDeleteInARolledBackTransactionAreUndone() {
        updateAndDelete(TransactionAction.ABORT);

        assertEquals("Al Bea Cy", fetchAll(cursor(AccessMode.READ)));
    }

    @Test
    public void aRowOfATableWithATwoColumnKeyIsUpdated() {
        // NAME becomes a second key segment before open, so the column being updated is part of
        // the key; the renamed row still comes first because ID 1 leads the key.
        IndexSegment name = new IndexSegment();
        name.setField(table.fields.get(1));
        table.indexes.get(0).segments.add(name);
        open();
        insertThree();
        QueryResult qres = cursor(AccessMode.WRITE);
        assertEquals(ErrorCode.ANY, local(ViewBinder.createLinkedBinding(qres, state)).execute().getCode());
        qres.getPlan().getStartKey().setValueAt(1, "Ann");
        qres.getStatement().getKeyFlags().set(1, true);
        assertEquals(ErrorCode.ANY, local(ViewBinder.createFlaggedFieldAccessor(qres, state, false)).execute().getCode());

        assertEquals("Ann Bea Cy", fetchAll(cursor(AccessMode.READ)));
    }

    @Test
    public void aMissingTableAndADuplicateKeyComeBackAsTheirErrorCodes() {
        assertEquals(ErrorCode.NOT_EXIST, local(ViewBinder.createNamedEntry("CUSTOMERS", table, state)).execute().getCode());

        open();
        insertThree();
        // ID 1 already holds Al, so this insert fails on the unique key.
        assertEquals(ErrorCode.DUPLICATE_KEY, insert(cursor(AccessMode.WRITE), "1", "Again").getCode());
    }

    /** The numbers' width, from the env tag the start reads. */
    private void numbersWidth() {
        // Loads a minimal env element into the client's environment and installs that environment
        // as the bridge's form event handler; both tests call it before open.
        app.client.ClientManager client = app.client.ClientManager.getInstance();
        client.getXmlReader().reset("<env significant_num_size=\"10\"/>");
        client.getEnvironment().fillData();
        app.bridge.ClientManager.setFormEventHandler(client.getEnvironment());
    }

    @Test
    public void theConvertersStoreAndReadBackEachFieldType() {
        // The added fields take numbers 2 to 4, so their values go at those start-key positions.
        field("NOTE", FieldType.UNICODE, FieldType2.UNICODE_ZSTRING, 10, 2);
        field("ACTIVE", FieldType.BOOLEAN, FieldType2.BOOLEAN_INTEGER, 2, 3);
        field("BALANCE", FieldType.NUMERIC, FieldType2.NUMERIC_SIGNED, 4, 4);
        numbersWidth();
        DecimalNumber balance = new DecimalNumber();
        // The balance is written as its hex form, the same form the read must give back.
        balance.setInt(-5);
        open();
        QueryResult writer = cursor(AccessMode.WRITE);
        qresValues(writer, "7", "Dee", "\u00e9t\u00e9", "1", balance.toHex());
        assertEquals(ErrorCode.ANY, local(ViewBinder.createFieldAccessor(writer, state)).execute().getCode());

        QueryResult reader = cursor(AccessMode.READ);
        assertEquals(ErrorCode.ANY, local(ViewBinder.createLinkedBinding(reader, state)).execute().getCode());
        // Text comes back padded to its field length: ID to 4, and NOTE to 10, which is three
        // characters plus seven spaces.
        assertEquals("7   ", reader.getPlan().getStartKey().getValueAt(0));
        assertEquals("\u00e9t\u00e9" + "       ", reader.getPlan().getStartKey().getValueAt(2));
        assertEquals("1", reader.getPlan().getStartKey().getValueAt(3));
        assertEquals(balance.toHex(), reader.getPlan().getStartKey().getValueAt(4));
    }

    @Test
    public void aTimeOnATimeColumnIsReadBack() {
        field("AT", FieldType.TIME, FieldType2.TIME_STRING, 6, 2).setHint("TIME");
        numbersWidth();
        DecimalNumber time = new DecimalNumber();
        // The time is written as its hex form and must come back unchanged.
        time.setInt(37230);
        open();
        QueryResult writer = cursor(AccessMode.WRITE);
        qresValues(writer, "7", "Dee", time.toHex());
        assertEquals(ErrorCode.ANY, local(ViewBinder.createFieldAccessor(writer, state)).execute().getCode());

        QueryResult reader = cursor(AccessMode.READ);
        assertEquals(ErrorCode.ANY, local(ViewBinder.createLinkedBinding(reader, state)).execute().getCode());
        assertEquals(time.toHex(), reader.getPlan().getStartKey().getValueAt(2));
    }

    @Test
    public void openCreatesTheTable() {
        DatabaseError err = open();

        assertEquals(ErrorCode.ANY, err.getCode());
        // Opens the file read-only, outside the commands, and reads the CREATE statement SQLite
        // stored for CUSTOMERS; the NAME column must appear in it.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT sql FROM sqlite_master WHERE name = 'CUSTOMERS'", null);
        assertTrue(c.moveToFirst());
        assertTrue(c.getString(0), c.getString(0).contains("NAME"));
        c.close();
        db.close();
    }
}
