/*
 * Holds one level of data received from the server: the tasks it brought, the event handlers tied
 * to them, and the queues of commands going back to the server. fillData walks the XML reader
 * shared through ClientManager tag by tag. For each tag, parseTag consumes that element and moves
 * the reader past it; the loop ends at "/xml", an unknown tag or the end of input, and then
 * register() hands taskList over once. Instances are chained by depth and parent, and a task tag
 * read at a nonzero depth also copies its main-program tasks into the depth-0 data. Most lookups
 * search allTasks, but findTaskByY searches tasks.
 */
package app.gui.subform;

import android.util.Xml;

import app.PaddedList;
import app.client.ClientManager;
import app.client.ClientStarter;
import app.client.GuiController;
import app.client.TaskQueue;
import app.command.CommandMarker;
import app.event.EventHandler;
import app.event.RTEvent;
import app.links.HandlersTable;
import app.links.IndexList;
import app.links.RecomputeTable;
import app.command3.FlowMonitorQueue;
import app.data.query.FormControl;
import app.data.query.TableForm;
import app.data.query.TreeHandler;
import app.server.session.ServerSession;
import app.user.UserDetails;
import app.common.CommonUtils;
import app.common.Logger;
import app.common.XmlLoader;
import app.device.xml.XmlParser;

import com.torrazo.unipaas.env.ColorTable;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * This class represents the data that was send from the server.
 */
public class MGData {

	/**
	 * Event handlers belonging to this data's tasks; register() passes the whole table to its own
	 * register once fillData has read every tag.
	 */
	private HandlersTable taskList = new HandlersTable();
	/**
	 * Handlers inserted at an explicit index by addPending and pruned per task by
	 * removeFromPending.
	 */
	private HandlersTable pendingHandlersList = new HandlersTable();
	/**
	 * Outgoing queue returned by both getContent and getCommandQueue, and written first by
	 * appendTo.
	 */
	private TaskQueue content = new TaskQueue();
	private TaskList tasks = new TaskList(); // List of tasks that were sent in the
										// task tag
	private TaskQueue commands = new TaskQueue(); // List of commands
	/**
	 * Every task added through addToTasks; most lookups, counts and getMaxY read this list rather
	 * than tasks.
	 */
	private TaskList allTasks = new TaskList();

	/**
	 * 0 marks the base data that DataManager.getData(0) returns; findActiveTask and the task tag
	 * behave differently there.
	 */
	private int depth; // depth of data
	private MGData parent;
	/**
	 * Only stored and read back through setKeepOldData and isKeepOldData.
	 */
	private boolean keepOldData;

	private boolean partial; // is this data partial
	private boolean filled;
	private boolean registered;
	private final String TAG = "MGData";

	/**
	 * constructor
	 * @param depth
	 * @param parent
	 * @param keepOldData
	 */
	public MGData(int depth, MGData parent, boolean keepOldData) {
		// The IndexList on the event pump is shared by every instance, so it is created only by
		// the first constructor that finds none; compmainprg and findTaskAt rely on it existing.
		this.depth = depth;
		this.parent = parent;
		if (ClientManager.getInstance().getEventPump().getIndexList() == null){
			IndexList il = new IndexList();
			ClientManager.getInstance().getEventPump().setIndexList(il);
		}
		setKeepOldData(keepOldData);
	}

	public final void setFilled(boolean f) {
		filled = f;
	}

	public final void setKeepOldData(boolean f) {
		keepOldData = f;
	}

	public final void register() {
		// The flag makes repeated calls, including the one at the end of each fillData, hand the
		// table over only once.
		if (taskList != null && !registered) {
			taskList.register(this);
			registered = true;
		}
	}

	// this constructor is for partial data only
	public MGData(int depth, MGData parent, boolean keepOldData, boolean partial) {
		// Partial is set only after the main constructor has run, so it is false for the other
		// constructor.
		this(depth, parent, keepOldData);
		this.partial = partial;
	}

