/*
 * Runs the example program against AppServerStandIn through ExampleRun, opens the controls form
 * and draws it to a PNG. It then checks pixels and the initial radio state, drives four controls,
 * and reads back the current record of task 3 once the window has settled.
 */
package com.torrazo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Spinner;

import app.field.Record;
import app.gui.subform.DataManager;
import app.gui.subform.Task;

import com.torrazo.controls.MgTabControl;
import com.torrazo.controls.MyForm;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The example's form of choice controls and pictures (stubs/server/example/controls.xml), which the
 * stand-in sends in answer to the main form's button: its picture and its wallpaper are drawn, and a
 * click or a pick on a choice control sets the field the control is bound to.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the screenshot
public class ControlsExampleTest {
    private final ExampleRun run = new ExampleRun();

    /**
     * Runs after each test, a failing one included, to stop the server that ExampleRun started.
     */
    @After
    public void stop() {
        run.stop();
    }

    @Test
    public void picturesAreDrawnAndAClickOrAPickSetsItsField() throws Exception {
        run.start();
        run.openControlsForm();
        // screenshot also keeps the bitmap in run.shot, which the pixel checks below read, so it
        // has to come first.
        System.out.println(run.screenshot(new File("target/controls-window.png")));
        MyForm form = ((EmptyWindow) run.window).getForm();
        // the wallpaper (paper.png) of a form without property 275 behind its controls, and the picture
        // control's image (logo.png)
        assertEquals(0xfffaf0c8, run.shot.getPixel(run.shot.getWidth() - 1, run.shot.getHeight() - 1));
        // drawn counts the pixels in the picture control's area that differ from that background,
        // so any drawing there makes the count positive.
        assertTrue("picture not drawn", run.drawn(form.getChildAt(6)) > 0);
        // of the two radio controls on the size field, the one holding the record's S shows it, the other none
        assertTrue(((CompoundButton) ((ViewGroup) form.getChildAt(3)).getChildAt(0)).isChecked());
        assertFalse(((CompoundButton) ((ViewGroup) form.getChildAt(8)).getChildAt(0)).isChecked());

        // the check box unticked, Rome picked in the combo box, L among the radio buttons, the tab's second page
        form.getChildAt(1).performClick();
        ((Spinner) form.getChildAt(2)).setSelection(1);
        ((ViewGroup) form.getChildAt(3)).getChildAt(2).performClick();
        ((MgTabControl) form.getChildAt(7)).getViewPager().setCurrentItem(1);
        // settle idles until the window's description stays unchanged for a second, so the runtime
        // has taken all four changes before the record is read.
        run.settle();
        Record record = ((Task) DataManager.getInstance().findTask("3")).getDataView().getCurrRec();
        assertEquals("Rome", record.getFieldValue(0).trim());
        assertEquals("0", record.getFieldValue(1));
        // Unticking gives the field the value 0, not a null.
        assertFalse(record.isFieldNull(1));
        assertEquals("L", record.getFieldValue(2));
        assertEquals("Two", record.getFieldValue(6));
    }
}
