/*
 * Runs one session of the example through its menus. The main window's drawer and options menu
 * list an Orders entry that opens a task window, and a button there fills a subform after a
 * message box. Exit is used twice, first closing the task window and then ending the program. The
 * answers to the subform request and to each Exit are handed to run.server just before the action
 * that sends them, matched on text only that request carries. Checks alternate between what
 * run.server received (getCommands, getRequests) and what the windows show. run.window is switched
 * to whichever window the next actions target.
 */
package com.torrazo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.client.ClientManager;
import app.server.session.StandInStart;

import com.torrazo.controls.MgTextBox;
import com.torrazo.controls.Subform;
import com.torrazo.controls.TableControl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example's menus from its start: a program entry opens its task in a window, with its sub-task in
 * a subform, which opens another subform, and Exit ends a task and then the program. The stand-in
 * decides nothing: the test gives it the server's answers to the subform's request and to each Exit
 * (the task's abort).
 */
@RunWith(RobolectricTestRunner.class)
public class TaskFlowTest {
    private final ExampleRun run = new ExampleRun();

    @After
    public void stop() {
        run.stop();
    }

    @Test
    public void aProgramEntryOpensItsTaskWithASubformAndExitEndsTheTaskThenTheProgram() throws Exception {
        run.start();
        EmptyWindow main = (EmptyWindow) run.window;
        // the drawer and the action bar's options menu (the form's props 662 and 683) list the main menu
        ListView drawer = main.findViewById(R.id.left_drawer);
        // Drawer position 1 is Orders, the entry picked below.
        assertEquals("Exit", drawer.getAdapter().getItem(0));
        assertEquals("Orders", drawer.getAdapter().getItem(1));
        Menu options = shadowOf(main).getOptionsMenu();
        // Options menu ids 11 and 12 are Exit and Orders; 11 is the id clicked for each Exit
        // below.
        assertEquals("Exit", options.findItem(11).getTitle().toString());
        assertEquals("Orders", options.findItem(12).getTitle().toString());

        // a touch on the table's third row makes its record current; the user adds a letter to its name and touches
        // the city, which leaves the edit: its field takes the name
        FormWindowTest.touch(((TableControl) main.getForm().getChildAt(5)).getListView().getChildAt(2));
        run.settle();
        FormWindowTest.touch(main.getForm().getChildAt(1));
        FormWindowTest.type(main.getForm().getChildAt(1), "d");
        FormWindowTest.touch(main.getForm().getChildAt(3));
        run.settle();

        // the program entry goes to the server, with the record the user moved to and the name that changed; the
        // server's answer (execmenu.xml) opens the task in its window
        FormWindowTest.pickFromDrawer(main, 1);
        // Waits for the new task's window (limit 20000) and points run.window at it; the main
        // window is set back further down.
        EmptyWindow orders = (EmptyWindow) run.waitFor(EmptyWindow.class, 20000);
        run.window = orders;
        run.settle();
        assertTrue(run.server.getCommands().contains("<command type=\"execmenu\" taskid=\"1\" mnuuid=\"12\" mnucomp=\"0\"/>"));
        // The same request carries record 3, the row touched above, with the edited name, Cy plus
        // the typed d.
        assertTrue(run.server.getRequests().stream().anyMatch(request -> request.data != null
                && request.data.contains("<command type=\"execmenu\"") && request.data.contains("<rec id=\"3\" mode=\"u\" val=\"0003Cyd\"")));
        assertEquals("A-17", ((MgTextBox) orders.getForm().getChildAt(0)).getText().toString());
        // its sub-task (task 6, nested in its task) shows its record in the subform control that names it
        assertEquals("Rush", find((Subform) orders.getForm().getChildAt(3)).getText().toString());

        // its button's answer (subform.xml) opens a task in its subform control, after its status line message,
        // which shows in a box the user closes
        run.server.answerNextWith("taskid=\"4\" handlerid=\"5\"", ExampleRun.read("subform.xml"));
        orders.getForm().getChildAt(2).performClick();
        StandInStart.await(() -> CoreApplication.getInstance().currentDialog != null); // a message box, not the wait
        AlertDialog status = (AlertDialog) CoreApplication.getInstance().currentDialog;
        // The status line message is the box's text; pressing its positive button closes it so the
        // subform can open.
        assertEquals("1 line", ((TextView) status.findViewById(android.R.id.message)).getText().toString());
        status.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.settle();
        // The subform the button filled is child 1, not child 3, which shows the sub-task.
        Subform subform = (Subform) orders.getForm().getChildAt(1);
        assertEquals("Chair", find(subform).getText().toString());

        // Exit (internal event 14) in the task's window goes to the server, whose abort closes the window: Exit goes
        // to the window's task, not to its sub-task without a form (task 7), after the task suffix's (1002) operation
        run.server.answerNextWith("taskid=\"4\" magicevent=\"14\"", "<xml id=\"MGDATA\"><command type=\"abort\" taskid=\"4\"/></xml>");
        shadowOf(orders).clickMenuItem(11);
        // Returns once the abort answer has finished the task's window.
        StandInStart.await(orders::isFinishing);
        String sent = String.join("", run.server.getCommands());
        // (?s) lets . match line breaks in the joined commands. The pattern requires task 4's
        // execoper for handler 7 to come before its Exit event, and the whole sent text is the
        // failure message.
        assertTrue(sent, sent.matches("(?s).*<command type=\"execoper\" taskid=\"4\" handlerid=\"7\"[^>]*>"
                + "<command type=\"event\" taskid=\"4\" magicevent=\"14\".*"));
        // Only the task's window closes; the main window stays open.
        assertFalse(main.isFinishing());

        // back in the main program's window, the user adds a letter to the third record's name and touches the first
        // row: the record left goes to the server with its changed values, though the first record is now the current one
        run.window = main;
        FormWindowTest.touch(main.getForm().getChildAt(1));
        run.settle();
        FormWindowTest.type(main.getForm().getChildAt(1), "e");
        FormWindowTest.touch(((TableControl) main.getForm().getChildAt(5)).getListView().getChildAt(0));
        run.settle();

        // and in the main program's: its abort ends the program
        run.server.answerNextWith("taskid=\"1\" magicevent=\"14\"", "<xml id=\"MGDATA\"><command type=\"abort\" taskid=\"1\"/></xml>");
        shadowOf(main).clickMenuItem(11);
        StandInStart.await(main::isFinishing);
        // By the main Exit, record 3 has gone out with the name Cyde, from the letters typed on
        // the two visits to the edit.
        assertTrue(run.server.getRequests().stream().anyMatch(request -> request.data != null
                && request.data.contains("<rec id=\"3\" mode=\"u\" val=\"0004Cyde10005Paris\"")));
        // After the main task's abort, the client's event pump is stopping.
        assertTrue(ClientManager.getInstance().getEventPump().isStopping());
    }

    /** The edit inside the subform control, where the subform's form places its controls. */
    private static TextView find(ViewGroup group) {
        // Depth-first over children in order: the first MgTextBox at any depth wins. A matching
        // nested group is searched once to test and again to return the same result. null means no
        // edit anywhere below group.
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof MgTextBox)
                return (TextView) group.getChildAt(i);
            if (group.getChildAt(i) instanceof ViewGroup && find((ViewGroup) group.getChildAt(i)) != null)
                return find((ViewGroup) group.getChildAt(i));
        }
        return null;
    }
}