	public final void removeTask(Task taskNotCompleted) {
		// Drops every handler whose task is the given task or one of its ancestors, limited to
		// tasks owned by this data.
		for (int i = 0; i < taskList.count(); i++) {
			Task temptask = taskList.get(i).getTask();
			if (temptask.isSameOrAncestor(taskNotCompleted) && temptask.getTaskList() == this) {
				taskList.removeAt(i);
				// Stepping back keeps the element that moved into slot i after removal from being
				// skipped.
				i--;
			}
		}
	}

	
	public boolean isBusy(){
		
		// Busy only when the active task is a non-main-program task that has not finished; an
		// active main-program task or no task at all counts as idle.
		Task lastTask = findActiveTask();
		if ((lastTask!=null) && (!lastTask.isMainProg())) {
			if (!lastTask.isFinished())
				return true;
			else return false;
		}
		return false;
	}
	

	public final void flushCommands() {
		// Moves every marker collected in ClientManager's handler list into commands, then empties
		// that list so the same markers are not appended again on the next flush.
		PaddedList commandHelper = ClientManager.getInstance().getHandlers();
		for (int i = 0; i < commandHelper.size(); i++)
			commands.add((CommandMarker) commandHelper.get(i));
		commandHelper.setSize(0);
	}

	public final TaskQueue getCommands() {
		return commands;
	}

	/** The client's commands for the server, which the next request carries (as Task.getCommandQueue). */
	public final TaskQueue getCommandQueue() {
		return content;
	}

	public final TaskQueue getContent() {
		return content;
	}


	public final HandlersTable getPendingTasks() {
		return pendingHandlersList;
	}

	public final Task findActiveTask() {
		Task lastTask = null;
		Task lastClosedTask = null;
		// The first non-main-program task in allTasks wins. Opened main-program tasks seen before
		// it keep overwriting lastClosedTask, so the last opened one is held as a fallback.
		for (int i = 0; i < allTasks.getTaskCount(); i++) {
			Task t = allTasks.getTaskAt(i);
			if (!t.isMainProg()) {
				lastTask = t;
				break;
			} else if (t.isOpened()){
				lastClosedTask = t;
			}
		}
		// The fallback is used only in the base data (depth 0). At other depths, having no
		// non-main-program task gives null.
		if (lastTask == null && this.depth == 0)
			return lastClosedTask;
		return lastTask;
	}

	public boolean isPartial() {
		return partial;
	}

	public final boolean isFilled() {
		return filled;
	}

	public final boolean isKeepOldData() {
		return keepOldData;
	}

	/**
	 * @return the largest y of all the tasks
	 */
	public int getMaxY() {
		// Starts at 0, so empty data or tasks with negative y give 0, and null entries are
		// skipped.
		int y = 0;
		for (int i = 0; i < allTasks.getTaskCount(); i++) {
			Task t = allTasks.getTaskAt(i);
			if (t != null)
				y = Math.max(y, t.getY());
		}
		return y;
	}

	public final MGData getParent() {
		return parent;
	}

	/* Summary :returns the number of task in the tasks list */
	public final int getTaskCount() {
		if (allTasks != null)
			return allTasks.getTaskCount();
		return 0;
	}

	public final HandlersTable getTaskList() {
		return this.taskList;
	}

	// return true if the first task in the list is FINISHED
	public boolean isFirstTaskFinished() {
		// With no non-main-program task in allTasks the answer stays true. Otherwise the finished
		// state of the first such task decides it.
		boolean result = true;
		for (int i = 0; i < this.allTasks.getTaskCount(); i++) {
			Task t = this.allTasks.getTaskAt(i);
			if (!t.isMainProg())
				return t.isFinished();
		}
		return result;
	}

	public final boolean hasPendingView() {
		int taskNum = getTaskCount();
		// True as soon as some task's form has a data view that is not yet loaded; tasks without a
		// form are passed over.
		for (int i = 0; i < taskNum; i++) {
			Task t = getTask(i);
			TableForm tmp = (TableForm) t.getForm();
			if (tmp != null && tmp.hasDataView() && !tmp.isViewLoaded())
				return true;
		}
		return false;
	}

	public final int getDepth() {
		return depth;
	}

