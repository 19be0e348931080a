/*
 * Reads user event definitions from the shared XML reader into an ordered list. loadEvents keeps
 * reading tag names and hands each one to loadEvent, which returns false to stop. A userevents
 * opening tag is skipped, each event tag is parsed into an Event and appended, and the closing tag
 * or an unknown or null tag ends the loop. getEvent and size give indexed access, with null for an
 * index out of range.
 */
package app.event;

import app.client.ClientManager;
import app.common.Logger;
import app.device.xml.XmlParser;
import app.gui.subform.Task;

import java.util.ArrayList;

public class UserEventsTable {

    private ArrayList<Event> events;
    
    public UserEventsTable() {
        events = new ArrayList<Event>();
    }

    
    public void loadEvents (Task fld) {
        XmlParser xmlParser = ClientManager.getInstance().getXmlReader();
    	String  userEventTag = xmlParser.readTagName();
    	while (loadEvent(xmlParser,userEventTag,fld)){
    		userEventTag = xmlParser.readTagName();
    	}    	
    }
    private boolean loadEvent(XmlParser xmlParser,String userEventTag, Task fld){
    	if (userEventTag==null)
    		return false;
        if  (userEventTag.equals ("event") ) 
        {
        	try {
        		Event userEvent = new Event ();
        		userEvent.fillData (xmlParser, fld);
        		this.events.add (userEvent);    				        						
        	}catch (Exception e){}
        }
        else if (userEventTag.equals("userevents")) {
            
            int startPos = ClientManager.getInstance().getXmlReader().getPosition();
            // endPos points just past the next '>', so the rest of the opening tag, including any
            // attributes, is skipped.
            int endPos = xmlParser.getXml().indexOf (">", startPos) + 1;
            xmlParser.setPosition (endPos);
        }
        else if (userEventTag.equals("/userevents")){
        	xmlParser.skipTagEnd();
        	return false;
        }
        else {
        	// An unknown tag is logged and ends loading, so any events after it are not read.
        	Logger.getInstance().logErrorDetailed ("There is no such tag in UserEventsTable.initInnerObjects : " + userEventTag );
        	return false;
        }
    	return true;
    }
    
    public Event getEvent (int i)
    {
        // Negative or too-large indices give null instead of throwing.
        if (i < 0 || this.events == null || i >= this.events.size())
            return null;
        return this.events.get (i);
    }

    public int size ()
    {
        return (this.events == null)? 0 : this.events.size ();
    }

}
