package com.torrazo.unipaas.management.gui;

import com.torrazo.unipaas.gui.KeyboardItem;

import java.util.ArrayList;

/**
 * Event menu item class definition.
 */
public class MgEventMenuItem extends MgMenuItem {
	public String eventName;
	public String eventLibrary;
	public int eventType;
	private int eventId;
	public KeyboardItem eventHandler;
	public ArrayList<String> eventArgs;
	public String eventDescription; // event description
	public int eventLevel;
	public int eventCount; // a user event item is disabled while this is 0

	/**
	 * Constructor for an event menu item
	 */
	public MgEventMenuItem(MgMenu _menu)
	{
		// Code 0 selects the kind; getKind values other than INTERNAL_EVENT or USER_EVENT skip the
		// event checks in updateStateByTextOnce.
		super(MenuItemKind.fromCode(0), _menu);
	}

	
	/**
	 * Set the event id and refresh the enabled state.
	 */
	public void setEventId(final int _eventId){
		eventId = _eventId;
		// Setting the id disables the item, and with repaint on, every client is notified at once.
		updateStateSimple(false, false, false);
	}
	
	public int getEventId(){
		return eventId;
	}
}
