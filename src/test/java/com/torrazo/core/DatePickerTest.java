package com.torrazo.core;

import static org.junit.Assert.assertEquals;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.torrazo.controls.MyForm;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The example's form of choice controls (stubs/server/example/controls.xml): a touch on its date edit
 * opens the date picker, and one on its edit with the edit dialog (property 670) opens the dialog;
 * the picked date and the edited text go into the edits.
 */
@RunWith(RobolectricTestRunner.class)
public class DatePickerTest {
    private final ExampleRun run = new ExampleRun();

    @After
    public void stop() {
        run.stop();
    }

    @Test
    public void aTouchOpensTheDatePickerOrTheEditDialog() throws Exception {
        run.start();
        run.openControlsForm();
        MyForm form = ((EmptyWindow) run.window).getForm();
        TextView date = (TextView) form.getChildAt(4), note = (TextView) form.getChildAt(5);

        // the touch's event (internal 2020) has the runtime open the picker; the user picks 15 March 2024
        FormWindowTest.touch(date);
        run.settle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2024, 2, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.settle();
        assertEquals("15/03/2024", date.getText().toString());

        // the edit dialog (internal 2021) edits the note's text
        FormWindowTest.touch(note);
        run.settle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        EditText edited = dialog.findViewById(R.id.editDialog_editText);
        assertEquals("Note", edited.getText().toString());
        edited.setText("Long note");
        dialog.dismiss();
        run.settle();
        assertEquals("Long note", note.getText().toString());
    }
}
