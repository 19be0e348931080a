/*
 * Loads a task whose content carries one menu tree, checks that each MenuType value becomes its
 * own item class with its data, then chooses items through the MenuManager and reads what each
 * choice queued by polling the event pump's private queue. The task is made window data 0 and
 * registered before the menu set is asked for, and every poll takes the one event the preceding
 * choice added.
 */
package com.torrazo.unipaas.management.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.client.ClientManager;
import app.event.RTEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Deque;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Menus as the server sends them, read by MenuXmlParser; choosing an item through the
 * MenuManager queues its event or command on the client's event pump.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuXmlTest {

	/**
	 * One menu, uid 1, holds the group File (MenuType 1, uid 10) with three items: Exit (type 3,
	 * an internal event 2002), Orders (type 2, a program by its public name) and Notes (type 4, an
	 * OS command). The asserts below rely on these uids and values.
	 */
	private static final String MENUS = "<Menus><Menu><Name val=\"Main\"/><MenuUid val=\"1\"/>"
			+ "<MenuEntry><MenuType val=\"1\"/><Name val=\"File\"/><MenuUid val=\"10\"/>"
			+ "<MenuEntry><MenuType val=\"3\"/><Name val=\"Exit\"/><MenuUid val=\"11\"/><Description_U val=\"Exit\"/><EventType val=\"I\"/>"
			+ "<Event><InternalEventID val=\"2002\"/></Event></MenuEntry>"
			+ "<MenuEntry><MenuType val=\"2\"/><Name val=\"Orders\"/><MenuUid val=\"12\"/>"
			+ "<PublicName val=\"ORDERS\"/><PrgFlow val=\"S\"/></MenuEntry>"
			+ "<MenuEntry><MenuType val=\"4\"/><Name val=\"Notes\"/><MenuUid val=\"13\"/>"
			+ "<Ext val=\"notes.sh\"/><Wait val=\"N\"/></MenuEntry>"
			+ "</MenuEntry></Menu></Menus>";

	@Before
	public void startClient() throws Exception {
		Method wiring = ClientManager.class.getDeclaredMethod("initDebugTools");
		wiring.setAccessible(true);
		wiring.invoke(ClientManager.getInstance());
	}

	@SuppressWarnings("unchecked")
	private static RTEvent nextEvent() throws Exception {
		// The queue field is private, so it is read by reflection; renaming the field breaks this
		// helper with NoSuchFieldException.
		Field queue = ClientManager.getInstance().getEventPump().getClass().getDeclaredField("queue");
		queue.setAccessible(true);
		// pollFirst removes the head, or gives null when nothing was queued, so a choice that
		// queued nothing fails below with NullPointerException.
		return ((Deque<RTEvent>) queue.get(ClientManager.getInstance().getEventPump())).pollFirst();
	}

	@Test
	public void menusAreBuiltAndChoosingAnItemQueuesItsEventOrCommand() throws Exception {
		// load adds the task's two fields; the form is empty because only the menus are under
		// test.
		app.gui.subform.MGData data = FormXmlTest.load("<form name=\"F\"></form><MenusContent>" + MENUS
				+ "</MenusContent>");
		app.gui.subform.DataManager.getInstance().setData(data, 0, false); // the session's window data
		app.gui.subform.Task task = data.findTaskById("7");
		task.registerWithStore(); // as the task's start (RunTaskAction) does
		Form form = task.getForm();
		app.bridge.MenuManager manager = app.bridge.ClientManager.getClientFactory();
		MenuCollection menus = manager.getMenuSet(task);

		// Menus are looked up by their MenuUid, 1 here, and items across nested groups by theirs,
		// 11 to 13.
		MgMenu main = menus.getMenu(1);
		assertEquals("Main", main.getTitle());
		// The first item of the main menu is the File group, so the leaf items are found through
		// findItemById rather than iteration.
		MgMenuItem file = main.iterateItems().next();
		assertTrue(file instanceof MgMenuGroup);
		assertEquals("File", file.getText());
		MgEventMenuItem exit = (MgEventMenuItem) menus.findItemById(11);
		assertEquals(2002, exit.getEventId());
		MgProgramMenuItem orders = (MgProgramMenuItem) menus.findItemById(12);
		assertEquals("ORDERS", orders.programName);
		MgOsCommandMenuItem notes = (MgOsCommandMenuItem) menus.findItemById(13);
		assertEquals("notes.sh", notes.command);

		// An event item queues an 'I' event carrying its internal id, 2002.
		manager.showMenu(exit, form, false);
		RTEvent event = nextEvent();
		assertEquals('I', event.getEventType());
		assertEquals(2002, event.getInternalId());

		manager.showMenu(notes, form, false);
		event = nextEvent();
		// An OS command item queues an 'O' event whose label is the command text.
		assertEquals('O', event.getEventType());
		assertEquals("notes.sh", event.getLabel());

		manager.showMenu(orders, form, false);
		event = nextEvent();
		// A program item queues an 'M' event aimed at the form's GUI context.
		assertEquals('M', event.getEventType());
		assertSame(form.getGuiContext(), event.getTarget());

		// an item found by its name in the session's tasks is checked
		manager.setMenuItemChecked(task, "Exit", true);
		// The item found is the same object as the Exit item read above, so its checked state
		// shows the change.
		assertTrue(exit.isChecked());
	}
}
