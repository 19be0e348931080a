/*
 * Searches the handler tables of tasks for the handlers that should receive an RTEvent. start
 * records the target task, picks the starting phase and loads that task's handler table, climbing
 * at once if it has none. findNextHandler must follow start; it walks the current table from the
 * last handler toward the first. When a table runs out, goUpTaskChain moves to a parent or origin
 * task and may switch phase, and the phase decides which match method is tried. pageIndex,
 * currentEvent, phase and pendingEvent carry the position between calls, so each call resumes just
 * after the handler it last returned.
 */
package app.event;

import app.client.ClientManager;
import app.common.Logger;
import app.gui.subform.DataManager;
import app.gui.subform.MGData;
import app.gui.subform.Task;
import app.links.HandlersTable;

public class EventHandlerPosition {

	/**
	 * Index in eventChain of the handler examined last; -1 means the next step starts at the
	 * table's last entry.
	 */
	private int pageIndex;
	private HandlersTable eventChain;
	private Task rootEvent;
	private Task startEvent;
	/**
	 * 1 matches by sender, 2 by trigger, 3 by global event and 4 by matchesGlobal, as the switch
	 * in findNextHandler shows.
	 */
	private int phase;
	private Task pendingEvent;
	private RTEvent rtEvent;
	private Task currentEvent;

	protected EventHandler getNextHandler(RTEvent rtEvent) {
		this.rtEvent = rtEvent;
		return findNextHandler();
	}

	public void start (RTEvent rtEvent)
	{
		this.rtEvent = rtEvent;
		currentEvent = rtEvent.getTarget();
		if(currentEvent.isRoot())
		{
			// When the target is a root task, its target item is remembered, unless it is a root
			// task itself, so the climb can later resume at that item's origin task.
			pendingEvent = this.rtEvent.getTargetItem();
			if (pendingEvent != null)
			{
				if (pendingEvent.isRoot())
					pendingEvent = null;
			}			
		}
		// Type 'F' starts in phase 2 (trigger matching); every other type starts in phase 1.
		if (rtEvent.getEventType() == 'F')
			phase = 2;
		else if (rtEvent.getEventType() == 'F')
			phase = 2;
		else
			phase = 1;
		// These starting values are kept so that phase 4, once its tasks run out, can restart the
		// search from the start in phase 2.
		startEvent = currentEvent;
		rootEvent = pendingEvent;			
		// If no task up the chain has a table, eventChain stays null and findNextHandler returns
		// null immediately.
		if ((eventChain = this.currentEvent.getEventHandlers()) == null)
			goUpTaskChain();
		// Set after the climb so the first moveToPrevious starts at the end of whichever table was
		// loaded.
		pageIndex = -1;		
	}	
	
	public EventHandler findNextHandler() {
		if (eventChain == null)
			return null;

		// Internal ids 1001 to 1007 search only the current table, and a handler matches by
		// trigger or by sender whatever the phase; no other task is visited.
		if (rtEvent.getEventType() == 'I' && rtEvent.getInternalId() != 1008) 
		{		
			switch (rtEvent.getInternalId())
			{
				case 1001:
				case 1002:
				case 1003:
				case 1004:
				case 1005:
				case 1006:
				case 1007:
					// After a handler has been returned, pageIndex holds its index, so later calls
					// return null instead of scanning again.
					if (pageIndex != -1)
						return null;
					pageIndex = this.eventChain.count() - 1;
					while (pageIndex >= 0) {
						EventHandler eventHandler = eventChain.get(this.pageIndex);
						if (eventHandler.matchesTrigger(rtEvent)
								|| eventHandler.matchesSender(rtEvent))
							return eventHandler;
						pageIndex--;
					}
					return null;
			}
		}
		// Each pass moves one handler back, climbing to other tasks as needed, until the phase's
		// match method accepts one or the chain ends.
		while (moveToPrevious())
		{
			EventHandler eventHandler = eventChain.get(this.pageIndex);
			switch (phase) {
			case 1:
				if (eventHandler.matchesSender(this.rtEvent))
					return eventHandler;
				break;
			case 2:
				if (eventHandler.matchesTrigger(this.rtEvent))
					return eventHandler;
				break;
			case 3:
				if (eventHandler.matchesGlobalEvent(this.rtEvent))
					return eventHandler;
				break;			
			case 4:
				if (eventHandler.matchesGlobal(this.rtEvent))
					return eventHandler;
				break;
			default:
				Logger.getInstance().logErrorDetailed("in EventHandlerPosition.getNext() invalid phase: " + phase);
			}
		}
		return null;

	}

