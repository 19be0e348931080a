/*
 * Runs a task's form end to end under Robolectric: each test builds an MGDATA document with start,
 * opens it through FormWindowTest.openTask, then acts as the user on the resulting Android views
 * and steps the runtime by hand. Runtime-side work goes through FormWindowTest.runOnRuntimeThread,
 * or through a new thread running PUMP when a message box will hold the runtime until
 * FormWindowTest.press answers it. PUMP handles the queued events of window data 0 and then
 * flushes layout, so the views show the results before the asserts. DataManager's instance is
 * cleared after each test, so no window data carries over.
 */
package com.torrazo.unipaas.management.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.bridge.RuntimeFacade;
import app.common.FieldType;
import app.client.ClientManager;
import app.command3.Base642;
import app.data.query.TableForm;
import app.field.FieldDefinition;
import app.gui.subform.DataManager;
import app.gui.subform.Task;

import com.torrazo.core.FormWindowTest;
import com.torrazo.unipaas.gui.low.ControlRegistry;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A started task's form in its window: properties given by expressions follow the fields they
 * read, and text the control's validation refuses gives the validation's message.
 */
@RunWith(RobolectricTestRunner.class)
public class FormRuntimeTest {

	/**
	 * Builds an exptable entry: each int is cut to its low 8 bits by the byte cast, the bytes are
	 * Base64-encoded, and ISO-8859-1 turns each encoded byte into exactly one character of the val
	 * attribute.
	 */
	private static String exp(int id, int... code) {
		byte[] bytes = new byte[code.length];
		for (int i = 0; i < code.length; i++)
			bytes[i] = (byte) code[i];
		return "<exp id=\"" + id + "\" val=\"" + new String(Base642.encodeBytes(bytes), StandardCharsets.ISO_8859_1) + "\"/>";
	}

	/** Reads the task as the server sends it and starts it as the program does; its form opens. */
	private static Task start(String taskBody) throws InterruptedException {
		// The task id passed to openTask must match the taskid attribute written here, 7; every
		// test's body goes inside this one task, after a fixed environment tag.
		return FormWindowTest.openTask("<xml id=\"MGDATA\">"
				+ "<env significant_num_size=\"10\" decimalseparator=\".\" thousands=\",\" date=\"/\" time=\":\" component=\"0\"/><kbdmapurl val=\"kbd.xml\"/>"
				+ "<task taskid=\"7\" ctl_idx=\"0\" mainprg=\"0\" isPrg=\"1\" interactive=\"1\" OpenWin=\"1\">"
				+ taskBody + "</task></xml>", "7");
	}

	/** As the program's event loop: the events, then their GUI commands. */
	private static final Runnable PUMP = () -> {
		// Events are taken for the window data at index 0, where the started task lives; the
		// layout flush follows so that the GUI commands the events produced reach the views.
		ClientManager.getInstance().getEventPump().processEvents(DataManager.getInstance().getData(0), 1000);
		RuntimeFacade.flushLayout();
	};

	@After
	public void release() {
		// Without this, the next test would find the previous test's window data in the
		// DataManager instance.
		DataManager.clearInstance();
	}

	@Test
	public void propertyGivenByAnExpressionFollowsItsField() throws Exception {
		// exp 1 reads field 1 (a task level in two bytes and a 1-based number in four)
		Task task = start("<exptable>" + exp(1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1) + "</exptable>"
				+ "<dvheader rmpos=\"1,0\" compute_by=\"C\"><fldh type=\"B\" size=\"1\" name=\"shown\" virtual=\"1\"/></dvheader>"
				+ "<form name=\"F\"><prop id=\"358\" val=\"6\"/><prop id=\"21\" val=\"0\"/><prop id=\"22\" val=\"0\"/><prop id=\"23\" val=\"300\"/><prop id=\"24\" val=\"400\"/><prop id=\"660\" val=\"1\"/><prop id=\"661\" val=\"1\"/>"
				+ "<control type=\"T\"><prop id=\"61\" exp=\"1\"/></control></form>"
				+ "<dataview taskid=\"7\" insert_at=\"E\" top_rec_id=\"1\"><rec id=\"1\" curr_rec=\"1\" flags=\".\" val=\"00010\"/></dataview>"
				+ "<recompute><fld id=\"0\" recompute_by=\"C\"><control ditidx=\"0\"><prop id=\"61\"/></control></fld></recompute>");
		// ControlRegistry maps the form to its ViewGroup; the form has a single control, so child
		// 0 is that control's view.
		View edit = ((ViewGroup) ControlRegistry.getInstance().get(task.getForm())).getChildAt(0);
		// the form shows the record (the runtime's start of a record asks the form for it): the
		// property takes the expression's value
		FormWindowTest.runOnRuntimeThread(() -> {
			((TableForm) task.getForm()).refreshDisplay('C');
			// Layout is flushed on the runtime thread inside the same block, so the visibility
			// below is read only after the GUI commands were applied.
			RuntimeFacade.flushLayout();
		});
		// The field's initial value makes property 61 false, and a false value hides the view with
		// INVISIBLE rather than GONE, so it keeps its place in the layout.
		assertEquals(View.INVISIBLE, edit.getVisibility());

		// a change of the field recomputes the property and the view follows it, both ways
		FieldDefinition shown = (FieldDefinition) task.getDataView().getField(0);
		// The order matters: the view starts invisible, so "1" must first show it and "0" must
		// then hide it again, which checks the recompute in both directions.
		for (String value : new String[] { "1", "0" }) {
			FormWindowTest.runOnRuntimeThread(() -> {
				// The change runs on the runtime thread, where the recompute declared for field 0
				// in the recompute tag re-evaluates property 61 of control 0.
				shown.setValueAndStartRecompute(value, false, true, false, false);
				RuntimeFacade.flushLayout(); // as the runtime does when its work is done
			});
			assertEquals(value, task.getForm().getControlAt(0).getProp(61).getDisplayValue(0));
			assertEquals(value.equals("1") ? View.VISIBLE : View.INVISIBLE, edit.getVisibility());
		}
	}

