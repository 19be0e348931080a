/*
 * Builds a one-task MGDATA document around a form body, parses it with MGData and checks what the
 * form, its controls and their properties hold. The load helper declares a data view of two
 * fields, city and paid, so that controls can be tied to them. Before each test, startClient runs
 * the client's private wiring through reflection. The second test does not use the XML for the tab
 * chain: it links four controls by hand and sets TableForm's private first and last fields before
 * calling removeLinks.
 */
package com.torrazo.unipaas.management.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.client.ClientManager;
import app.data.query.FormControl;
import app.data.query.TableForm;
import app.gui.subform.MGData;
import app.gui.subform.Task;
import app.gui.subform.TaskSlots;

import com.torrazo.unipaas.gui.ControlType;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Forms as the server sends them inside a task: Form.handleTag reads the form, ControlList and
 * ControlBase its controls, PropTable and Property their properties.
 */
@RunWith(RobolectricTestRunner.class)
public class FormXmlTest {

	/**
	 * Builds one prop element; val goes in unescaped, so it must not hold a double quote or an
	 * ampersand.
	 */
	private static String prop(int id, String val) {
		return "<prop id=\"" + id + "\" val=\"" + val + "\"/>";
	}

	private static String control(char type, String props) {
		return "<control type=\"" + type + "\">" + props + "</control>";
	}

	/** What the program's start (ClientManager.startProgramFlow) wires before any task is read. */
	@Before
	public void startClient() throws Exception {
		// getDeclaredMethod finds the method even though it is not public, and setAccessible lets
		// invoke run it on the singleton.
		Method wiring = ClientManager.class.getDeclaredMethod("initDebugTools");
		wiring.setAccessible(true);
		wiring.invoke(ClientManager.getInstance());
	}

	/**
	 * Task 7 is the only task; the header's fields city and paid become fields 0 and 1 of its data
	 * view, which the bound-field checks compare against.
	 */
	static MGData load(String taskBody) {
		ClientManager.getInstance().getXmlReader().setXml("<xml id=\"MGDATA\">"
				+ "<task taskid=\"7\" ctl_idx=\"0\" mainprg=\"0\" isPrg=\"1\" interactive=\"1\" OpenWin=\"1\">"
				+ "<dvheader rmpos=\"0,0\" compute_by=\"C\">"
				+ "<fldh type=\"A\" size=\"5\" name=\"city\"/>"
				+ "<fldh type=\"B\" size=\"1\" name=\"paid\"/>"
				+ "</dvheader>"
				+ taskBody
				+ "</task></xml>");
		ClientManager.getInstance().getXmlReader().setPosition(0); // as ClientManager.startWithSlots does
		MGData data = new MGData(0, null, false);
		data.fillData(new TaskSlots());
		return data;
	}

	@Test
	public void formIsBuiltWithItsControlsAndTheirProperties() {
		// The form's own prop 45 is not a control; the nine control elements, with type letters L
		// T B C D A K J F, are expected in this order as the kinds below.
		MGData data = load("<form name=\"Customers\">"
				+ prop(45, "Customers")
				+ control('L', prop(45, "City:") + prop(21, "10") + prop(22, "20") + prop(23, "80")
						+ prop(24, "12") + prop(51, "3"))
				+ control('T', prop(43, "0,0") + prop(83, "A") + prop(82, "5") + prop(62, "0"))
				+ control('B', prop(45, "OK") + prop(61, "0"))
				+ control('C', prop(43, "0,1") + prop(83, "B") + prop(82, "5"))
				+ control('D', prop(303, "Paris,Rome") + prop(83, "A") + prop(82, "5"))
				+ control('A', "")
				+ control('K', prop(45, "Name"))
				+ control('J', prop(303, "One,Two") + prop(83, "N") + prop(82, "2"))
				+ control('F', "")
				+ "</form>");

		Task task = data.findTaskById("7");
		Form form = task.getForm();
		assertEquals("Customers", form.getFormName());
		assertEquals(9, form.getControlCount());
		ControlType[] kinds = { ControlType.CTRL_TYPE_LABEL, ControlType.CTRL_TYPE_TEXT,
				ControlType.CTRL_TYPE_BUTTON, ControlType.CTRL_TYPE_CHECKBOX, ControlType.CTRL_TYPE_COMBO,
				ControlType.CTRL_TYPE_TABLE, ControlType.CTRL_TYPE_COLUMN, ControlType.CTRL_TYPE_TAB,
				ControlType.CTRL_TYPE_SUBFORM };
		for (int i = 0; i < kinds.length; i++)
			assertEquals(kinds[i], form.getControlAt(i).getCtrlType());

		ControlBase label = form.getControlAt(0);
		assertSame(form, label.getForm());
		assertEquals("City:", label.getProp(45).getValue());
		assertEquals(10, label.getProp(21).getValueInt());
		assertEquals(80, label.getProp(23).getValueInt());
		assertEquals(3, label.getProp(51).getValueInt());

		ControlBase edit = form.getControlAt(1);
		// The edit, with prop 43 "0,0", is bound to field 0, and the checkbox, with "0,1", is
		// bound to field 1; the prop values "0" read as false.
		assertSame(task.getDataView().getFieldsTab().getField(0), edit.getBoundField());
		assertFalse(edit.getProp(62).getValueBoolean());
		assertFalse(form.getControlAt(2).getProp(61).getValueBoolean());
		assertSame(task.getDataView().getFieldsTab().getField(1), form.getControlAt(3).getBoundField());
		// The type A control at index 5 is the one the form reports as its table.
		assertSame(form.getControlAt(5), form.getTable());
	}

	@Test
	public void subformCutOutOfTheTabChainJoinsItsOuterNeighbours() throws Exception {
		MGData data = load("<form name=\"F\">" + control('B', "") + control('B', "") + control('B', "")
				+ control('B', "") + "</form>");
		Task task = data.findTaskById("7");
		TableForm form = (TableForm) task.getForm();
		FormControl before = (FormControl) form.getControlAt(0), first = (FormControl) form.getControlAt(1);
		FormControl last = (FormControl) form.getControlAt(2), after = (FormControl) form.getControlAt(3);
		// the parent's chain: before, the subform's first and last control, after
		before.setNextCtrl(first);
		first.setPrevCtrl(before);
		first.setNextCtrl(last);
		last.setPrevCtrl(first);
		last.setNextCtrl(after);
		after.setPrevCtrl(last);
		// firstField and lastField are private, so reflection marks controls 1 and 2 as the
		// subform's first and last controls.
		for (String name : new String[] { "firstField", "lastField" }) {
			Field field = TableForm.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(form, name.equals("firstField") ? first : last);
		}
		task.setSubformControl(before);

		// removeLinks is expected to cut first and last out of the chain, so before, the subform
		// control, now links straight to after, and after links back to it.
		form.removeLinks();
		assertSame(after, before.getNextCtrl());
		assertSame(before, after.getPrevCtrl());
	}
}
