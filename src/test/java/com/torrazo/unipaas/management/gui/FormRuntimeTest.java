package com.torrazo.unipaas.management.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.bridge.RuntimeFacade;
import app.client.ClientManager;
import app.command3.Base642;
import app.data.query.FormControl;
import app.data.query.TableForm;
import app.field.FieldDefinition;
import app.gui.subform.DataManager;
import app.gui.subform.MGData;
import app.gui.subform.Task;
import app.gui.subform.TaskSlots;

import com.torrazo.core.EmptyWindow;
import com.torrazo.core.FormWindowTest;
import com.torrazo.unipaas.gui.low.ControlRegistry;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A started task's form in its window: properties given by expressions follow the fields they
 * read, and text the control's validation refuses gives the validation's message.
 */
@RunWith(RobolectricTestRunner.class)
public class FormRuntimeTest {

	private static String exp(int id, int... code) {
		byte[] bytes = new byte[code.length];
		for (int i = 0; i < code.length; i++)
			bytes[i] = (byte) code[i];
		return "<exp id=\"" + id + "\" val=\"" + new String(Base642.encodeBytes(bytes), StandardCharsets.ISO_8859_1) + "\"/>";
	}

	/** Reads the task as the server sends it and starts it as the program does; its form opens. */
	private static Task start(String taskBody) throws InterruptedException {
		ClientManager client = ClientManager.getInstance();
		app.bridge.ClientManager.setFormEventHandler(client.getEnvironment());
		app.bridge.ClientManager.setStyleProvider(client.getXmlReader());
		Robolectric.buildActivity(EmptyWindow.class, new Intent()).setup();
		ClientManager.ensureStorage();
		client.getXmlReader().reset("<xml id=\"MGDATA\">"
				+ "<env significant_num_size=\"10\" decimalseparator=\".\" thousands=\",\" date=\"/\" time=\":\" component=\"0\"/>"
				+ "<task taskid=\"7\" ctl_idx=\"0\" mainprg=\"0\" isPrg=\"1\" interactive=\"1\" OpenWin=\"1\">"
				+ taskBody + "</task></xml>");
		MGData data = new MGData(0, null, false);
		data.fillData(new TaskSlots());
		DataManager.getInstance().setData(data, 0, true);
		Task task = data.findTaskById("7");
		FormWindowTest.runOnRuntimeThread(() -> {
			task.startTask(false, false, null, null, true);
			app.bridge.ClientManager.openPendingForms(false);
		});
		return task;
	}

	@After
	public void release() {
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
		View edit = ((ViewGroup) ControlRegistry.getInstance().get(task.getForm())).getChildAt(0);
		// the form shows the record (the runtime's start of a record asks the form for it): the
		// property takes the expression's value
		FormWindowTest.runOnRuntimeThread(() -> {
			((TableForm) task.getForm()).refreshDisplay('C');
			RuntimeFacade.flushLayout();
		});
		assertEquals(View.INVISIBLE, edit.getVisibility());

		// a change of the field recomputes the property and the view follows it, both ways
		FieldDefinition shown = (FieldDefinition) task.getDataView().getField(0);
		for (String value : new String[] { "1", "0" }) {
			FormWindowTest.runOnRuntimeThread(() -> {
				shown.setValueAndStartRecompute(value, false, true, false, false);
				RuntimeFacade.flushLayout(); // as the runtime does when its work is done
			});
			assertEquals(value, task.getForm().getControlAt(0).getProp(61).getDisplayValue(0));
			assertEquals(value.equals("1") ? View.VISIBLE : View.INVISIBLE, edit.getVisibility());
		}
	}

	@Test
	public void valueTheValidationRefusesGivesItsMessage() throws Exception {
		Task task = start("<dvheader rmpos=\"1,0\" compute_by=\"C\"><fldh type=\"A\" size=\"5\" name=\"city\" virtual=\"1\"/></dvheader>"
				+ "<form name=\"F\"><prop id=\"358\" val=\"6\"/><prop id=\"21\" val=\"0\"/><prop id=\"22\" val=\"0\"/><prop id=\"23\" val=\"300\"/><prop id=\"24\" val=\"400\"/><prop id=\"660\" val=\"1\"/><prop id=\"661\" val=\"1\"/>"
				+ "<control type=\"T\"><prop id=\"43\" val=\"0,0\"/><prop id=\"83\" val=\"A\"/><prop id=\"82\" val=\"5\"/>"
				+ "<prop id=\"46\" val=\"Paris,Rome\"/></control></form>"
				+ "<dataview taskid=\"7\" insert_at=\"E\" top_rec_id=\"1\"><rec id=\"1\" curr_rec=\"1\" flags=\".\" val=\"0005Paris\"/></dataview>");
		FormControl edit = (FormControl) task.getForm().getControlAt(0);
		TextView view = (TextView) ((ViewGroup) ControlRegistry.getInstance().get(task.getForm())).getChildAt(0);
		view.setText("Tokyo");
		// the user leaves the edit: its control suffix (as TableForm.moveInRow raises it) validates
		// the typed text; the message box it opens waits for the user, and the move out stops
		Thread runtime = new Thread(() -> ClientManager.getInstance().getEventPump().handleControlEvent(edit, 1006));
		AlertDialog dialog = FormWindowTest.awaitDialog(runtime);
		assertEquals("Valid control input range is: Paris,Rome", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		FormWindowTest.press(dialog, runtime);
		assertTrue(ClientManager.getInstance().getEventPump().isStopExecution());
		assertEquals("Paris", task.getDataView().getCurrRec().getFieldValue(0).trim());
		// the next event the pump takes from its queue starts with execution not stopped: a text
		// the validation takes is the field's
		view.setText("Rome");
		ClientManager.getInstance().getEventPump().addInternalEvent(edit, 1006);
		FormWindowTest.runOnRuntimeThread(() -> ClientManager.getInstance().getEventPump().processEvents(DataManager.getInstance().getData(0), 1000));
		assertEquals("Rome", task.getDataView().getCurrRec().getFieldValue(0).trim());
	}
}