	private boolean parseDataView(XmlParser xmlPr) {
		// Returns true only when a task with the given taskid is found in this data or through
		// DataManager, whose data view then reads the element; false makes the caller skip the
		// whole dataview element up to "/dataview".
		boolean result = false;
		String str = null;
		// The search starts at the reader's position. Adding the 8 characters of "dataview" puts
		// start just after the tag name, and end is the first ">" after the position, so the
		// substring holds only the attributes.
		int start = xmlPr.getXml().indexOf("dataview", xmlPr.getPosition());
		int end = xmlPr.getXml().indexOf(">", xmlPr.getPosition());
		start += 8;

		Task task = null;
		boolean invalidate = false;
		ArrayList<String> list = XmlParser.splitTokensDefault(xmlPr.getXml().substring(start, end), "\"");

		// Tokens are taken as name/value pairs: the loop's own i++ plus the one at the bottom
		// advance two at a time, and each value is read at i + 1.
		for (int i = 0; i < list.size(); i++) {
			str = list.get(i);
			if (str.equals("taskid")) {
				String taskId = list.get(i + 1);
				// A taskid not found among this data's tasks is looked up across all data through
				// DataManager.
				task = findTaskById(taskId);
				if (task == null)
					task = (Task) DataManager.getInstance().findTask(taskId);
			}
			if (str.equals("invalidate")) {
				invalidate = XmlParser.toBoolean(list.get(i + 1));
				// Reading stops at invalidate, so any attribute after it is ignored and a taskid
				// must come before it to be seen.
				break;
			}
			i++;
		}

		// Only a found task gets the invalidate flag and lets its data view read the element;
		// invalidate defaults to false when absent.
		if (task != null) {
			task.setInvalidate(invalidate);
			task.getDataView().fillData();
			result = true;
		}
		return result;
	}

	public final void removeFromTasks(Task task) {
		// Removes the task from both lists, since some lookups use allTasks and findTaskByY uses
		// tasks.
		allTasks.removeTask(task);
		tasks.removeTask(task);
	}

	public final Task getTask(int i) {
		return allTasks.getTaskAt(i);
	}

	public final void markFilled() {
		setFilled(true);
	}

	/*
	 * Summary: this method goes over the string data and calls for each tag a
	 * method that relevant to this tag
	 */
	public final void fillData(TaskSlots taskSlots) {
		String tagName;
		XmlParser xmlPr = ClientManager.getInstance().getXmlReader();
		tagName = xmlPr.readTagName();
		// parseTag returns false on end of input, on "/xml", or on any tag it has no case for, so
		// an unknown tag silently ends the read of the rest.
		while (parseTag(xmlPr, tagName, taskSlots)) {
			tagName = xmlPr.readTagName();
		} // end while
		// the timers of the handlers read with the tasks start once all tasks are read
		register();

		Logger.getInstance().logDev("MGData.FillData(): THE END of the parsing " + xmlPr.getPosition()+ " characters", new Object[0]);
	}

