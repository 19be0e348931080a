package b.a.e.s.i.l.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.common.AccessMode;
import app.common.FieldType2;
import app.db.cursor.model.ErrorCode;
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
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File file;
    private StateHolder state;
    private Table table;

    @Before
    public void setUp() throws Exception {
        CoreApplication.getInstance().currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        file = new File(folder.getRoot(), "local.db");
        state = new StateHolder();
        Annotation database = new Annotation();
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
        DbField id = field("ID", FieldType2.ALPHA_ZSTRING, 4, 0);
        DbField name = field("NAME", FieldType2.ALPHA_ZSTRING, 20, 1);
        Index key = new Index();
        key.setName("CUSTOMERS_ID");
        key.setFlag(Index.IndexFlag.UNIQUE_KEY_MODE_MASK);
        IndexSegment segment = new IndexSegment();
        segment.setField(id);
        key.segments.add(segment);
        table.indexes.add(key);
    }

    private DbField field(String title, FieldType2 type, int length, int number) {
        DbField f = new DbField();
        f.setTitle(title);
        f.setHint("");
        f.setType(type);
        f.setLength(length);
        f.setNumber(number);
        f.setSize(number);
        table.fields.add(f);
        return f;
    }

    private DatabaseError open() {
        OpenCommand open = ViewBinder.createOperation("CUSTOMERS", table, AccessMode.WRITE, state);
        open.setAutoFormat(false);
        return open.execute();
    }

    /** Registers and opens a cursor on the table, as the program prepares a data source. */
    private QueryResult cursor(AccessMode mode) {
        QueryResult qres = new InsertQueryBuilder(null).build(table, mode);
        assertEquals(ErrorCode.ANY, ViewBinder.createRecordAccessor(qres, state).execute().getCode());
        assertEquals(ErrorCode.ANY, ViewBinder.createGroupAccessor(qres, state).execute().getCode());
        return qres;
    }

    private DatabaseError insert(QueryResult qres, String id, String name) {
        qres.getPlan().getStartKey().setValueAt(0, id);
        qres.getPlan().getStartKey().setValueAt(1, name);
        for (int i = 0; i < table.fields.size(); i++) {
            qres.getStatement().getKeyFlags().set(i, true);
        }
        return ViewBinder.createFieldAccessor(qres, state).execute();
    }

    private String fetchAll(QueryResult qres) {
        StringBuilder names = new StringBuilder();
        FetchCommand fetch = ViewBinder.createLinkedBinding(qres, state);
        DatabaseError err;
        while ((err = fetch.execute()).getCode() == ErrorCode.ANY) {
            names.append(((String) qres.getPlan().getStartKey().getValueAt(1)).trim()).append(' ');
        }
        assertEquals(ErrorCode.NO_RECORD, err.getCode());
        return names.toString().trim();
    }

    @Test
    public void insertedRecordsAreFetchedInIndexOrder() {
        open();
        QueryResult writer = cursor(AccessMode.WRITE);
        assertEquals(ErrorCode.ANY, insert(writer, "2", "Bea").getCode());
        assertEquals(ErrorCode.ANY, insert(writer, "1", "Al").getCode());
        assertEquals(ErrorCode.ANY, insert(writer, "3", "Cy").getCode());

        assertEquals("Al Bea Cy", fetchAll(cursor(AccessMode.READ)));
    }

    @Test
    public void openCreatesTheTable() {
        DatabaseError err = open();

        assertEquals(ErrorCode.ANY, err.getCode());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT sql FROM sqlite_master WHERE name = 'CUSTOMERS'", null);
        assertTrue(c.moveToFirst());
        assertTrue(c.getString(0), c.getString(0).contains("NAME"));
        c.close();
        db.close();
    }
}
