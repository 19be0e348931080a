package com.torrazo.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import app.client.ClientManager;

import com.torrazo.core.CoreApplication;
import com.torrazo.core.EmptyWindow;
import com.torrazo.core.FormWindowTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A tab control as the server sends it, in the window the program opens for its form. */
@RunWith(RobolectricTestRunner.class)
public class MgTabControlTest {
	private static final String TASK = "<xml id=\"MGDATA\"><env significant_num_size=\"10\" decimalseparator=\".\" thousands=\",\"/>"
			+ "<task taskid=\"7\" ctl_idx=\"0,1\" mainprg=\"0\" isPrg=\"1\" interactive=\"1\" OpenWin=\"1\">"
			+ "<form name=\"Orders\"><prop id=\"358\" val=\"6\"/><prop id=\"660\" val=\"1\"/><prop id=\"661\" val=\"1\"/>"
			+ "<prop id=\"21\" val=\"0\"/><prop id=\"22\" val=\"0\"/><prop id=\"23\" val=\"300\"/><prop id=\"24\" val=\"400\"/>"
			+ "<control type=\"J\" id=\"1\"><prop id=\"45\" val=\"First,Second\"/>"
			+ "<prop id=\"21\" val=\"0\"/><prop id=\"22\" val=\"0\"/><prop id=\"23\" val=\"300\"/><prop id=\"24\" val=\"300\"/></control>"
			+ "</form></task></xml>";

	@Test
	public void tabControlShowsItsPagesAndSwitchingThemReachesTheRuntime() throws Exception {
		FormWindowTest.openTask(TASK, "7");
		MyForm form = ((EmptyWindow) CoreApplication.getInstance().currentActivity).getForm();
		MgTabControl tabs = (MgTabControl) form.getChildAt(0);
		ViewGroup titles = (ViewGroup) tabs.getSlidingTabLayout().getChildAt(0);
		assertEquals("First", ((TextView) titles.getChildAt(0)).getText().toString());
		assertEquals("Second", ((TextView) titles.getChildAt(1)).getText().toString());
		assertEquals(2, tabs.getViewPager().getAdapter().getCount());

		// a tap on a tab's title and a swipe to another page both tell the runtime
		ClientManager.getInstance().getEventPump().resetState();
		titles.getChildAt(1).performClick();
		assertTrue(ClientManager.getInstance().getEventPump().hasPendingEvents());
		ClientManager.getInstance().getEventPump().resetState();
		tabs.getViewPager().setCurrentItem(1);
		assertEquals(1, tabs.getViewPager().getCurrentItem());
		assertTrue(ClientManager.getInstance().getEventPump().hasPendingEvents());
	}
}
