/*
 * Connects the GUI layer to the client by filling the static callback slots of CallbackHub with
 * anonymous implementations. Most callbacks hand off to a method of this class. That method casts
 * the control to FormControl, builds an RTEvent, often on the control's current row, sets an
 * internal code with initInternal, and queues it on ClientManager's event pump. Menu item
 * callbacks are passed on to EventDispatch, and a few slots call ClientManager, Logger or
 * CacheManager directly. Many callbacks catch any exception and print its stack trace, so the
 * caller gets no exception and sometimes a null or false result.
 */
package app.client;

import app.bridge.CallbackHub;
import app.bridge.EventBinder;
import app.ui.expression.ExpressionEvaluator.ExpressionValue;
import app.task.schedule.BaseTask;
import app.task.schedule.PeriodicTask;
import app.data.view.BlobType;
import app.links.ArgumentList;
import app.cache.CacheManager;
import app.event.RTEvent;
import app.data.query.ControlData;
import app.data.query.FormControl;
import app.data.query.TableForm;
import app.gui.subform.DataManager;
import app.gui.subform.MGData;
import app.gui.subform.Task;
import app.gui.subform.TimerTask2;

import app.common.FieldType;
import app.common.Logger;

import com.torrazo.unipaas.gui.ControlType;
import com.torrazo.unipaas.gui.TaggedValue;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.Form;
import com.torrazo.unipaas.management.gui.MgEventMenuItem;
import com.torrazo.unipaas.management.gui.MgOsCommandMenuItem;
import com.torrazo.unipaas.management.gui.MgProgramMenuItem;

import java.util.ArrayList;


