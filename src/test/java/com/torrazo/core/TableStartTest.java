package com.torrazo.core;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import com.torrazo.controls.CustomBackgroundDrawable;
import com.torrazo.controls.MgTextBox;
import com.torrazo.controls.MyForm;
import com.torrazo.controls.TableControl;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example's program Table (stubs/server/example/initial-Table.xml): an edit and a table of seven records, the
 * second current.
 */
@RunWith(RobolectricTestRunner.class)
public class TableStartTest {
    private final ExampleRun run = new ExampleRun();

    @After
    public void stop() {
        run.stop();
    }

    @Test
    public void theTableOpensOnItsCurrentRecordHighlightsOneRowAndStaysWhereTheUsersDragLeftIt() throws Exception {
        // a phone's window is in touch mode, in which a finger's drag takes the list's selection away
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        run.program = "Table";
        run.start();
        MyForm form = ((EmptyWindow) run.window).getForm();
        TableControl table = (TableControl) form.getChildAt(1);
        assertEquals("Bob", ((MgTextBox) form.getChildAt(0)).getText().toString());
        assertEquals("Bob Cat Dan", ExampleRun.rows(table));
        assertEquals("Bob", highlighted(table));
        // the table's row highlight colour (property 410, colour 2) draws the current row's text in its foreground
        assertEquals(0xff0000ff, textColour(table, 0));
        assertEquals(0xff000000, textColour(table, 1));

        // a sort click answered with the first record current: the list goes to the top, and the row the second
        // record had, on screen before and after, no longer shows the highlight
        run.server.answerNextWith("dir=", StartTest.records("Gus", "Gus", "Fay", "Eve", "Dan", "Cat", "Bob", "Ann"));
        ((ViewGroup) table.getChildAt(0)).getChildAt(0).performClick();
        run.settle();
        assertEquals("Gus Fay Eve", ExampleRun.rows(table));
        assertEquals("Gus", highlighted(table));

        // the user drags the list up and touches Bob, a row past the page the runtime last showed: Bob is current, and
        // the list stays where the user left it, with Bob's row drawn as current
        FormWindowTest.drag(table.getListView(), -100);
        run.settle();
        assertEquals("Eve Dan Cat Bob", ExampleRun.rows(table));
        FormWindowTest.touch(table.getListView().getChildAt(3));
        run.settle();
        assertEquals("Bob", ((MgTextBox) form.getChildAt(0)).getText().toString());
        assertEquals("Eve Dan Cat Bob", ExampleRun.rows(table));
        assertEquals("Bob", highlighted(table));
    }

    private static int textColour(TableControl table, int row) {
        return ((android.widget.TextView) ((ViewGroup) table.getListView().getChildAt(row)).getChildAt(0)).getCurrentTextColor();
    }

    // the first cells' texts of the rows drawn in a highlight colour
    private static String highlighted(TableControl table) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < table.getListView().getChildCount(); i++) {
            ViewGroup row = (ViewGroup) table.getListView().getChildAt(i);
            if (((CustomBackgroundDrawable) row.getBackground()).getColorValue() != 0)
                names.append(((android.widget.TextView) row.getChildAt(0)).getText()).append(' ');
        }
        return names.toString().trim();
    }
}
