package com.torrazo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;

import app.bridge.RuntimeFacade;
import app.client.ClientManager;
import app.common.DeviceInfo;
import app.common.FieldType;
import app.gui.subform.DataManager;
import app.gui.subform.MGData;
import app.gui.subform.Task;
import app.gui.subform.TaskSlots;

import com.torrazo.controls.MgButton;
import com.torrazo.controls.MgCheckBox;
import com.torrazo.controls.MgComboBox;
import com.torrazo.controls.MgLabel;
import com.torrazo.controls.MgTextBox;
import com.torrazo.controls.MyForm;
import com.torrazo.unipaas.gui.low.ControlRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * A form as the server sends it: MGData reads the task and its form, the task's refresh places the
 * form and its controls, and the runtime's GUI commands build them in the window on the UI thread.
 */
@RunWith(RobolectricTestRunner.class)
public class FormWindowTest {
	private static final String TASK = "<xml id=\"MGDATA\"><env significant_num_size=\"10\" decimalseparator=\".\" thousands=\",\"/>"
			+ "<colortable colortableId=\"1\"><color id=\"1\" val=\"00FFFFFFN00000000N\"/></colortable>"
			+ "<kbdmapurl val=\"kbd.xml\"/><task taskid=\"7\" ctl_idx=\"0,1\" mainprg=\"0\" isPrg=\"1\" interactive=\"1\" OpenWin=\"1\">"
			+ "<form name=\"Orders\"><prop id=\"358\" val=\"6\"/><prop id=\"660\" val=\"1\"/><prop id=\"661\" val=\"1\"/>"
			+ "<prop id=\"21\" val=\"0\"/><prop id=\"22\" val=\"0\"/><prop id=\"23\" val=\"300\"/><prop id=\"24\" val=\"400\"/>"
			+ "<control type=\"L\" id=\"1\"><prop id=\"19\" val=\"Hello\"/></control>"
			+ "<control type=\"T\" id=\"2\"><prop id=\"83\" val=\"A\"/><prop id=\"82\" val=\"5\"/></control>"
			+ "<control type=\"C\" id=\"3\"><prop id=\"391\" val=\"1\"/></control>"
			+ "<control type=\"B\" id=\"4\"><prop id=\"51\" val=\"1\"/></control>"
			+ "<control type=\"D\" id=\"5\"><prop id=\"45\" val=\"Red,Green,Blue\"/></control>"
			+ "</form>"
			+ "</task></xml>";