public class EventBridge extends EventBinder {
	/**
	 * implement inner classes of the interfaces declared in CallbackHub
	 */
	@Override
	protected void init() {
		// Forwards flag notifications to sendControlEvent, which queues an event with code 2001
		// carrying the flags and the confirm value.
		CallbackHub.flagNotifier = new CallbackHub.FlagNotifier() {
			@Override
			public void notifyFlag(app.data.query.Control source, int flags, boolean confirm) {
				sendControlEvent(source, flags, confirm);
			}
		};

		// Marker slots get anonymous instances that override nothing, so they add no behaviour of
		// their own.
		CallbackHub.emptyMarkerT = new CallbackHub.EmptyMarkerT() {
		};

		CallbackHub.emptyMarkerD2 = new CallbackHub.EmptyMarkerU() {
		};

		CallbackHub.emptyMarkerK = new CallbackHub.EmptyMarkerK() {
		};

		CallbackHub.emptyMarkerX = new CallbackHub.EmptyMarkerX() {
		};

		// Multi-item notifications go to sendMultiSelect, which rebuilds the item list as
		// ControlBase elements.
		CallbackHub.itemNotifierA = new CallbackHub.ListNotifier() {
			@Override
			public void notifyList(app.data.query.Control control, ArrayList<app.data.query.Control> items) {
				sendMultiSelect(control, items);
			}
		};

		CallbackHub.emptyMarkerQ = new CallbackHub.EmptyMarkerQ() {
		};

		// This slot and itemNotifierB both go through updateControlText and differ only in the
		// code: 529 here, 377 there.
		CallbackHub.textNotifierAlt = new CallbackHub.TextNotifierAlt() {
			@Override
			public void notifyTextAlt(app.data.query.Control control, String value) {
				sendCaption(control, value);
			}
		};

		CallbackHub.itemNotifierB = new CallbackHub.TextNotifier() {
			@Override
			public void notifyText(app.data.query.Control control, String value) {
				sendTextValue(control, value);
			}
		};

		// Translates through the client's language data; if the lookup throws, the trace is
		// printed and null is returned, so callers must accept null.
		CallbackHub.stringTransformer = new CallbackHub.StringTransformer() {
			@Override
			public String transform(String key) {
				String translated = null;

				try {
					translated = ClientManager.getInstance().getLanguageData().translate(key);
				} catch (Exception e) {
					e.printStackTrace();
				}

				return translated;
			}
		};
		
		// Expands the key through the environment settings, with the same null result when an
		// exception is thrown.
		CallbackHub.stringTransformerAlt = new CallbackHub.StringTransformer() {
			@Override
			public String transform(String key) {
				String translated = null;

				try {
					translated = ClientManager.getInstance().getEnvironmentSettings().expand(key);
				} catch (Exception e) {
					e.printStackTrace();
				}

				return translated;
			}
		};
		
		CallbackHub.markerE = new CallbackHub.EmptyMarkerE() {
		};

		// Queues a button-style event through sendButtonEvent; any exception it throws, such as
		// from a non-FormControl argument, is printed and not rethrown.
		CallbackHub.resultListener = new CallbackHub.FieldValueSetter() {
			@Override
			public void setValue(String event, app.data.query.Control control, int eventId, boolean pendingEvent) {
				try {
					sendButtonEvent(event, control, eventId, pendingEvent);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		CallbackHub.fieldValueSetter = new CallbackHub.EmptyMarkerW() {
		};
		
		// Timer callbacks arrive here with a PeriodicTask, which onTimer expects to be a
		// TimerTask2.
		CallbackHub.controlHandler = new CallbackHub.ResultHandler() {
			@Override
			public void changeResult(PeriodicTask task) {
				try {
					onTimer(task);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		// Item index changes become code 2006 events; a null control queues nothing.
		CallbackHub.itemIndexHandler = new CallbackHub.ItemIndexHandler() {
			@Override
			public void changeItem(app.data.query.Control control, int index) {
				try {
					dispatchAction560(control, index);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		
		// Only table controls produce an event in sendTableEvent; other controls are dropped
		// without notice.
		CallbackHub.flagHandlerEx = new CallbackHub.FlagHandlerEx() {
			@Override
			public void notifyFlagEx(app.data.query.Control source, int flags, boolean confirm, TaggedValue tag) {
				try {
					sendTableEvent(source, flags, confirm, tag);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		};
		
		// Resolves a value through ClientManager and returns null when resolution throws.
		CallbackHub.guiMapperDefaultAlt = new CallbackHub.StringMapper() {
			@Override
			public String map(String value) {
				try {
					return ClientManager.getInstance().resolveValue(value);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;								
			}
		};
		
		CallbackHub.logWriterWarning = new CallbackHub.LogWriter() {
			@Override
			public void write(String info) {
				Logger.getInstance().warn(info);			
			}
		};
		
		// Task lookups go through DataManager.findTask, and the result is cast to Task.
		CallbackHub.recordLookup = new CallbackHub.RecordLookup() {
			@Override
			public BaseTask lookup(long owner, int parentId) {
				return lookupTask(owner, parentId);
			}
		};
		
		// Program menu items go to EventDispatch.sendRecordUpdate. Exceptions from it are not
		// caught on this path.
		CallbackHub.managementFlagBinder = new CallbackHub.ManagementFlagBinder() {
			@Override
			public void bindManagementFlag(long action, MgProgramMenuItem item, ControlData data, boolean confirm) {
				dispatchRecord(action, item, data, confirm);	
			}
		};
	
		// Event menu items go to EventDispatch.sendWindowEvent; the long event id is not passed
		// on.
		CallbackHub.managementIntBinder = new CallbackHub.ManagementIntBinder() {
			@Override
			public void bindManagementInt(long event, MgEventMenuItem item, ControlData data, int flags) {
				dispatchWindowAction(event, item, data, flags);	
			}
		};
		
		// Form closing cancels the task list's timers before its data may be deleted; failures are
		// printed only.
		CallbackHub.itemNotifierE = new CallbackHub.ControlNotifier() {
			@Override
			public void notifyControl(ControlData data) {
				try {
					checkFormClosable(data);
				} catch (Exception e) {
					e.printStackTrace();
				}	
			}
		};

		CallbackHub.controlHandler = new CallbackHub.ResultHandler() {			
		
			@Override
			public void changeResult(PeriodicTask task) {
				try {
					onTimer(task);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		CallbackHub.itemIndexHandler = new CallbackHub.ItemIndexHandler() {
			
			@Override
			public void changeItem(app.data.query.Control control, int index) {
				try {
					dispatchAction560(control, index);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		

		CallbackHub.emptyMarkerW2 = new CallbackHub.EmptyMarkerZ() {
		};

		CallbackHub.flagHandlerEx = new CallbackHub.FlagHandlerEx() {
			@Override
			public void notifyFlagEx(app.data.query.Control source, int flags, boolean confirm, TaggedValue tag) {

				try {
					sendTableEvent(source, flags, confirm, tag);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		CallbackHub.flagNotifierAlt = new CallbackHub.EmptyMarkerV() {
		};

		CallbackHub.fieldValueSetter = new CallbackHub.EmptyMarkerW() {
		};

		CallbackHub.readyMarker = new CallbackHub.ReadyMarker() {
		};

		CallbackHub.managementFlagBinder = new CallbackHub.ManagementFlagBinder() {
			@Override
			public void bindManagementFlag(long action, MgProgramMenuItem item, ControlData data, boolean confirm) {
				dispatchRecord(action, item, data, confirm);	
			}
		};
	
		CallbackHub.managementIntBinder = new CallbackHub.ManagementIntBinder() {
			@Override
			public void bindManagementInt(long event, MgEventMenuItem item, ControlData data, int flags) {
				dispatchWindowAction(event, item, data, flags);	
			}
		};
		
		// OS command menu items go to EventDispatch.sendDataSourceEvent, whose exceptions are
		// printed and swallowed.
		CallbackHub.managementBinder = new CallbackHub.ManagementBinder() {
			
			@Override
			public void bindManagement(long task, MgOsCommandMenuItem item, ControlData data) {
				dispatchDataSource(task, item, data);
			}
		};
		
		// Returns whether dispatchAction2020 queued a focus event, and false if it threw.
		CallbackHub.pairPredicate = new CallbackHub.PairPredicate() {
			@Override
			public boolean test(app.data.query.Control control, int action) {				
				try {
					return dispatchAction2020(control, action);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return false;					
			}
		};

		CallbackHub.stringPredicate = new CallbackHub.StringPredicate() {		
			@Override
			public boolean test(String arg) {
				return CacheManager.isContextUrl(arg);
			}
		};
	
		CallbackHub.selectHandler = new CallbackHub.SelectHandler() {
			
			@Override
			public void select(ControlData data, app.data.query.Control control, int decrement) {
				dispatchSelection(data, control, decrement);
			}
		};
		
		CallbackHub.actionMarker = new CallbackHub.ActionMarker() {		
		};
		
		// The BaseTask must be a Task; any other type throws ClassCastException, which is not
		// caught here.
		CallbackHub.textDecorator = new CallbackHub.TextDecorator() {		
			@Override
			public String decorate(String value, BaseTask task) {
				Task taskex = (Task)task;
				return taskex.getDataSource().saveFile(value, taskex, false);		
			}
		};
		
		// Dispose, event and item callbacks map to events with codes 572, 62 and 63 respectively.
		CallbackHub.disposeHandler = new CallbackHub.DisposeHandler() {		
			@Override
			public void handleDispose(app.data.query.Control control) {
				sendRefresh(control);
			}
		};
		
		CallbackHub.eventHandler = new CallbackHub.EventHandler() {		
			@Override
			public void handleEvent(app.data.query.Control control) {				
				sendFocusEvent(control);
			}
		};
		
		CallbackHub.itemHandler = new CallbackHub.ItemHandler() {
			@Override
			public void handleItem(app.data.query.Control control) {
				sendDeselect(control);
			}		
		};	
	
	
	}

	// used by CallbackHub.disposeHandler
	private void sendRefresh(app.data.query.Control control) {
		RTEvent event;		
		// The event is built on the control's current row, so a control that is not a FormControl
		// fails at the cast.
		event = new RTEvent((FormControl) control, ((FormControl)control).getCurrentRow(false), true);
		event.initInternal(572);
		ClientManager.getInstance().getEventPump().addEvent(event);
	}

	// used by CallbackHub.eventHandler
	private void sendFocusEvent(app.data.query.Control control) {		
		
		// Focus and deselect differ only in the code passed to addControlEvent (62 versus 63);
		// both carry the current row.
		ClientManager.getInstance().getEventPump().addControlEvent((ControlBase)control, 62, ((FormControl)control).getCurrentRow(false));	
	}
	 
	
	// used by CallbackHub.itemHandler
	private void sendDeselect(app.data.query.Control control) {		
		
		ClientManager.getInstance().getEventPump().addControlEvent((ControlBase)control, 63, ((FormControl)control).getCurrentRow(false));	
	}

	/**
	 * The cast requires a FormControl; the flags and confirm value are handed unchanged to the
	 * pump with code 2001.
	 */
	public final void sendControlEvent(app.data.query.Control source, int flags, boolean confirm){		
		final FormControl control = (FormControl)source;
		ClientManager.getInstance().getEventPump().addEvent(control, flags, 2001, confirm);
	}

	public final void sendMultiSelect(app.data.query.Control control, ArrayList<app.data.query.Control> items) {
		final FormControl control2 = (FormControl)control;
		ArrayList<ControlBase> elements = new ArrayList<ControlBase>();
		// Each item is cast to FormControl, so every list entry must be one; an empty list still
		// queues an event with no elements.
		for (app.data.query.Control e : items) {			
			elements.add((FormControl)e);
		}			
		ClientManager.getInstance().getEventPump().addControlEvent(control2, 539, elements);	
	}


	public final void sendCaption(app.data.query.Control control, String value) {
       updateControlText(control, 529, value);	
	}
	

	public final void updateControlText(app.data.query.Control control, int awaitType, String value) {
		        
		// Casting null succeeds in Java, so the null check below still decides how the event is
		// built.
		final FormControl control2 = (FormControl)control;
		RTEvent event;		
		// With no control the event has no control or row; otherwise it targets the control's
		// current row.
		if (control == null)
			event = new RTEvent(true);
		else 
			event = new RTEvent(control2, control2.getCurrentRow(false), true); 
	
		event.initInternal(awaitType);
		ExpressionValue[] values = new ExpressionValue[1];
		// The text is encoded as a UTF-16 blob and passed as the single BLOB argument. For
		// example, sendTextValue(c, "abc") queues code 377 with one argument holding the encoded
		// "abc".
		String blobcatso = BlobType.encodeBlob(value, BlobType.utf16Code);
		values[0] = new ExpressionValue(FieldType.BLOB, false, blobcatso);			
        event.initExpression(new ArgumentList(values));
		ClientManager.getInstance().getEventPump().addEvent(event);
	}
	
	public final void sendTextValue(app.data.query.Control control, String value) {
	    updateControlText(control, 377, value);	
	}

	/**
	 * The source must be a TableForm whose gui context is a Task. Timers are cancelled first, so
	 * none fire for this task list during or after deletion. Data at the list's depth is deleted
	 * only when isFilled() is true.
	 */
	public final void checkFormClosable(ControlData source) throws Exception {
		MGData taskList = ((Task)((TableForm)source).getGuiContext()).getTaskList();
		TimerTask2.cancelAll(taskList);
		if (taskList.isFilled())
			DataManager.getInstance().deleteData(taskList.getDepth());
	}
	
	
	// callback from the timer
	public final void onTimer(PeriodicTask eventt) {
		
		final TimerTask2 task = (TimerTask2)eventt;		
		final MGData owner = task.getOwner();
		final Task ownerTask = owner.findActiveTask();
		// Integer division of the interval by 1000: 2500 gives 2, and any value below 1000 gives
		// 0.
		final int length = task.getInterval()/1000;
		final boolean repeat = task.isRepeat();
		final RTEvent event;
				
		// When the owner is filled the tick is dropped and nothing is queued.
		if (owner.isFilled())
			return;
		event = new RTEvent(ownerTask, true);		
		event.setPositionAndFlag(length, owner.getDepth(), repeat);
		event.setTargetItemField(event.getTarget());
		// Only one-shot timers record the focused control as the event context.
		if (!repeat) 
				event.setContext((FormControl)ownerTask.getFocusedControl());
		event.initInternal(2004);  
		ClientManager.getInstance().getEventPump().addEvent(event);		
	}

    public final void dispatchAction560(app.data.query.Control control, int action) {  

		final FormControl control2 = (FormControl)control;
		if (control2 != null) {						
			final RTEvent event = new RTEvent(control2, action, true);		
			event.initInternal(2006);
			ClientManager.getInstance().getEventPump().addEvent(event);		
		}
	}
    
    public final void sendTableEvent(app.data.query.Control source, int flags, boolean confirm, TaggedValue tag) {		
		final FormControl control2 = (FormControl)source;
		// A null control or one whose type is not CTRL_TYPE_TABLE produces no event.
		if ((control2 != null) && (control2.getCtrlType() == ControlType.CTRL_TYPE_TABLE)) {						
			final RTEvent event = new RTEvent(control2, flags, true);
			event.initInternal(2007);
			// The confirm flag becomes the pending state and the tag becomes the event's window.
			event.setPending(confirm);
			event.setWindow(tag);
			ClientManager.getInstance().getEventPump().addEvent(event);	
		}
	}
    
    
	public final void sendButtonEvent(String value, app.data.query.Control control, int flags, boolean confirm) {

		// The control must not be null, because its type is read below without a check.
		final FormControl control2 = (FormControl)control;
		RTEvent imev;		
		
		boolean doSynch = confirm;
		// Synchronization is confirm, or forced on for a button that is not its task's current
		// window. For example, confirm false on such a button still gives a synchronized event.
		if ((control2.getCtrlType() == ControlType.CTRL_TYPE_BUTTON) && (control2.getTask().getCurrentWindow() != control2)) {
			doSynch = true;
		}
		imev = new RTEvent(control2, flags, true);				 
		imev.initInternal(2005);
		imev.setMessage(value); // the control's value in the GUI, for the field it is bound to (app.event.EventDispatcher)
		imev.setSynchronized(doSynch);
		ClientManager.getInstance().getEventPump().addEvent(imev);
	}
	
	/**
	 * Unlike the two dispatchers below, this one lets exceptions reach the bindManagementFlag
	 * caller.
	 */
	private void dispatchRecord(Long action, MgProgramMenuItem mgp, ControlData data, boolean async) {
		EventDispatch.sendRecordUpdate(action, mgp, (TableForm)data, async);
	}

	private void dispatchDataSource(Long action, MgOsCommandMenuItem mgp, ControlData data) {		
		try {
			EventDispatch.sendDataSourceEvent(action, mgp, (TableForm)data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void dispatchWindowAction(Long action, MgEventMenuItem mgp, ControlData data, int index) {
		try {
			EventDispatch.sendWindowEvent(mgp, (TableForm)data, index);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private Task lookupTask(long owner, int parentId) {
		return (Task)(DataManager.getInstance().findTask(owner, parentId));		
	}
	

	/**
	 * There are three cases: no control raises event 245 on the form's gui context (data must be a
	 * Form); a modified control raises its own event; otherwise change 242 is reported.
	 */
	private void dispatchSelection(ControlData data, app.data.query.Control control, int decrement) {
		ControlBase control2 = (ControlBase)control;
		try {
			if (control2 == null)
				app.bridge.ClientManager.getControlHandler().dispatchEvent(((Form)data).getGuiContext(), 245);
			else if (control2.isModified())
				control2.raiseEvent();	
			else 
				app.bridge.ClientManager.getControlHandler().onControlChange(control2, 242, decrement);
							
			// Change 564 is reported after every branch, including when the control is null.
			app.bridge.ClientManager.getControlHandler().onControlChange(control2, 564, decrement);			
		} catch (Exception ex) { }
	}

    /**
     * Returns true only for a FormControl whose task differs from the pump's current task, or that
     * is text, or that is a combo. It then sets the focused control and queues a 2001 event with
     * confirm false.
     */
    private boolean dispatchAction2020(app.data.query.Control control, int flags) {
		boolean hookProtocol = false;
		if (control instanceof FormControl) {						
			final FormControl control2 = (FormControl)control;
			if ((ClientManager.getInstance().getEventPump().getCurrentTask() != control2.getTask()) || (control2.isText()) || (control2.getCtrlType() == ControlType.CTRL_TYPE_COMBO)) {			  		
				app.bridge.ClientManager.setFocusedControl(control2);
				sendControlEvent(control, flags, false);
				hookProtocol = true;			
			}							
		}
		return hookProtocol;		
	}		

}
