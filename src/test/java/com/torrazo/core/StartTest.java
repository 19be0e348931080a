/*
 * Starts the example program once under Robolectric with native graphics, checks the window it
 * opens against the server's data, then runs a chain of user actions on that same window. Every
 * check of server traffic or of the form comes after run.settle(). Server requests are checked in
 * what run.server recorded. The form's controls, the table and its header row are captured once
 * and reused, so later steps depend on earlier ones leaving the window in place. Server answers
 * are handed to run.server just before the click that asks for them, and records builds most of
 * them.
 */
package com.torrazo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torrazo.controls.MgButton;
import com.torrazo.controls.MgCheckBox;
import com.torrazo.controls.MgComboBox;
import com.torrazo.controls.MgLabel;
import com.torrazo.controls.MgTextBox;
import com.torrazo.controls.MyForm;
import com.torrazo.controls.TableControl;
import com.torrazo.controls.TableHeaderItem;
import com.torrazo.unipaas.management.gui.MgMenu;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program started as Android starts it (SplashScreenActivity through the manifest) against the
 * stand-in application server; the README's start command runs this test and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the screenshot: the default legacy graphics draw no text or widgets
public class StartTest {
    private final ExampleRun run = new ExampleRun();

    @After
    public void stop() {
        run.stop();
    }