	private boolean parseTag(XmlParser xmlPr, String tagName, TaskSlots taskSlots) {

		int end;
		int start;
		String tagText = null;
		Task task = null;
		boolean flag_result = false;

		// Each branch below must leave the reader past its own element, because the loop reads the
		// next tag name from the current position.
		if (tagName == null) // end of file
			return false;
		if (tagName.equals("xml")) {
			end = xmlPr.getXml().indexOf(">", xmlPr.getPosition());
			xmlPr.setPosition(end + 1); // start reading onward after ">"
		} // end if

		else if (tagName.equals("dataview")) {
			if (parseDataView(xmlPr)) {
				// successfully parsed
			} // end if
			else {
				// unknown task id
				// skip taskData
				end = xmlPr.getXml().indexOf("/dataview", xmlPr.getPosition());
				// Without a matching task the whole element up to its closing "/dataview" tag is
				// skipped unread.
				xmlPr.setPosition(end);
				xmlPr.skipTagEnd();
			} // end else
		} // end else if//dataview

		else if (tagName.equals("CompleteDataView")){
			end = xmlPr.getXml().indexOf(">", xmlPr.getPosition());
			// Adding 16, the length of "CompleteDataView", puts start after the tag name. Only the
			// first attribute is checked and it must be taskid.
			start = xmlPr.getXml().indexOf("CompleteDataView", xmlPr.getPosition()) + 16;
			ArrayList<String> list = XmlParser.splitTokensDefault(xmlPr.getXml().substring(start, end), "\"");
			if (list.get(0).equals("taskid")) {
				String taskId = list.get(1);
				if (findTaskById(taskId) != null)
					task = findTaskById(taskId);
				else
					task = (Task) DataManager.getInstance().findTask(taskId);
			}

			end = end + 1;
			start = xmlPr.getXml().indexOf("</CompleteDataView", xmlPr.getPosition());
			// The raw text between the opening tag's ">" and "</CompleteDataView" is stored on the
			// task unparsed, and the reader then moves past the closing tag.
			tagText = xmlPr.getXml().substring(end, start);
			task.setCompleteDataView(tagText);
			xmlPr.setPosition(start);
			xmlPr.skipTagEnd();
		} // end else if//CompleteDataView

		else if (tagName.equals("tree")) {
			// The substring runs from the opening tag through the end of the closing "/tree" tag,
			// so the whole element is fed to the XmlLoader with a TreeHandler.
			start = xmlPr.getPosition();
			end = xmlPr.getXml().indexOf("/tree", xmlPr.getPosition());
			xmlPr.setPosition(end);

			xmlPr.skipTagEnd();

			tagText = xmlPr.getXml().substring(start, xmlPr.getPosition());
			TreeHandler th = new TreeHandler();
			XmlLoader nh = new XmlLoader(th);
			try {
				nh.parseBytes(tagText.getBytes(Xml.Encoding.UTF_8.toString()));
			} catch (Exception e) {
				// A parse failure is logged and printed, and fillData then carries on with the
				// next tag.
				Logger.getInstance().logException(e);
				CommonUtils.printException(e, System.err);			}

		} // end else if//tree


		else if (tagName.equals("context")) {
			// Context is self-closing: the reader moves 2 characters past "/>". If no "/>" is
			// found, the position is left as it is.
			end = xmlPr.getXml().indexOf("/>", xmlPr.getPosition());
			if (end != -1 && end < xmlPr.getXml().length()) {
				// skip the <context tag
				tagText = xmlPr.readText(end);
				xmlPr.skip(tagText.indexOf("context") + 7);

				xmlPr.setPosition(end + 2);
			} // end if
		} // end else if//context

		else if (tagName.equals("recompute")){
			new RecomputeTable().refillRecompute();
		} //end else if//recompute

		else if (tagName.equals("command")) {
			Logger.getInstance().logDev("goes to command", new Object[0]);
			commands.drainCommands();
		} // end else if//command

		else if (tagName.equals("language")) {
			Logger.getInstance().logDev("goes to language data", new Object[0]);
			ClientManager.getInstance().getLanguageData().loadFromEnvironment();
		} // end else if//language

		else if (tagName.equals("kbdmapurl")) {
			Logger.getInstance().logDev("goes to keyBoard", new Object[0]);
			end = ClientManager.getInstance().getXmlReader().getXml()
					.indexOf("/>", ClientManager.getInstance().getXmlReader().getPosition());
			start = ClientManager.getInstance().getXmlReader().getXml().indexOf("<", end);

			// Moves to the next "<" after the self-closing tag. If none exists, the position stays
			// put, and the default keys are loaded either way.
			if (start != -1) // skip the keyboard tag
				ClientManager.getInstance().getXmlReader().setPosition(start);

			ClientManager.getInstance().getKeyboardMap().loadDefaultKeys();
		} // end else if//kbdmapurl

		else if (tagName.equals("kbdmap")) {
			Logger.getInstance().logDev("goes to keyBoard", new Object[0]);
			// Same capture pattern as tree: the whole element from its opening tag through the
			// closing "/kbdmap" tag is parsed as UTF-8 bytes.
			start = xmlPr.getPosition();
			end = xmlPr.getXml().indexOf("/kbdmap", xmlPr.getPosition());
			xmlPr.setPosition(end);
			xmlPr.skipTagEnd();
			tagText = xmlPr.getXml().substring(start, xmlPr.getPosition());
			try {
				ClientManager.getInstance().getKeyboardMap().parseKeyboardMap(tagText.getBytes(Xml.Encoding.UTF_8.toString()));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} // end else if//kbdmap

		else if (tagName.equals("ColorTblurl")) {
			Logger.getInstance().logDev("goes to color", new Object[0]);

			try {
				ClientManager.getInstance().getEnvironment().fillFromUrl(tagName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} // end else if//ColorTblurl


		else if (tagName.equals("colortable")) {
			Logger.getInstance().logDev("goes to color", new Object[0]);
			start = xmlPr.getPosition();
			end = xmlPr.getXml().indexOf("/colortable", xmlPr.getPosition());
			xmlPr.setPosition(end);
			xmlPr.skipTagEnd();
			// The captured colortable element is loaded into a new ColorTable, which is then
			// installed through the bridge ClientManager even if the UTF-8 conversion threw.
			tagText = xmlPr.getXml().substring(start, xmlPr.getPosition());

			ColorTable colorTable = new ColorTable(ClientManager.getInstance().getEnvironment());
			try {
				colorTable.load(tagText.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			app.bridge.ClientManager.setEnvTable(colorTable);

		} // end else if//colortable


		else if (tagName.equals("fontTblurl")) {
			Logger.getInstance().logDev("goes to font", new Object[0]);
			try {
				ClientManager.getInstance().getEnvironment().fillFromUrl(tagName);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} // end else if//fontTblurl

		else if (tagName.equals("fonttable")) {
			Logger.getInstance().logDev("goes to font", new Object[0]);
			start = xmlPr.getPosition();
			end = xmlPr.getXml().indexOf("/fonttable", xmlPr.getPosition());
			xmlPr.setPosition(end);
			xmlPr.skipTagEnd();
			// The captured fonttable element is loaded into the environment reached through the
			// bridge ClientManager.
			tagText = xmlPr.getXml().substring(start, xmlPr.getPosition());

			try {
				app.bridge.ClientManager.getEnvironment().load(tagText.getBytes(Xml.Encoding.UTF_8.toString()));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} // end else if//fonttable


		else if (tagName.equals("compmainprg")) {
			Logger.getInstance().logDev("goes to compmainprg", new Object[0]);
			ClientManager.getInstance().getEventPump().getIndexList().fillData();
		} // end else if//compmainprg

		else if (tagName.equals("eventsqueue")) {
			Logger.getInstance().logDev("goes to eventsqueue", new Object[0]);
			parseEventsQueue(xmlPr);
		} // end else if//eventsqueue
		
		else if (tagName.equals("taskURL")) {
			 ClientManager.getInstance().parseTaskUrl();
		} //end else if//taskURL

		else if (tagName.equals("task")) { 
			Logger.getInstance().logDev("goes to task", new Object[0]);
			Task atask;
			int bgTask;
			// The count before startTasks marks where the newly read tasks begin. For example,
			// with 2 tasks before and 5 after, indices 2 to 4 are examined below.
			int tasksLen1 = tasks.getTaskCount();
			tasks.startTasks(this, taskSlots);
			// At depth 0 the new tasks already belong to the base data, so the copy is needed only
			// for deeper data.
			if (this.depth != 0){
				int tasksLen2 = tasks.getTaskCount();
				Task t = null;
				MGData basicData = DataManager.getInstance().getData(0);
				for (bgTask = tasksLen1; bgTask < tasksLen2; bgTask++) {
					t = tasks.getTaskAt(bgTask);
					if (t.isMainProg()){
						// A main-program task is added to the base data's tasks and allTasks only
						// if no task with its id is already in the base tasks list, so repeated
						// ids are not duplicated.
						atask = basicData.tasks.findTask(t.getTaskId());
						if (atask == null){
							basicData.tasks.addTask(t);
							basicData.addToTasks(t);
						}
					}
				}
			}
		}//end else if//task

		else if (tagName.equals("env")) {
			Logger.getInstance().logDev("goes to environment", new Object[0]);
			ClientManager.getInstance().getEnvironment().fillData();
		} // end else if//env

		else if (tagName.equals("flwmtr_config")) {
			FlowMonitorQueue.getInstance().fillData();
		} // end else if //flwmtr_config

		else if (tagName.equals("/xml")) {
			// The closing "/xml" tag is consumed and false ends fillData's loop normally.
			xmlPr.skipTagEnd();
			return false;
		} // end else if//(/xml)

		else if (tagName.equals("userRights")){
			ClientManager.getInstance().parseUserRights();
		}// end else if//userRights

		else if (tagName.equals("dbhRealIdxs")) {
			ClientManager.getInstance().parseDataSourceDefinitions();
		} // end else if//dbhRealIdxs

		else if (tagName.equals("globalParamChanges")) {
			Logger.getInstance().logDev("applying global params changes from the server (Set/GetParams)", new Object[0]);
			ClientManager.getInstance().getPackager().parseAll(); 
		} //end else if//globalParamChanges

		else if (tagName.equals("globalparams")) {
			Logger.getInstance().logDev("processing base64 encoded image of all global params from the server", new Object[0]);
			ClientManager.getInstance().parseGlobalParams();
		} // end else if//globalparams
		
		else if (tagName.equals("cachedFiles")){
			// The opening cachedFiles tag only enables the session handler and moves past its ">".
			// Each child cachedFile is parsed by its own case, and the closing tag is skipped the
			// same way.
			ServerSession.getInstance().getHandler().setEnabled(true);
			end = StringUtils.indexOf(xmlPr.getXml(), ">", xmlPr.getPosition()); // end of tag
			xmlPr.setPosition(end + 1);	
		} //end else if//cachedFiles
		
		else if (tagName.equals("/cachedFiles")){
			end = StringUtils.indexOf(xmlPr.getXml(), ">", xmlPr.getPosition()); // end of tag
			xmlPr.setPosition(end + 1);	
		} //end else if//cachedFiles
		

		else if (tagName.equals("cachedFile")) {
			ClientManager.getInstance().parseCachedFile();
		} // end else if//cachedFile

		else if (tagName.equals("envparamurl")) {
			Logger.getInstance().logDev("goes to env params name ", new Object[0]);
			try {
				ClientManager.getInstance().getEnvironment().fillFromUrl(tagName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} // end else if//envparamurl

		else if (tagName.equals("environment")) {
			Logger.getInstance().logDev("goes to env params name ", new Object[0]);
			ClientManager.getInstance().getEnvironmentSettings().parseAll();
		} // end else if//environment

		else if (tagName.equals("userDetails")) {
			UserDetails.getInstance().fillData();
		} // end else if//userDetails
		
		else if (tagName.equals("DBHS")) {
			ClientManager.getInstance().getStateHolder().getSession().getDbhLoader().loadAll();
		} // end else if//DBH

		else if (tagName.equals("databaseUrl")) {
			ClientManager.getInstance().getStateHolder().getSession().getMarker().fillFromUrl(tagName);
		} // end else if//database

		else if (tagName.equals("Databases")) {
			ClientManager.getInstance().getStateHolder().getSession().getMarker().fillData();
		} // end else if//database table


		else if (tagName.equals("taskDefinitionIdsUrl")) {
			Logger.getInstance().logDev("goes to task definition ids", new Object[0]);
			ClientManager.getInstance().getStateHolder().getSession().getSourceCache().readAttribute(tagName);
		} // end else if//taskDefinitionIdsUrl
		
		else if (tagName.equals("StartupProgram")) {
			ClientStarter.getActive().sendRequest(xmlPr);
		} //end else if//Startup

		else if (tagName.equals("ContextID")) {
			end = xmlPr.getXml().indexOf(">", xmlPr.getPosition());
			xmlPr.setPosition(end + 1);
			end = xmlPr.getXml().indexOf("<", xmlPr.getPosition());
			// The text between the tag's ">" and the next "<" is trimmed and parsed as a long; a
			// non-numeric value throws NumberFormatException out of fillData.
			tagText = xmlPr.readText(end).trim();
			xmlPr.setPosition(end);
			xmlPr.skipTagEnd();
			ClientManager.getInstance().setClientSequence(Long.parseLong(tagText));
		} //end else if//ContextID
		
		else if (tagName.equals("SessionID")) {
			end = xmlPr.getXml().indexOf(">", xmlPr.getPosition());
			xmlPr.setPosition(end + 1);
			end = xmlPr.getXml().indexOf("<", xmlPr.getPosition());
			String session_id = xmlPr.readText(end).trim();
			ServerSession.getInstance().setSessionId(session_id);
			xmlPr.setPosition(end);
			xmlPr.skipTagEnd();
		} //end else if//sessionID
		
		
		else if (tagName.equals("HttpTimeout")) {
			end = xmlPr.getXml().indexOf(">", xmlPr.getPosition());
			xmlPr.setPosition(end + 1);
			end = xmlPr.getXml().indexOf("<", xmlPr.getPosition());
			tagText = xmlPr.readText(end);
			// The value is not trimmed before parsing and is multiplied by 1000 before being set,
			// so "30" becomes 30000.
			int timeout = Integer.parseInt(tagText);
			xmlPr.setPosition(end);
			xmlPr.skipTagEnd();
			ClientManager.getInstance().setTimeout(timeout * 1000);
		} //end else if//HttpTimeout		
		
		else if (tagName.equals("Menus")) {
			Logger.getInstance().logDev("goes to Menus", new Object[0]);
			start = xmlPr.getPosition();
			end = xmlPr.getXml().indexOf("/Menus", xmlPr.getPosition());
			xmlPr.setPosition(end);
			xmlPr.skipTagEnd();
			// The whole Menus element, tags included, is saved as text in UTF-8 rather than parsed
			// here.
			tagText = xmlPr.getXml().substring(start, xmlPr.getPosition());
			MenuHandler.getInstance().save(tagText, Xml.Encoding.UTF_8);
		} // end else if//Menus		

		else {// tag name was not found
			Logger.getInstance().logErrorDetailed("There is no such tag name in MGData, add case to MGData.initInnerObjects and case to while of MGData.FillData  "+ tagName);
			return false;
		} // end else tag name was not found
		// Reached by every handled tag except "/xml", so fillData keeps reading.
		flag_result = true;
		return flag_result;
	}

	public final Task findTaskAt(int y) {
		IndexList eventsQueue = ClientManager.getInstance().getEventPump().getIndexList();
		int eventsCount = 0;
		int yTasks = 0;
		// Looks up y in the shared index list and reads the value stored right after it. A value
		// of -1 means no task; otherwise that value is matched as a y of a main-program task.
		eventsCount = eventsQueue.indexOf(y);
		yTasks = eventsQueue.valueAt(eventsCount + 1);
		if (yTasks == -1)
			return null;
		else
			return findTaskByY(yTasks);
	}

	public final void removeFromPending(Task task) {
		for (int i = 0; i < this.pendingHandlersList.count(); i++) {
			Task temptask = this.pendingHandlersList.get(i).getTask();
			// Same pruning rule as removeTask, but applied to pendingHandlersList.
			if (temptask.isSameOrAncestor(task) && temptask.getTaskList() == this) {
				this.pendingHandlersList.removeAt(i);
				i--;
			}
		}
	}

	public final void addToTasks(Task newTask) {
		allTasks.addTask(newTask);
	}

	/** The task whose index (the second part of its ctl_idx) is the tag. */
	public final Task findTaskByTag(int tag) {
		// Returns the first match in allTasks order, or null if no task has that index.
		for (int i = 0; i < allTasks.getTaskCount(); i++) {
			Task t = allTasks.getTaskAt(i);
			if (t.getIndex() == tag)
				return t;
		}
		return null;
	}

	/** The task after the one of the given index in this data's list; null after the last. */
	public final Task getNextTask(int index) {
		for (int i = 0; i < allTasks.getTaskCount(); i++)
			if (allTasks.getTaskAt(i).getIndex() == index)
				return allTasks.getTaskAt(i + 1);
		return null;
	}

	public final Task getFirstTask() {
		// Reads slot 0 of allTasks directly, so the result for empty data is whatever getTaskAt
		// gives for a missing index.
		return allTasks.getTaskAt(0);
	}

	public final Task findTaskById(String tmp) {
		if (allTasks != null)
			return allTasks.findTask(tmp);
		return null;
	}

	public final void appendTo(StringBuilder result, boolean isTasks) {
		// The outgoing queue is written first; tasks follow only when requested.
		if (content != null)
			content.appendTo(result);
		if (isTasks && (allTasks != null))
			allTasks.appendTasks(result);
	}

	/** Some task of this data runs offline, so its responses are kept for offline use. */
	public final boolean isOfflineCapable() {
		// Stops at the first offline task; null entries are skipped.
		for (int i = 0; i < getTaskCount(); i++) {
			Task t = getTask(i);
			if (t != null && t.isOffline())
				return true;
		}
		return false;
	}

	public final Task findTaskByY(int y) {
		// Searches the tasks list, not allTasks, and only main-program tasks match; the first task
		// with equal y wins.
		for (int i = 0; i < tasks.getTaskCount(); i++) {
			Task t = tasks.getTaskAt(i);
			if ((t.getY() == y) && t.isMainProg()) {
				return t;
			}
		}
		return null;
	}

	public final void addToTaskList(EventHandler handler) {
		this.taskList.add(handler);
	}
	
	public final void addPending(EventHandler h, int index) {
		// Inserted at the given position rather than appended, unlike addToTaskList.
		this.pendingHandlersList.insert(h, index);
	}

	// starts and stops timers by merging the two sorted id lists
	public final void mergeTaskIds(ArrayList<Integer> dataTimer, ArrayList<Integer> guiTimer) {
		int i, j;
		i = 0;
		j = 0;
		GuiController guiController = GuiController.getInstance();
		// Both lists must be sorted ascending. Ids only in dataTimer get their timer stopped, ids
		// only in guiTimer get it started, and ids in both are left alone. For example, data
		// [1,3,5] and gui [3,4] stop 1, skip 3, start 4, then stop 5 in the tail loop.
		while (i < dataTimer.size() && j < guiTimer.size()) {
			if (dataTimer.get(i) > guiTimer.get(j)) {
				guiController.startTimer(this, guiTimer.get(j), false);
				j++;
			} else if (dataTimer.get(i) < guiTimer.get(j)) {
				guiController.stopTimer(this, dataTimer.get(i), false);
				i++;
			} else {
				i++;
				j++;
			}
		}

		// the ids left in the first list are stopped, the ones left in the second are started
		while (i < dataTimer.size())
			guiController.stopTimer(this, dataTimer.get(i++), false);
		while (j < guiTimer.size())
			guiController.startTimer(this, guiTimer.get(j++), false);

	}

	private void parseEventsQueue(XmlParser xmlPr) {
		String eventName;
		// The first name read is normally the eventsqueue tag itself, which parseEvent skips.
		eventName = xmlPr.readTagName();// Event

		// Ends on the closing "/eventsqueue", at end of input, or at the first unexpected tag,
		// which leaves the rest of the queue unread.
		while (parseEvent(xmlPr, eventName)) {
			eventName = xmlPr.readTagName();
		}

	}

	private boolean parseEvent(XmlParser xmlPr, String eventName) {
		if (eventName == null) // end of file
			return false;
		if (eventName.equals("event")) {
			// The event is built with no control and filled from the reader. If filling throws,
			// the trace is printed and the event is still named, given a null target, locked and
			// added to the event pump.
			RTEvent tmp = new RTEvent((FormControl) null);
			try {
				tmp.fillData(xmlPr, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			tmp.systemName();
			tmp.setTarget((Task) null);
			tmp.setLock();
			ClientManager.getInstance().getEventPump().addEvent(tmp);
		} else if (eventName.equals("eventsqueue") || eventName.equals("/event")) { //skip to read this tag (an event's closing tag too)
			// Moves just past the ">" of the opening queue tag or an event's closing tag.
			xmlPr.setPosition(
					xmlPr.getXml().indexOf(">", xmlPr.getPosition()) + 1);
		} else if (eventName.equals("/eventsqueue")) { // end if found close tag
			xmlPr.skipTagEnd(); // stop reading
			return false;
		} else {
			Logger.getInstance().logErrorDetailed("There is no such tag in EventsQueue: "+ eventName);
			return false;
		}
		return true;

	}
}
