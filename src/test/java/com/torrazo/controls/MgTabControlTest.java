/*
 * Opens a task whose form holds a tab control with two titles and a label on its second page, then
 * checks the titles, the pages and what is drawn. The task has a single data field, which the tab
 * control sets when a page is selected. The first test taps the second title and runs the event
 * pump on a runtime thread. It then checks that the field holds the page's title and that the
 * pager has moved to page 1, where the label now draws. The second test adds a colour table and a
 * title colour to the same XML and reads the pixel under the first title.
 */
package com.torrazo.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.client.ClientManager;
import app.field.FieldDefinition;
import app.gui.subform.Task;

import com.torrazo.core.CoreApplication;
import com.torrazo.core.EmptyWindow;
import com.torrazo.core.ExampleRun;
import com.torrazo.core.FormWindowTest;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A tab control as the server sends it, in the window the program opens for its form. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the page is checked on screen: the legacy graphics draw nothing
public class MgTabControlTest {
	/**
	 * The label's layer of 2 puts it on the second tab page, index 1 in getTabPages, so it stays
	 * undrawn while the first page shows.
	 */
	private static final String TASK = "<xml id=\"MGDATA\"><env significant_num_size=\"10\" decimalseparator=\".\" thousands=\",\"/>"
			+ "<task taskid=\"7\" ctl_idx=\"0,1\" mainprg=\"0\" isPrg=\"1\" interactive=\"1\" OpenWin=\"1\">"
			+ "<dvheader rmpos=\"1,0\" compute_by=\"C\"><fldh type=\"A\" size=\"6\" name=\"page\"/></dvheader>"
			+ "<form name=\"Orders\"><prop id=\"358\" val=\"6\"/><prop id=\"660\" val=\"1\"/><prop id=\"661\" val=\"1\"/>"
			+ "<prop id=\"33\" val=\"4\"/><prop id=\"34\" val=\"1\"/><prop id=\"35\" val=\"1\"/>"
			+ "<prop id=\"21\" val=\"0\"/><prop id=\"22\" val=\"0\"/><prop id=\"23\" val=\"300\"/><prop id=\"24\" val=\"400\"/>"
			+ "<control type=\"J\" id=\"1\"><prop id=\"45\" val=\"First,Second\"/>"
			+ "<prop id=\"43\" val=\"0,0\"/><prop id=\"83\" val=\"A\"/><prop id=\"82\" val=\"6\"/>"
			+ "<prop id=\"21\" val=\"0\"/><prop id=\"22\" val=\"0\"/><prop id=\"23\" val=\"300\"/><prop id=\"24\" val=\"300\"/></control>"
			+ "<control type=\"L\" id=\"2\" container=\"0\" layer=\"2\"><prop id=\"19\" val=\"On the second page\"/>"
			+ "<prop id=\"21\" val=\"10\"/><prop id=\"22\" val=\"40\"/><prop id=\"23\" val=\"150\"/><prop id=\"24\" val=\"30\"/></control>"
			+ "</form>"
			+ "<dataview taskid=\"7\" insert_at=\"E\" include_first=\"1\" include_last=\"1\" top_rec_id=\"1\">"
			+ "<rec id=\"1\" curr_rec=\"1\" flags=\".\" val=\"0005First\"/></dataview></task></xml>";

	@Test
	public void aTapOnATitleShowsItsPageAndTheFieldTakesIt() throws Exception {
		// openTask starts the task and opens its pending forms on a runtime thread, leaving the
		// window as the current activity.
		Task task = FormWindowTest.openTask(TASK, "7");
		ExampleRun screen = new ExampleRun();
		screen.window = CoreApplication.getInstance().currentActivity;
		// The tab control is the form's first child view.
		MgTabControl tabs = (MgTabControl) ((EmptyWindow) screen.window).getForm().getChildAt(0);
		// The sliding layout's first child is the strip holding one text view per title, in the
		// order the title list gives.
		ViewGroup titles = (ViewGroup) tabs.getSlidingTabLayout().getChildAt(0);
		assertEquals("First", ((TextView) titles.getChildAt(0)).getText().toString());
		assertEquals("Second", ((TextView) titles.getChildAt(1)).getText().toString());
		assertEquals(2, tabs.getViewPager().getAdapter().getCount());
		View label = tabs.getTabPages().get(1).getChildAt(0);
		// Before the tap, the label on the hidden page must draw nothing.
		screen.screenshot(new File("target/tab-window.png"));
		assertEquals(0, screen.drawn(label));

		// a tap on the second title: the runtime takes the selection, the field holds the page's value and the
		// pager shows the page
		titles.getChildAt(1).performClick();
		// The click only queues an event. The pump has to run on the runtime thread to take the
		// selection, and flushLayout applies the resulting layout before the checks.
		FormWindowTest.runOnRuntimeThread(() -> {
			ClientManager.getInstance().getEventPump().processEvents(task.getMGData(), 0);
			app.bridge.RuntimeFacade.flushLayout();
		});
		assertEquals("Second", ((FieldDefinition) task.getDataView().getField(0)).getValue(false));
		assertEquals(1, tabs.getViewPager().getCurrentItem());
		// The current item changes at once, but the scroll to the page needs time on the main
		// looper before the label reaches the screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the pager's scroll to the page
		screen.screenshot(new File("target/tab-window.png"));
		assertTrue("the page's label is not drawn", screen.drawn(label) > 0);
	}

	@Test
	public void theTitleColourPaintsTheSelectedTitlesIndicator() throws Exception {
		// the tab control's title colour (property 677) is colour 1: red on white
		FormWindowTest.openTask(TASK.replace("<task ", "<colortable colortableId=\"1\"><color id=\"1\" val=\"00FFFFFFN000000FFN\"/></colortable><task ")
				.replace("<prop id=\"45\" val=\"First,Second\"/>", "<prop id=\"45\" val=\"First,Second\"/><prop id=\"677\" val=\"1\"/>"), "7");
		EmptyWindow window = (EmptyWindow) CoreApplication.getInstance().currentActivity;
		MgTabControl tabs = (MgTabControl) window.getForm().getChildAt(0);
		View first = ((ViewGroup) tabs.getSlidingTabLayout().getChildAt(0)).getChildAt(0);
		View root = window.getWindow().getDecorView();
		// The whole decor view is drawn into a bitmap so that pixels can be read at window
		// coordinates.
		android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(shot));
		// the indicator's line (4dp) under the first title, above the strip's bottom border (2dp)
		int[] at = new int[2];
		first.getLocationInWindow(at);
		float density = first.getResources().getDisplayMetrics().density;
		// At the title's horizontal centre, 3dp above its bottom edge lies inside the 4dp
		// indicator and above the 2dp border; at density 1 that is 3 pixels up.
		assertEquals(android.graphics.Color.RED, shot.getPixel(at[0] + first.getWidth() / 2, at[1] + first.getHeight() - (int) (3 * density)));
	}
}