    @Test
    public void startShowsTheExamplesValuesAndAClickReachesTheServer() throws Exception {
        run.start();
        // Printed before any assertion, so the output describes the start even when the window
        // check below fails.
        System.out.println(run.describe());
        assertNotNull("no window opened", run.window);
        // The screenshot file goes under target, and the value screenshot returns is printed.
        System.out.println(run.screenshot(new java.io.File("target/example-window.png")));
        // the title is the form's expression: the upper-cased name of the first record
        assertEquals("ADA", String.valueOf(run.window.getTitle()));
        // The controls are read by position: 0 label, 1 name edit, 2 check box, 3 city combo, 4
        // Save button, 5 table. Every later step relies on this order.
        MyForm form = ((EmptyWindow) run.window).getForm();
        assertEquals("Customer", ((MgLabel) form.getChildAt(0)).getText().toString());
        assertEquals("Ada", ((MgTextBox) form.getChildAt(1)).getText().toString());
        assertTrue(((MgCheckBox) form.getChildAt(2)).isChecked());
        MgComboBox city = (MgComboBox) form.getChildAt(3);
        // Two cities to choose from, with Paris selected for the first record.
        assertEquals(2, city.getCount());
        assertEquals("Paris", city.getSelectedItem());
        assertEquals("Save", ((MgButton) form.getChildAt(4)).getText().toString());
        // a table of the records with its columns' titles, its rows showing the records' values
        TableControl table = (TableControl) form.getChildAt(5);
        // The adapter counts all three records; the list's children are only the rows it has
        // drawn.
        assertEquals(3, table.getTableAdapter().getCount());
        // cell is the first column of the first row, the current record's. It is checked again
        // below for drawing and text colour.
        TextView cell = (TextView) ((ViewGroup) table.getListView().getChildAt(0)).getChildAt(0);
        assertEquals("Ada", cell.getText().toString());
        ViewGroup second = (ViewGroup) table.getListView().getChildAt(1);
        assertEquals("Bob", ((TextView) second.getChildAt(0)).getText().toString());
        assertEquals("Rome", ((TextView) second.getChildAt(1)).getText().toString());
        // The table's first child is its header row; its first header, Name, is the one clicked
        // for every sort below.
        ViewGroup headers = (ViewGroup) table.getChildAt(0);
        assertEquals("Name", ((TextView) headers.getChildAt(0)).getText().toString());
        assertEquals("City", ((TextView) headers.getChildAt(1)).getText().toString());
        // the main program's menu
        app.gui.subform.Task task = app.gui.subform.DataManager.getInstance().getData(0).findTaskById("1");
        MgMenu menu = app.bridge.ClientManager.getClientFactory().getMenuSet(task).getMenu(1);
        assertEquals("Main", menu.getTitle());
        assertEquals("Exit", menu.iterateItems().next().getText());
        // the screenshot shows each control in its place, the table too once its first page is drawn
        for (int i = 0; i < 6; i++)
            assertTrue("control " + i + " not drawn", run.drawn(form.getChildAt(i)) > 0);
        // the current row's cell in its place, its text in the highlight's text colour (black on blue)
        assertTrue("row cell not drawn", run.drawn(cell) > 0);
        // 0xff000000 is opaque black as an ARGB int.
        assertEquals(0xff000000, cell.getCurrentTextColor());

        // the user types into the name's edit and clicks the button without leaving the edit: the task's handler of
        // the click (internal event 2005) runs its operation on the server (one test, as the client's singletons make
        // one start a process); the task is offline-capable (isOffline), so the command carries no focus list of it
        // (XmlCommand); the request carries the typed name, which the edit's suffix gave its field before the handler
        FormWindowTest.touch(form.getChildAt(1));
        // The typed "m" is appended to "Ada", so the field should hold "Adam" when the click's
        // handler runs.
        FormWindowTest.type(form.getChildAt(1), "m");
        FormWindowTest.touch(form.getChildAt(4));
        run.settle();
        System.out.println(run.describe());
        // Both texts must be in one request: the execoper command for handler 3 and the record
        // value carrying Adam.
        assertTrue(run.server.getRequests().stream().anyMatch(request -> request.data != null && request.data.contains(
                "<command type=\"execoper\" taskid=\"1\" handlerid=\"3\" operidx=\"0\" ditidx=\"0\"/>") && request.data.contains("val=\"0004Adam\"")));
        // the stand-in's answer (execoper.xml) shows on the form: the record's box unticked, its city Rome
        assertFalse(((MgCheckBox) form.getChildAt(2)).isChecked());
        assertEquals("Rome", city.getSelectedItem());

        // a touch on the third row makes its record current: the form shows its values
        FormWindowTest.touch(table.getListView().getChildAt(2));
        run.settle();
        System.out.println(run.describe());
        assertEquals("Cy", ((MgTextBox) form.getChildAt(1)).getText().toString());
        assertTrue(((MgCheckBox) form.getChildAt(2)).isChecked());
        assertEquals("Paris", city.getSelectedItem());

        // a click on the sortable Name column's header: Sort Records on its field, ascending, and the view refresh
        // (295) with the task's sort go to the server, which sorts the view; the header shows the sort
        headers.getChildAt(0).performClick();
        run.settle();
        // One request must carry both the refresh event 295 and the ascending sort on field 1.
        assertTrue(run.server.getRequests().stream().anyMatch(request -> request.data != null
                && request.data.contains("<command type=\"event\" taskid=\"1\" magicevent=\"295\" realRefresh=\"1\"/>")
                && request.data.contains("<sorts sortReset=\"1\"><sort fld=\"1\" dir=\"A\"/></sorts>")));
        // The header keeps the direction, and each further click flips it; that is why each answer
        // below is matched on its dir text.
        assertEquals(TableHeaderItem.SortDirection.UP, ((TableHeaderItem) headers.getChildAt(0)).getSortDirection());

        // a second click asks for the sort descending; the server sorts the view and answers the refresh with its
        // records in that order, the current one first: the table shows them in that order, and the form the current one
        run.server.answerNextWith("dir=\"D\"", "<xml id=\"MGDATA\"><dataview taskid=\"1\" invalidate=\"1\" insert_at=\"E\" include_first=\"1\""
                + " include_last=\"1\" top_rec_id=\"3\"><rec id=\"3\" curr_rec=\"1\" flags=\"...\" val=\"0002Cy10005Paris\"/>"
                + "<rec id=\"2\" flags=\"...\" val=\"0003Bob00004Rome\"/><rec id=\"1\" flags=\"...\" val=\"0003Ada00004Rome\"/></dataview></xml>");
        headers.getChildAt(0).performClick();
        run.settle();
        assertTrue(run.server.getRequests().stream().anyMatch(request -> request.data != null
                && request.data.contains("<sorts sortReset=\"1\"><sort fld=\"1\" dir=\"D\"/></sorts>")));
        assertEquals(3, table.getTableAdapter().getCount());
        assertEquals("Cy Bob Ada", ExampleRun.rows(table));
        assertEquals("Cy", ((MgTextBox) form.getChildAt(1)).getText().toString());

        // a third click, answered with more records than the table had, the third one current: the table takes
        // the view's count, and its list scrolls to the new top row, the current one's
        run.server.answerNextWith("dir=\"A\"", records("Cat", "Ann", "Bob", "Cat", "Dan", "Eve", "Fay", "Yan"));
        headers.getChildAt(0).performClick();
        run.settle();
        assertEquals(7, table.getTableAdapter().getCount());
        // Four rows fit on screen, and the list's top is the current record, so the rows read Cat
        // Dan Eve Fay.
        assertEquals("Cat Dan Eve Fay", ExampleRun.rows(table));

        // a fourth click, answered descending with the current record last: the list can't scroll past the view's
        // end, so the runtime paints the last page's rows (the view's top is at most size - pages); a touch on the
        // row that shows Bob makes Bob current
        run.server.answerNextWith("dir=\"D\"", records("Ann", "Yan", "Fay", "Eve", "Dan", "Cat", "Bob", "Ann"));
        headers.getChildAt(0).performClick();
        run.settle();
        assertEquals("Dan Cat Bob Ann", ExampleRun.rows(table));
        // Child 2 of Dan Cat Bob Ann is Bob's row.
        FormWindowTest.touch(table.getListView().getChildAt(2));
        run.settle();
        assertEquals("Bob", ((MgTextBox) form.getChildAt(1)).getText().toString());
        // a drag of the list to its top shows the answer's first rows, which the runtime paints once it is idle
        FormWindowTest.drag(table.getListView(), 400);
        run.settle();
        assertEquals("Yan Fay Eve Dan", ExampleRun.rows(table));
    }

    // a refresh answer with the names' records in that order, the named one current
    static String records(String current, String... names) {
        // Each name becomes one rec whose id is its first letter's place in the alphabet: "Cat"
        // gives 'C' - 'A' + 1 = 3 and "Yan" gives 25. Names sharing a first letter would therefore
        // share an id. Only the name equal to current gets curr_rec, and every name is wrapped in
        // the same value text.
        StringBuilder xml = new StringBuilder("<xml id=\"MGDATA\"><dataview taskid=\"1\" invalidate=\"1\" insert_at=\"E\""
                + " include_first=\"1\" include_last=\"1\">");
        for (String name : names)
            xml.append("<rec id=\"").append(name.charAt(0) - 'A' + 1).append(name.equals(current) ? "\" curr_rec=\"1" : "")
                    .append("\" flags=\"...\" val=\"0003").append(name).append("10005Paris\"/>");
        // Concatenating the builder with a string uses its toString, then closes the dataview and
        // xml elements opened above.
        return xml + "</dataview></xml>";
    }
}