	/** Runs the runtime's side on its own thread, as the program does, while the UI thread runs here. */
	public static void runOnRuntimeThread(Runnable work) throws InterruptedException {
		Thread runtime = new Thread(work);
		runtime.start();
		long end = System.currentTimeMillis() + 20000;
		while (runtime.isAlive() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// a window the runtime asked for is created, as Android would
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
			if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(EmptyWindow.class.getName()))
				Robolectric.buildActivity(EmptyWindow.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
			runtime.join(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse("the runtime still waits for the UI", runtime.isAlive());
	}

	/** Starts the runtime's side on its own thread and returns the message box it opens, which waits for the user. */
	public static AlertDialog awaitDialog(Thread runtime) throws InterruptedException {
		runtime.start();
		while (CoreApplication.getInstance().currentDialog == null && runtime.isAlive()) {
			shadowOf(Looper.getMainLooper()).idle();
			runtime.join(10);
		}
		return (AlertDialog) CoreApplication.getInstance().currentDialog;
	}

	/** Presses the message box's positive button and lets the runtime's side go on. */
	public static void press(AlertDialog dialog, Thread runtime) throws InterruptedException {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		runtime.join(5000);
	}

	/** The user opens the window's navigation drawer and picks the entry at the position. */
	public static void pickFromDrawer(EmptyWindow window, int position) {
		window.getNavigationDrawer().openDrawer(Gravity.LEFT, false);
		shadowOf(Looper.getMainLooper()).idle();
		((ListView) window.findViewById(R.id.left_drawer)).performItemClick(null, position, 0);
		for (int i = 0; i < 20; i++) { // the drawer slides shut; its close dispatches the item
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			window.getNavigationDrawer().computeScroll();
		}
	}

	/** The user's finger on the view, at its right end: down, then up. */
	public static void touch(android.view.View view) {
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, view.getWidth() - 1, view.getHeight() / 2, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The user's finger drags the view down by dy pixels (up when negative), slowly, from its middle. */
	public static void drag(android.view.View view, int dy) {
		int x = view.getWidth() / 2, y = view.getHeight() / 2;
		for (int i = 0; i <= 21; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(0, i * 100, i == 0 ? MotionEvent.ACTION_DOWN : i == 21 ? MotionEvent.ACTION_UP
					: MotionEvent.ACTION_MOVE, x, y + dy * Math.min(i, 20) / 20, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The user types the text into the view, a key at a time ('\b' is Backspace). */
	public static void type(android.view.View view, String text) {
		KeyCharacterMap keys = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
		for (char c : text.toCharArray())
			for (KeyEvent key : c == '\b' ? new KeyEvent[] { new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL) }
					: keys.getEvents(new char[] { c }))
				view.dispatchKeyEvent(key);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static Task openTask(String xml, String taskId) throws InterruptedException {
		// what the program's start does before the first task arrives
		ClientManager client = ClientManager.getInstance();
		app.bridge.ClientManager.setFormEventHandler(client.getEnvironment());
		app.bridge.ClientManager.setStyleProvider(client.getXmlReader());
		app.bridge.ClientManager.setControlHandler(client.getEventPump());
		Robolectric.buildActivity(SplashScreenActivity.class).setup(); // the launcher; without storage permission it asks for it and waits
		ClientManager.ensureStorage();

		client.getXmlReader().reset(xml); // as the program reads an answer: from its start
		MGData data = new MGData(0, null, false);
		data.fillData(new TaskSlots());
		DataManager.getInstance().setData(data, 0, true);
		Task task = data.findTaskById(taskId);
		runOnRuntimeThread(() -> {
			task.startTask(false, false, null, null, true);
			app.bridge.ClientManager.openPendingForms(false);
		});
		return task;
	}

	@Test
	public void formOpensInTheWindowWithAViewPerControlAndATickClickOrKeyReachesTheRuntime() throws Exception {
		Task task = openTask(TASK, "7");

		EmptyWindow window = (EmptyWindow) CoreApplication.getInstance().currentActivity;
		MyForm form = window.getForm();
		assertSame(form, ControlRegistry.getInstance().get(task.getForm()));
		assertTrue(task.getForm().isShown());
		// the placement pass put the form into the window's content
		assertSame(window.findViewById(android.R.id.content), form.getContainerView().getParent());
		assertEquals(5, form.getChildCount());
		assertEquals("Hello", ((MgLabel) form.getChildAt(0)).getText().toString());
		assertTrue(form.getChildAt(1) instanceof MgTextBox);
		assertTrue(form.getChildAt(2) instanceof MgCheckBox);
		assertTrue(form.getChildAt(3) instanceof MgButton);
		assertFalse(((MgCheckBox) form.getChildAt(2)).isChecked());

		// ticking the check box queues its event for the runtime
		ClientManager.getInstance().getEventPump().resetState();
		form.getChildAt(2).performClick();
		assertTrue(((MgCheckBox) form.getChildAt(2)).isChecked());
		assertTrue(ClientManager.getInstance().getEventPump().hasPendingEvents());

		// and so does clicking the button
		ClientManager.getInstance().getEventPump().resetState();
		form.getChildAt(3).performClick();
		assertTrue(ClientManager.getInstance().getEventPump().hasPendingEvents());

		// the combo box lists its items
		MgComboBox combo = (MgComboBox) form.getChildAt(4);
		assertEquals(3, combo.getCount());
		assertEquals("Green", combo.getItemAtPosition(1));
		// the keys typed into the edit reach the runtime, which writes the text into it: a typed
		// character, and Backspace (key 8, the keyboard map's Previous Char, 60)
		ClientManager.getInstance().getEventPump().resetState();
		touch(form.getChildAt(1));
		type(form.getChildAt(1), "Abc\b");
		runOnRuntimeThread(() -> ClientManager.getInstance().getEventPump().processEvents(task.getTaskList(), 0));
		assertEquals("Ab", ((MgTextBox) form.getChildAt(1)).getText().toString());
	}

	@Test
	public void navigationDrawerListsTheFormsMenuAndPickingAnItemRaisesItsEvent() throws Exception {
		Task task = openTask("<xml id=\"MGDATA\"><env significant_num_size=\"10\"/><task taskid=\"8\" ctl_idx=\"2,0\" mainprg=\"0\" isPrg=\"1\" interactive=\"1\" OpenWin=\"1\">"
				+ "<form name=\"Menu\"><prop id=\"358\" val=\"6\"/><prop id=\"660\" val=\"1\"/><prop id=\"661\" val=\"1\"/><prop id=\"662\" val=\"1\"/>"
				+ "<prop id=\"21\" val=\"0\"/><prop id=\"22\" val=\"0\"/><prop id=\"23\" val=\"300\"/><prop id=\"24\" val=\"400\"/></form>"
				+ "<MenusContent><Menus><Menu><Name val=\"Main\"/><MenuUid val=\"1\"/>"
				+ "<MenuEntry><MenuType val=\"2\"/><Name val=\"&amp;Orders\"/><MenuUid val=\"12\"/><Enabled val=\"Y\"/><PublicName val=\"ORDERS\"/><PrgFlow val=\"S\"/></MenuEntry>"
				+ "<MenuEntry><MenuType val=\"4\"/><Name val=\"Notes\"/><MenuUid val=\"13\"/><Enabled val=\"Y\"/><Ext val=\"notes.sh\"/><Wait val=\"N\"/></MenuEntry>"
				+ "</Menu></Menus></MenusContent></task></xml>", "8");
		EmptyWindow window = (EmptyWindow) CoreApplication.getInstance().currentActivity;
		ListView drawer = window.findViewById(R.id.left_drawer);
		assertEquals(2, drawer.getAdapter().getCount());
		assertEquals("Orders", drawer.getAdapter().getItem(0));
		assertEquals("Notes", drawer.getAdapter().getItem(1));

		// picking a program entry closes the drawer and queues its program event for the runtime
		ClientManager.getInstance().getEventPump().resetState();
		pickFromDrawer(window, 0);
		assertTrue(ClientManager.getInstance().getEventPump().hasPendingEvents());
		// the pump takes it: the entry goes to the server as an execmenu command of the task's request
		runOnRuntimeThread(() -> ClientManager.getInstance().getEventPump().processEvents(task.getTaskList(), 0));
		StringBuilder request = new StringBuilder();
		task.getCommandQueue().appendTo(request);
		assertEquals("\n   <command type=\"execmenu\" taskid=\"8\" mnuuid=\"12\" mnucomp=\"2\" focuslist=\"8,-1\" currFocusedTask=\"8\"/>",
				request.toString());
	}

	@Test
	public void messageBoxShowsItsTextAndReturnsThePressedButton() throws Exception {
		Robolectric.buildActivity(EmptyWindow.class, new Intent()).setup();
		ClientManager.ensureStorage();
		int[] pressed = {0};
		// style 1 asks for OK and Cancel; 48 for the warning icon
		Thread runtime = new Thread(() -> pressed[0] = RuntimeFacade.messageBox(null, "Orders", "Save changes?", 1 | 48));
		AlertDialog dialog = awaitDialog(runtime);
		assertEquals("Save changes?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

		press(dialog, runtime);
		assertEquals(2, pressed[0]);
	}

	@Test
	public void platformCommandsReachAndroidsServices() throws Exception {
		Task task = openTask("<xml id=\"MGDATA\"><env significant_num_size=\"10\"/><colortable colortableId=\"1\"><color id=\"1\" val=\"00FFFFFFN00000000N\"/></colortable>"
				+ "<task taskid=\"9\" ctl_idx=\"0,1\" mainprg=\"0\" isPrg=\"1\" interactive=\"1\" OpenWin=\"1\">"
				+ "<exptable><exp id=\"1\" val=\"AKMAAAAAAAwAAAAAABNkZXZpY2VfbG9jYXRpb258NXww\"/></exptable>" // the device property device_location|5|0 (opcode 163)
				+ "<dvheader rmpos=\"1,0\" compute_by=\"C\"><fldh type=\"A\" size=\"9\" name=\"code\"/></dvheader>"
				+ "<form name=\"Links\"><prop id=\"358\" val=\"6\"/><prop id=\"660\" val=\"1\"/><prop id=\"661\" val=\"1\"/><prop id=\"662\" val=\"1\"/>"
				+ "<prop id=\"21\" val=\"0\"/><prop id=\"22\" val=\"0\"/><prop id=\"23\" val=\"300\"/><prop id=\"24\" val=\"400\"/>"
				+ "<control type=\"B\" id=\"1\"><prop id=\"96\" val=\"3\"/><prop id=\"19\" val=\"tel:5551234\"/></control>"
				+ "<control type=\"T\" id=\"2\"><prop id=\"43\" val=\"0,0\"/><prop id=\"83\" val=\"A\"/><prop id=\"82\" val=\"9\"/></control>"
				+ "<control type=\"B\" id=\"3\"><prop id=\"96\" val=\"3\"/><prop id=\"19\" val=\" \"/></control>"
				+ "</form><dataview taskid=\"9\" insert_at=\"E\" top_rec_id=\"1\"><rec id=\"1\" curr_rec=\"1\" flags=\"..\" val=\"0000\"/></dataview>"
				+ "<MenusContent><Menus><Menu><Name val=\"Main\"/><MenuUid val=\"1\"/><MenuEntry><MenuType val=\"4\"/><Name val=\"Site\"/>"
				+ "<MenuUid val=\"13\"/><Enabled val=\"Y\"/><Ext val=\"https://example.com/\"/><Wait val=\"N\"/></MenuEntry></Menu></Menus></MenusContent>"
				+ "</task></xml>", "9");
		EmptyWindow window = (EmptyWindow) CoreApplication.getInstance().currentActivity;
		MyForm form = window.getForm();
		shadowOf(window.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);

		// a click on a link (a hypertext button) dials its number through Android; one whose text is blank, clicked
		// first, opens nothing and the runtime goes on
		ClientManager.getInstance().getEventPump().resetState();
		form.getChildAt(2).performClick();
		form.getChildAt(0).performClick();
		runOnRuntimeThread(() -> ClientManager.getInstance().getEventPump().processEvents(task.getTaskList(), 0));
		Intent call = shadowOf(window).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5551234", call.getDataString());

		// the drawer's OS-command entry opens its page through Android
		pickFromDrawer(window, 0);
		runOnRuntimeThread(() -> ClientManager.getInstance().getEventPump().processEvents(task.getTaskList(), 0));
		Intent view = shadowOf(window).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com/", view.getDataString());

		// Paste in the edit's context menu: the runtime inserts the clipboard's text
		((ClipboardManager) window.getSystemService(Context.CLIPBOARD_SERVICE)).setText("AB-12");
		((MgTextBox) form.getChildAt(1)).onTextContextMenuItem(android.R.id.paste);
		runOnRuntimeThread(() -> ClientManager.getInstance().getEventPump().processEvents(task.getTaskList(), 0));
		assertEquals("AB-12", ((MgTextBox) form.getChildAt(1)).getText().toString());
		// text the keyboard commits past the field's length (9) is not taken
		form.getChildAt(1).onCreateInputConnection(new EditorInfo()).commitText("34567", 1);
		assertEquals("AB-12", ((MgTextBox) form.getChildAt(1)).getText().toString());

		// a location asked by an expression (the device property device_location) comes from the
		// location service's first fix
		shadowOf(window.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ShadowLocationManager locations = shadowOf((LocationManager) window.getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(32.1);
		fix.setLongitude(34.8);
		String[] found = {null};
		Thread runtime = new Thread(() -> found[0] = task.getExpression(1).evaluate(FieldType.NONE).getText());
		runtime.start();
		for (int i = 0; i < 2000 && runtime.isAlive(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (!locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
				locations.simulateLocation(LocationManager.GPS_PROVIDER, fix);
			runtime.join(10);
		}
		assertEquals("OK|32.100000|34.800000", found[0]);
	}

	@Test
	@Config(qualifiers = "420dpi")
	public void resourceFolderNamesTheDensityBucketOfA420dpiScreen() throws Exception {
		Robolectric.buildActivity(SplashScreenActivity.class).setup();
		String[] folder = {null};
		runOnRuntimeThread(() -> folder[0] = DeviceInfo.getDeviceProperty("device_resource-folder"));
		assertEquals("normal_notlong_xxdpi", folder[0]);
	}
}
