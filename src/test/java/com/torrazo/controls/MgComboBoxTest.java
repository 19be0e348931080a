/*
 * Opens a task whose form holds one combo box with three listed items, bound to a 5-character
 * alpha field. It then selects an item the way the drop-down does and checks both the selection
 * and that a runtime event was queued.
 */
package com.torrazo.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.client.ClientManager;

import com.torrazo.core.CoreApplication;
import com.torrazo.core.EmptyWindow;
import com.torrazo.core.FormWindowTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A combo box bound to a field of its task, in the window the program opens for its form. */
@RunWith(RobolectricTestRunner.class)
public class MgComboBoxTest {
	private static final String TASK = "<xml id=\"MGDATA\"><env significant_num_size=\"10\" decimalseparator=\".\" thousands=\",\"/>"
			+ "<task taskid=\"7\" ctl_idx=\"0,1\" mainprg=\"0\" isPrg=\"1\" interactive=\"1\" OpenWin=\"1\">"
			+ "<dvheader rmpos=\"1,0\" compute_by=\"C\"><fldh type=\"A\" size=\"5\" name=\"color\"/></dvheader>"
			+ "<form name=\"Orders\"><prop id=\"358\" val=\"6\"/><prop id=\"660\" val=\"1\"/><prop id=\"661\" val=\"1\"/>"
			+ "<prop id=\"21\" val=\"0\"/><prop id=\"22\" val=\"0\"/><prop id=\"23\" val=\"300\"/><prop id=\"24\" val=\"400\"/>"
			+ "<control type=\"D\" id=\"1\"><prop id=\"43\" val=\"0,0\"/><prop id=\"45\" val=\"Red,Green,Blue\"/></control>"
			+ "</form>"
			+ "<dataview taskid=\"7\" insert_at=\"E\" top_rec_id=\"1\"><rec id=\"1\" curr_rec=\"1\" flags=\"..\" val=\"0003Red\"/></dataview>"
			+ "</task></xml>";

	@Test
	public void choosingAnItemRaisesTheComboEvent() throws Exception {
		FormWindowTest.openTask(TASK, "7");
		MyForm form = ((EmptyWindow) CoreApplication.getInstance().currentActivity).getForm();
		MgComboBox combo = (MgComboBox) form.getChildAt(0);
		// The count comes from the three comma-separated items in the control's list: Red, Green
		// and Blue.
		assertEquals(3, combo.getCount());

		// the drop-down hands the chosen item to the spinner's setSelection
		ClientManager.getInstance().getEventPump().resetState();
		// Position 2 is Blue, the third item.
		combo.setSelection(2);
		assertEquals(2, combo.getSelectedItemPosition());
		assertTrue(ClientManager.getInstance().getEventPump().hasPendingEvents());
	}
}