	/**
	 * Makes the current task pending and moves to its origin task. If the origin is at a different
	 * depth, the task at the current depth is taken from DataManager and the current task becomes
	 * the event's target item. With no origin task, currentEvent becomes null, which ends the
	 * climb.
	 */
	private void moveToParent()
	{
		int depth = currentEvent.getDepth();
		pendingEvent = currentEvent;
		Task originTask = pendingEvent.getOriginTask();
		if (originTask == null) {
			currentEvent = null;
			return;
		}
		if (depth != originTask.getDepth()) {
			this.rtEvent.setTargetItemField(currentEvent);
			currentEvent = DataManager.getInstance().getTask(depth);
		} else {
			this.rtEvent.setTargetItemField((Task)null);
			currentEvent = originTask;
		}
	}

	/**
	 * With a count of 3, successive calls give indices 2, 1 and 0; the next call goes below 0,
	 * climbs, and recurses so that the new table starts at its own last index.
	 */
	private boolean moveToPrevious() {
		if (pageIndex < 0)
			pageIndex = eventChain.count() - 1;
		else
			pageIndex--;
		if (pageIndex < 0) {
			boolean goUp = goUpTaskChain();
			if (goUp) {
				return moveToPrevious();
			}
			return false;
		}
		return true;
	}	
	
	private boolean goUpTaskChain() {
		MGData tasks = currentEvent.getTaskList();
		int depth = currentEvent.getDepth();
		switch (phase)
		{
		case 1:
		case 2:
			if (!currentEvent.isRoot())
				moveToParent();
			else
			{
				// Because && binds tighter than ||, depth 0 alone is enough to reach the global
				// phases; otherwise the event type must be none of P, I, S or U.
				if ((rtEvent.getEventType() != 'P') && (rtEvent.getEventType() != 'I') 
						&& (rtEvent.getEventType() != 'S') && (rtEvent.getEventType() != 'U')
						|| (depth == 0))
				{
					// Phase 1 (sender) continues in phase 4, and phase 2 (trigger) in phase 3.
					if (phase == 1)
						phase = 4;
					else
						phase = 3;
					// The global search starts at the task given by the first entry of the event
					// pump's index list.
					currentEvent = DataManager.getInstance().getTask(ClientManager.getInstance().getEventPump().getIndexList().valueAt(0));			
					rtEvent.setTargetItemField(currentEvent);
					if (currentEvent == null)
						return false;
				}
				else
				{
					// A remembered item sends the climb to its origin task once; pendingEvent is
					// then cleared so it is not used twice.
					if (pendingEvent != null) {
						currentEvent = pendingEvent.getOriginTask();
						pendingEvent = null;
					} else {
						currentEvent = tasks.findTaskAt(depth);
						if (currentEvent==null && depth!=0)
							currentEvent = DataManager.getInstance().getTask(ClientManager.getInstance().getEventPump().getIndexList().valueAt(0));				
					}
					rtEvent.setTargetItemField((Task)null);
				}
		}
		break;
	case 3:
	case 4:
		currentEvent = tasks.findTaskAt(depth);
		// For phase 4, running out of tasks is not the end: the search falls back to trigger
		// matching, which then ends in phase 3.
		if (currentEvent == null) {
			if (phase == 3)
				return false;
			// no more global handlers: restart from the original task in trigger phase
			phase = 2;
			currentEvent = startEvent;
			pendingEvent = rootEvent;
		}
		break;
	default:
		Logger.getInstance().logErrorDetailed("in EventHandlerPosition.goUpTaskChain() invalid phase: " + phase);
	}
	if(currentEvent == null) return false;
	// A task without a handler table is skipped by recursing, so the method returns true only with
	// a non-null table loaded.
	eventChain = currentEvent.getEventHandlers();
	if (eventChain == null)
		return goUpTaskChain();
	pageIndex = -1;
	return true;
	}	
}
