/*
 * Holds a task's event handlers and starts GUI timers for them. load reads tags from the client's
 * shared XML reader until parseTag returns false. An opening eventhandlers tag is skipped, and
 * each handler tag becomes an EventHandler bound to the task. A closing or unknown tag ends the
 * loop. register then starts one timer per distinct seconds value taken from the handlers'
 * force-exit events.
 */
package app.links;

import app.client.ClientManager;
import app.client.GuiController;
import app.common.Logger;
import app.device.xml.XmlParser;
import app.event.Event;
import app.event.EventHandler;
import app.gui.subform.MGData;
import app.gui.subform.Task;

import java.util.ArrayList;
import java.util.Iterator;

public class HandlersTable 
{
	
	private ArrayList<EventHandler> handlers;

	public HandlersTable()
	{
		super();
		handlers = new ArrayList<EventHandler>();
	}

	public final void load(Task task) 
	{
		XmlParser reader = ClientManager.getInstance().getXmlReader();
		while (parseTag(reader, reader.readTagName(), task)) {
		}
	}

	public final void removeAt(int index)
	{
		handlers.remove(index);
	}

	/**
	 * The result keeps values in first-seen order without duplicates: seconds 5, 10 and 5 yield
	 * [5, 10]. Type 'T' events use getSeconds and all others use getUserEventSeconds.
	 */
	public final ArrayList<Integer> getDistinctIds() 
	{
		ArrayList<Integer> distinctIds = new ArrayList<Integer>();
		
		for (int index = 0; index < handlers.size(); index++) {
			Event evt = get(index).getForceExit();
			int seconds;
			if (evt.getEventType() == 'T') {
				seconds = evt.getSeconds();
			} else {
				seconds = evt.getUserEventSeconds();
			}
			int i; 
			boolean finded = false;
			for (i = 0; i < distinctIds.size(); i++) {
				if (seconds == distinctIds.get(i).intValue()) {
					finded = true;
					break;
				}
			}
			if (!finded) {
				distinctIds.add(Integer.valueOf(seconds));
			}
		}
		
		return distinctIds;
	}

	public final int count() 
	{
		return handlers.size();
	}

	private boolean parseTag(XmlParser parser, String token, Task task) 
	{
		if (token == null) {
			return false;
		}

		if (token.equals("eventhandlers")) {
			// in xml string, find end of tag
			int iEndOffset = parser.getXml().indexOf(">", parser.getPosition());
			// Moves just past the '>' of the opening tag so the next readTagName sees the first
			// handler.
			parser.setPosition(iEndOffset + 1);
		} else if (token.equals("handler")) {
			EventHandler eventHandler = new EventHandler();
			eventHandler.setTarget(task);
			try {
				eventHandler.fillData(parser);
			} catch (Exception e) {
				Logger.getInstance().logException(e);
			}
			handlers.add(eventHandler);
		} else if (token.equals("/eventhandlers")) {
			parser.skipTagEnd();
			return false;
		} else {
			Logger.getInstance().logErrorDetailed("There is no such tag in HandlersTable. Insert else if to HandlersTable.initInnerObjects for " + token);
			return false;
		}
		
		return true;
	}

	public final void add(EventHandler newHandler)
	{
		handlers.add(newHandler);
	}

	public void init() 
	{
		EventHandler handler;
		for (Iterator<EventHandler> i = handlers.iterator(); i.hasNext();) {
			handler = i.next();
			handler.initExpression(handler.getExpression());
		}
	}

	public final void insert(EventHandler handler, int indexToAdd) 
	{
		handlers.add(indexToAdd, handler);
	}

	/**
	 * Out-of-range indexes return null instead of throwing, unlike removeAt and insert.
	 */
	public final EventHandler get(int i) 
	{
		return (i >= 0 && i < handlers.size()) ? handlers.get(i) : null;
	}

	public final void register(MGData d1) 
	{
		GuiController guiManager = GuiController.getInstance();

		if (handlers != null) {
			ArrayList<Integer> distincteventHandler = getDistinctIds();
			
			for (int i = 0; i < distincteventHandler.size(); i++) {
				guiManager.startTimer(d1, distincteventHandler.get(i).intValue(), false);
			}
		}
	}
}
