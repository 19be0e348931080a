/*
 * Runs the example program through ExampleRun, opens its controls form and drives two edits by
 * touch. The date picker and the edit dialog are awaited because the runtime opens them from its
 * own thread. run.settle waits for the window to stop changing after each step. The record of task
 * 3 is then read to show that a value reaches its field only when the user moves to another edit.
 */
package com.torrazo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import app.common.FieldType;
import app.field.Record;
import app.gui.subform.DataManager;
import app.gui.subform.Task;
import app.server.session.StandInStart;

import com.torrazo.controls.MyForm;
import com.torrazo.unipaas.management.gui.Picture;
import com.torrazo.unipaas.management.gui.ValueFormatter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The example's form of choice controls (stubs/server/example/controls.xml): a touch on its date edit
 * opens the date picker, and one on its edit with the edit dialog (property 670) opens the dialog;
 * the picked date and the edited text go into the edits, and into their fields when the user leaves
 * the edit for another.
 */
@RunWith(RobolectricTestRunner.class)
public class DatePickerTest {
    private final ExampleRun run = new ExampleRun();

    @After
    public void stop() {
        run.stop();
    }

    @Test
    public void aTouchOpensTheDatePickerOrTheEditDialogAndLeavingTheEditSetsItsField() throws Exception {
        run.start();
        run.openControlsForm();
        MyForm form = ((EmptyWindow) run.window).getForm();
        // Child 4 is the date edit and child 5 the note edit, in the form's child order.
        TextView date = (TextView) form.getChildAt(4), note = (TextView) form.getChildAt(5);

        // the touch's event (internal 2020) has the runtime open the picker; the user picks 15 March 2024
        FormWindowTest.touch(date);
        StandInStart.await(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 2 is the 03 shown in the edit.
        picker.updateDate(2024, 2, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.settle();
        assertEquals("15/03/2024", date.getText().toString());

        // the user touches the note's edit, which leaves the date edit (its suffix gives its field the date) and
        // opens the edit dialog (internal 2021), which edits the note's text
        FormWindowTest.touch(note);
        // The wait ends once the latest dialog holds the edit dialog's text view, which tells it
        // apart from the picker shown before it.
        StandInStart.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.editDialog_editText) != null);
        Record record = ((Task) DataManager.getInstance().findTask("3")).getDataView().getCurrRec();
        // The stored date is turned back into text with the same DD/MM/YYYY picture so it can be
        // compared with what the edit showed.
        assertEquals("15/03/2024", ValueFormatter.getInstance().toDisplay(record.getFieldValue(3), new Picture("DD/MM/YYYY", FieldType.DATE, 0)));
        assertEquals("the picker and one edit dialog", 2, ShadowDialog.getShownDialogs().size());
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        EditText edited = dialog.findViewById(R.id.editDialog_editText);
        assertEquals("Note", edited.getText().toString());
        edited.setText("Long note");
        // The dialog is dismissed without pressing a button; settle then lets the runtime write
        // the text into the note edit.
        dialog.dismiss();
        run.settle();
        assertEquals("Long note", note.getText().toString());
        // leaving the note's edit for the date edit gives its field the text
        FormWindowTest.touch(date);
        run.settle();
        // The field's stored value is trimmed before comparing, as the other field reads in these
        // tests are.
        assertEquals("Long note", record.getFieldValue(4).trim());
    }
}
