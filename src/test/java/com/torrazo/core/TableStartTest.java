package com.torrazo.core;

import static org.junit.Assert.assertEquals;

import com.torrazo.controls.MgTextBox;
import com.torrazo.controls.MyForm;
import com.torrazo.controls.TableControl;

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
    public void theTableOpensOnItsCurrentRecord() throws Exception {
        run.program = "Table";
        run.start();
        MyForm form = ((EmptyWindow) run.window).getForm();
        TableControl table = (TableControl) form.getChildAt(1);
        assertEquals("Bob", ((MgTextBox) form.getChildAt(0)).getText().toString());
        assertEquals("Bob Cat Dan", ExampleRun.rows(table));
    }
}