	@Test
	public void textTypedIntoAnEditIsItsFieldsWhenTheUserTabsOutAndARefusedOneShowsItsMessage() throws Exception {
		// Each field value in the record's val is a four-digit length followed by the text:
		// 0005Paris gives city "Paris" and 0004Oslo gives town "Oslo". Property 43 binds the first
		// edit to field 0 and the second to field 1, property 314 gives their tab order 1 and 2,
		// and property 46 gives the first edit the range Paris,Rome.
		Task task = start("<dvheader rmpos=\"2,0\" compute_by=\"C\"><fldh type=\"A\" size=\"5\" name=\"city\" virtual=\"1\"/><fldh type=\"A\" size=\"5\" name=\"town\" virtual=\"1\"/></dvheader>"
				+ "<form name=\"F\"><prop id=\"358\" val=\"6\"/><prop id=\"21\" val=\"0\"/><prop id=\"22\" val=\"0\"/><prop id=\"23\" val=\"300\"/><prop id=\"24\" val=\"400\"/><prop id=\"660\" val=\"1\"/><prop id=\"661\" val=\"1\"/>"
				+ "<control type=\"T\"><prop id=\"43\" val=\"0,0\"/><prop id=\"83\" val=\"A\"/><prop id=\"82\" val=\"5\"/>"
				+ "<prop id=\"46\" val=\"Paris,Rome\"/><prop id=\"314\" val=\"1\"/></control>"
				+ "<control type=\"T\"><prop id=\"43\" val=\"0,1\"/><prop id=\"314\" val=\"2\"/></control></form>"
				+ "<dataview taskid=\"7\" insert_at=\"E\" top_rec_id=\"1\"><rec id=\"1\" curr_rec=\"1\" flags=\"..\" val=\"0005Paris0004Oslo\"/></dataview>");
		TextView view = (TextView) ((ViewGroup) ControlRegistry.getInstance().get(task.getForm())).getChildAt(0);
		// the form opened on its first control (the first of its tab order); the user touches the edit's
		// end, deletes its text and types another, and leaves it with Tab (the keyboard map's Next Field)
		assertSame(task.getForm().getControlAt(0), task.getCurrentControl());
		FormWindowTest.touch(view);
		// Five backspaces remove the five letters of "Paris" before "Tokyo" is typed; the final
		// tab is the key that leaves the edit.
		FormWindowTest.type(view, "\b\b\b\b\bTokyo\t");
		// the runtime takes the keys: the edit shows the text; the control suffix validates it, and the
		// message box it opens waits for the user; the field keeps its value and the edit stays current
		Thread runtime = new Thread(PUMP);
		AlertDialog dialog = FormWindowTest.awaitDialog(runtime);
		assertEquals("Tokyo", view.getText().toString());
		// The message joins fixed text with the control's range from property 46, "Paris,Rome".
		assertEquals("Valid control input range is: Paris,Rome", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		FormWindowTest.press(dialog, runtime);
		// The refused text never reaches the field, so field 0 still holds "Paris"; trim drops any
		// padding to the field's five places.
		assertEquals("Paris", task.getDataView().getCurrRec().getFieldValue(0).trim());
		assertSame(task.getForm().getControlAt(0), task.getCurrentControl());
		// a touch on the other edit refuses the text the same way, and the screen's focus goes back to the edit
		TextView town = (TextView) ((ViewGroup) view.getParent()).getChildAt(1);
		FormWindowTest.touch(town);
		runtime = new Thread(PUMP);
		// Leaving the refused edit for the other one runs the same validation, so another message
		// box opens and is answered before the pump thread can finish.
		FormWindowTest.press(FormWindowTest.awaitDialog(runtime), runtime);
		assertSame(task.getForm().getControlAt(0), task.getCurrentControl());
		// Running the main looper's pending work lets the focus change posted to the UI thread
		// take effect before hasFocus is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(view.hasFocus());
		// a text the validation takes is the field's, and Tab moves to the next control
		FormWindowTest.type(view, "\b\b\b\b\bRome\t");
		// This text passes the range check, so no dialog opens and the pump can run directly
		// through runOnRuntimeThread.
		FormWindowTest.runOnRuntimeThread(PUMP);
		assertEquals("Rome", task.getDataView().getCurrRec().getFieldValue(0).trim());
		// Tab moves to control 1, the next in the order given by property 314.
		assertSame(task.getForm().getControlAt(1), task.getCurrentControl());
	}

	@Test
	public void aFilledAutoskipEditMovesOnAndATypedDateIsItsFieldsWhenTheUserTabsPastTheLastControl() throws Exception {
		// an edit of two places that skips on (picture A), a date edit without the date picker (669), and a
		// task-level handler of the control suffix (1006)
		Task task = start("<dvheader rmpos=\"2,0\" compute_by=\"C\"><fldh type=\"A\" size=\"2\" name=\"code\" virtual=\"1\"/><fldh type=\"D\" size=\"10\" name=\"since\" virtual=\"1\"/></dvheader>"
				+ "<form name=\"F\"><prop id=\"358\" val=\"6\"/><prop id=\"21\" val=\"0\"/><prop id=\"22\" val=\"0\"/><prop id=\"23\" val=\"300\"/><prop id=\"24\" val=\"400\"/><prop id=\"660\" val=\"1\"/><prop id=\"661\" val=\"1\"/>"
				+ "<control type=\"T\"><prop id=\"43\" val=\"0,0\"/><prop id=\"83\" val=\"A\"/><prop id=\"82\" val=\"2A\"/><prop id=\"314\" val=\"1\"/></control>"
				+ "<control type=\"T\"><prop id=\"43\" val=\"0,1\"/><prop id=\"83\" val=\"D\"/><prop id=\"82\" val=\"DD/MM/YYYY\"/><prop id=\"669\" val=\"0\"/><prop id=\"314\" val=\"2\"/></control></form>"
				+ "<eventhandlers><handler id=\"1\" scope=\"T\"><event eventtype=\"I\" internalevent=\"1006\"/><operations></operations></handler></eventhandlers>"
				+ "<dataview taskid=\"7\" insert_at=\"E\" include_first=\"1\" include_last=\"1\" top_rec_id=\"1\"><rec id=\"1\" curr_rec=\"1\" flags=\"..\" val=\"0002ABAAAAAAAAAAAAAA==\"/></dataview>");
		// The form's view holds the two edits in control order: child 0 for the code, child 1 for
		// the date.
		ViewGroup form = (ViewGroup) ControlRegistry.getInstance().get(task.getForm());
		TextView code = (TextView) form.getChildAt(0), date = (TextView) form.getChildAt(1);
		// the user fills the edit's last place: the date edit is current
		FormWindowTest.touch(code);
		// Two backspaces clear the field's two places before "XY" fills both; filling the last
		// place is what moves on, with no Tab typed.
		FormWindowTest.type(code, "\b\bXY");
		// The key events queued by typing are handled only when the pump runs.
		FormWindowTest.runOnRuntimeThread(PUMP);
		assertSame(task.getForm().getControlAt(1), task.getCurrentControl());
		// the user types a date that does not exist into the date edit and tabs: its message, and the edit stays current
		FormWindowTest.touch(date);
		// Ten backspaces clear the ten places of the DD/MM/YYYY picture; 31/02/2024 fits the
		// picture but names no real day.
		FormWindowTest.type(date, "\b".repeat(10) + "31/02/2024\t");
		// As in the previous test, the pump runs on a separate thread because the "Invalid date"
		// box holds the runtime until it is pressed.
		Thread runtime = new Thread(PUMP);
		AlertDialog dialog = FormWindowTest.awaitDialog(runtime);
		// The edit keeps the refused text the user typed; only the field is left unchanged.
		assertEquals("31/02/2024", date.getText().toString());
		assertEquals("Invalid date", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		FormWindowTest.press(dialog, runtime);
		assertSame(task.getForm().getControlAt(1), task.getCurrentControl());
		// a date that exists is the field's, and Tab past the last control enters the record's first one again
		FormWindowTest.type(date, "\b".repeat(10) + "15/03/2024\t");
		FormWindowTest.runOnRuntimeThread(PUMP);
		// The field holds the date in its stored form, so it is turned back into text through the
		// same DD/MM/YYYY picture before the comparison.
		assertEquals("15/03/2024", ValueFormatter.getInstance().toDisplay(task.getDataView().getCurrRec().getFieldValue(1),
				new Picture("DD/MM/YYYY", FieldType.DATE, 0)));
		// Tab past the last control wraps around to control 0 of the same record.
		assertSame(task.getForm().getControlAt(0), task.getCurrentControl());
	}
}
