/*
 * A runtime event that carries a target task, a control context, a priority, status flags and
 * argument data. Its many constructors build it from a task, a form control, a menu item or
 * another event; most of them resolve the target through initTarget, which falls back to the
 * current data's active task. compareTo orders events by priority and then by serial. copyEvent
 * clones an event and gives it a new serial, using the field-by-field getDotnetName copy when
 * cloning is refused. When the target is still null, getTarget resolves it through prepare.
 */
package app.event;

import app.common.ExitReason;
import app.common.Placeholder;
import app.common.Priority;
import app.data.query.FormControl;
import app.data.query.Property;
import app.data.view.TaskField;
import app.device.xml.XmlParser;
import app.gui.subform.DataManager;
import app.gui.subform.MGData;
import app.gui.subform.Task;
import app.links.ArgumentList;

import com.torrazo.unipaas.gui.TaggedValue;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.MgEventMenuItem;
import com.torrazo.unipaas.management.gui.MgOsCommandMenuItem;
import com.torrazo.unipaas.management.gui.MgProgramMenuItem;

import java.util.ArrayList;

public final class RTEvent extends Event implements Comparable<Object>
{

	/**
	 * Incremented by every constructor through countInstance and never decremented.
	 */
	static int instanceCount =0;
	
	private Placeholder listener;
	
	private int arg1;
	/**
	 * Integer.MIN_VALUE means no sub code was given; only the constructors taking an int code set
	 * it.
	 */
	private int subCode=Integer.MIN_VALUE;
	private String message;
	/**
	 * Starts HIGH; the constructors taking an abort flag lower it to LOW when the flag is true.
	 */
	private Priority priority = Priority.HIGH;
	private boolean refreshed;
	private boolean aborted;
	private int errorCode;
	/**
	 * Starts true and only clearTerminating turns it off.
	 */
	private boolean terminating=true;	
	private boolean locked;

	private int rowCount;
	private int phase;
	private ArrayList <ControlBase>pendingRows;

	private boolean extraFlag;
		
	
	private boolean syncFlag;
	/**
	 * Read by isExitDueToError, isRefreshViewCurrentRow, getIsBlockedLegacy and isCancelQuit.
	 */
	private ExitReason mode = ExitReason.NORMAL;	
	private boolean permitted = true;
	private boolean pending;
	

	private int rowLevel;

	private int depth;

	private boolean resubmit;
	private String targetName;
	private boolean  flushed;		
	
	private boolean delayed;
	
	private boolean blocking;


	private FormControl context;
	
	private ArgumentList rollbackLog;
	
	private Task target;
	
	private	boolean keepFocus;
	
	private Task targetItem;
	
	private ArrayList<String> strings;

	private TaggedValue window2;
	private char keyChar;
	
  	private TaskField sourceObject;
  	private int[] argCodes;
	
	
	public RTEvent(TaskField sourceObject2) {
		super();
		countInstance();
		sourceObject= sourceObject2;
		// The task is the field's getViewMode result cast to Task; a null field leaves the choice
		// to initTarget, which picks the active task.
		initTarget(sourceObject2== null ? null: (Task)sourceObject2.getViewMode());
	}

	
	
	/**
	 * Sets no target; getTarget resolves one later through prepare.
	 */
	public RTEvent() 
	{
		countInstance();
	}
	
	public RTEvent(Task prop) 
	{
		countInstance();		
		initTarget(prop);

	}
	
	private void countInstance()
	{
		instanceCount++;
	}
	
	
	/**
	 * Copies only the listed fields, sharing the same pendingRows, rollbackLog and context objects
	 * as oEvent; fields such as locked, keepFocus and strings keep their defaults.
	 */
	public RTEvent(Event contextEvent, RTEvent oEvent) 
	{	
		super(contextEvent);
		countInstance();
		targetName = oEvent.targetName;
		target = oEvent.target;
		setContext(oEvent.getContext());
		sourceObject = oEvent.sourceObject;
		phase = oEvent.phase;
		subCode = oEvent.subCode;
		terminating = oEvent.terminating;
		rollbackLog = oEvent.rollbackLog;
		delayed = oEvent.delayed;
		targetItem = oEvent.targetItem;
		priority = oEvent.priority;
		aborted = oEvent.aborted;
		refreshed = oEvent.refreshed;
		message = oEvent.message;
		arg1 = oEvent.arg1;
		errorCode = oEvent.errorCode;
		pendingRows = oEvent.pendingRows;
		rowCount = oEvent.rowCount;
		setWindow(oEvent.getWindow2());
		listener = oEvent.listener;
	}	
	
	
	
	public RTEvent(MgEventMenuItem o, Task item, FormControl context, int id2) 
	{
		super( o, id2);
		countInstance();
		
		target=item;
		// item must be non-null here, because its name is read at once.
		targetName=target.getName();
		setContext(context);
		
	}
	
	
	public RTEvent(MgProgramMenuItem o, Task item, boolean standAlone) 
	{
		
		// Built with event type 'M'; the menu item's parameter offset goes into depth, and the
		// item's level goes into rowLevel.
		super('M');
		countInstance();
		
		setKeyChar(o.runMode);

	 	publicName= o.programName;
	 	auxText= o.programPath;
	 	
	 	setResubmit(o.hasParams);
	 	setStrings( o.arguments);
	 	setKeepFocus(standAlone);
	 	target=item;
	 	depth=o.paramOffset;
	 	rowLevel =item.getLevel();
	}
	
	
	
	public RTEvent(MgOsCommandMenuItem o, Task v) 
	{
		super(o);
		countInstance();
		target=v;
	}
	

	public RTEvent(Task view, FormControl comp) {
		// A control's own task takes precedence over view; view is used only when comp is null.
		this(comp!=null? (Task)comp.getTaskRef() : view);
		setContext( comp);	
	}

	public RTEvent(FormControl comp) {
		this(null, comp);
		// events without a type are loaded from the control's XML data property
		if(comp != null && getEventType()=='\0') {
			// If the property is missing, the event stays untyped; if parsing throws, the stack
			// trace is printed and the event keeps whatever fillData had set.
			Property prop = comp.getProp(234);
			if(prop != null) {
				XmlParser x = new XmlParser( prop.getValue());
				try {
					fillData(x, (Task)comp.getTaskRef());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	

	public RTEvent(FormControl comp, boolean flagged) {
		this(comp);
		this.aborted=flagged;
		// An aborted event is always given LOW priority, so it sorts behind HIGH events.
		if(aborted) priority = Priority.LOW;

		
	}
	public RTEvent(Task item, boolean abort) {
		this(item);
		this.aborted=abort;
		if(aborted) priority = Priority.LOW;
		
	}

	public RTEvent(boolean flagged) {
		countInstance();
		aborted=flagged;
		if(aborted) priority = Priority.LOW;

	}

	
	public RTEvent(FormControl comp, int event){
		this(comp);
		this.subCode=event;
	}
	
	public RTEvent(FormControl comp, int cancelEvent, boolean meh) {
		this(comp, meh);
		subCode = cancelEvent;
	}
	public RTEvent(FormControl comp, ArrayList<ControlBase> pendingRows, boolean flagged) {
		this(comp, flagged);
		this.pendingRows=pendingRows;
	}
	/**
	 * Always aborted, and therefore always LOW priority.
	 */
	public RTEvent(FormControl comp, int count, int phase) {
		this(comp, true);
		rowCount=count;
		this.phase=phase;
	}
	

	@Override
	protected String describe()
	{
		String desc = super.describe();
		if (eventType=='I')
		{
          switch (internalId)
          {
          case 1005:
          case 1006:
          case 1007:
           // Ids 1005 to 1007 need a non-null context, and id 1008 needs a non-null sourceObject,
           // or a NullPointerException is thrown.
           desc+= getContext().getName();
           break;
          case 1008:
               desc += sourceObject.getLabel(false);
	           break;
          }			
		}
		return desc;
	}
	

	@Override
	public int compareTo(Object arg0)
    {
        RTEvent rep = (RTEvent)arg0;
        // The other event's value minus this one's: a positive result puts this event after rep,
        // so larger getValue() priorities sort first.
        int res = rep.priority.getValue()- priority.getValue();
        // When priorities are equal, the lower serial comes first; serials 7 and 9 give 7 - 9 =
        // -2, so serial 7 sorts earlier and equal priorities come out in arrival order.
        if(res==0) res = (int) (serial - rep.serial);
        return res;
    }
	
	public final RTEvent copyEvent()
	{
		RTEvent result;
		try {
		result = (RTEvent)(clone());
		} catch (CloneNotSupportedException e) {
			result =getDotnetName();
		}
		// The copy gets its own serial, so in the priority order it is placed apart from the
		// original.
		result.assignSerial();
		return result;
	}
	
	
	public boolean isExitDueToError()
	{
		return mode == ExitReason.EXIT_DUE_TO_ERROR;
	}

	public final int[] getArgCodes()
	{
		return argCodes;
	}

	public boolean isKeepFocus()
	{
		return keepFocus;
	}

	public final ArgumentList getRollbackLog()
	{
		return rollbackLog;
	}

	public final FormControl getContext()
	{
		return context;
	}

	public final ArrayList<ControlBase> getPendingRows()
	{
		return pendingRows;
	}

	public boolean isResubmit()
	{
		return resubmit;
	}

	public final int getRowCount()
	{
		return rowCount;
	}

	public final int getSubCode()
	{
		return subCode;
	}

	public final int getErrorCode()
	{
		return errorCode;
	}

	public final TaskField getSourceObject()
	{
		return sourceObject;
	}

	public final Placeholder getListener()
	{
		return listener;
	}

	public boolean isBlocking()
	{
		return blocking;
	}

	public boolean isFlushed()
	{
		return flushed;
	}

	public final TaggedValue getWindow2()
	{
		return window2;
	}

	public final Task getTargetItem()
	{
		return targetItem;
	}

	public ArrayList<String> getStrings()
	{
		return strings;
	}

	public final int getRowLevel()
	{
		return rowLevel;
	}

	public final int getDepth()
	{
		return depth;
	}

	public final int getPhase()
	{
		return phase;
	}

	public char getKeyChar()
	{
		return keyChar;
	}

	public final Priority getPriority()
	{
		return priority;
	}

	public final boolean isPermitted()
	{
		return permitted;
	}

	public final int getArg1()
	{
		return arg1;
	}

	public final Task getTarget()
	{
		// getTarget can assign target as a side effect, so the first call may look up the
		// context's task or the active task.
		prepare();
		return target;
	}

	public final String getMessage()
	{
		return message;
	}

	public void setStrings(ArrayList<String> strings)
	{
		this.strings = strings;
	}

	public final boolean isLocked()
	{
		return locked;
	}

	public void setKeepFocus(boolean keepFocus)
	{
		this.keepFocus = keepFocus;
	}

	public final boolean isAborted()
	{
		return aborted;
	}

	public void setResubmit(boolean resubmit)
	{
		this.resubmit = resubmit;
	}

	public final boolean isRefreshed()
	{
		return refreshed;
	}

	public final boolean isDelayed()
	{
		return delayed;
	}

	public void setFlushed(boolean flushed)
	{
		this.flushed = flushed;
	}

	public final boolean isSynchronized()
	{
		return syncFlag;
	}

	
 public final void clearLock()
 { locked =false;}

 public final boolean isTerminating(){
	 return terminating;
 }



public final boolean isRefreshViewCurrentRow()
{
	return mode == ExitReason.RT_REFRESH_VIEW_USE_CURRENT_ROW;
} 
	

public final void setLock() 
{ locked =true; }

 public final void clearTerminating()
{terminating=false;}


@Override
public String toString()
{
	return String.format("(RTEvent %s %d, type %s%s)", describe(),
			internalId, eventType, target==null? "" : " on " + target);

}

/**
 * Copies each field to a new event; lists, arrays and other objects are shared with this event,
 * not duplicated.
 */
public RTEvent getDotnetName() 
{
	RTEvent dot = new RTEvent();
	dot.internalId = internalId;
	dot. auxText = auxText;
	dot. keepFocus = keepFocus;
	dot.resubmit = resubmit;
	dot.blocking = blocking;
	dot.extraFlag = extraFlag;
	dot.keyChar = keyChar;
	dot.rowCount = rowCount;
	dot.subCode = subCode;
	dot.locked = locked;
	dot.aborted = aborted;
	dot.delayed = delayed;
	dot.refreshed = refreshed;
	dot.permitted = permitted;
	dot.rowLevel = rowLevel;
	dot.depth = depth;
	dot.phase = phase;
	dot.attribute = attribute;
	dot.paramCount = paramCount;
	dot.nullsSpec = nullsSpec;
	dot.syncFlag=syncFlag;
	dot.terminating = terminating;
	dot.seconds = seconds;
	dot.errorCode = errorCode;
	dot.arg1 = arg1;
	dot.pending =pending;
	dot.targetName = targetName;
	dot.serial = serial;
	dot.eventType = eventType;
	dot.userIndex = userIndex;
	dot.taskId = taskId;
	dot.message = message;
	dot.expression = expression;
	dot.data =data;
	dot.window2 = window2;
	dot.strings = strings;
	dot.userEvent =userEvent;
	dot.argCodes = argCodes;
	dot.rollbackLog = rollbackLog;
	dot.pendingRows = pendingRows;
	dot.context = context;
	dot.sourceObject = sourceObject;
	dot.forceExit=forceExit;
	dot.listener = listener;
	dot.values=values;
	dot.targetItem = targetItem;
	dot.priority = priority;
	dot.target = target;
	dot.flushed = flushed;
	return dot;

}

/**
 * True for every mode except CANCEL_WITH_NO_ROLLBACK, including the default NORMAL.
 */
public final boolean getIsBlockedLegacy()
{
	return mode != ExitReason.CANCEL_WITH_NO_ROLLBACK;
}

public final void systemName() {
	// Moves the loaded parameter specification into a new ArgumentList, then clears the source
	// fields, so afterwards only rollbackLog holds that data.
	rollbackLog = new ArgumentList(); 
	rollbackLog.loadSpec(paramCount, attribute, values, nullsSpec);
	paramCount=0; attribute= null;
	values=null;nullsSpec=null;

	}

private void initTarget(Task prop)
{		
	// A null task means the active task of the current data, which may itself be null.
	target= (prop == null) ? DataManager.getInstance().getCurrentData().findActiveTask() : (Task) prop ;	


	// When there is no task the name becomes an empty string, whereas setTarget(null) sets it to
	// null.
	targetName = target==null? "" : target.getName();
	targetItem =null;
}
/**
 * resolves the target task when none was set: the task of the event's control, else the active task.
 */
public final void prepare()
{
	if (target == null)
		initTarget(context != null ? context.getTaskRef() : null);
}
public final void setContext(FormControl context2)
{

	this.context=  context2;
	
}

public void setKeyChar(char kChar)
{
	keyChar=kChar;
}
public final void setWindow(TaggedValue window)
{
	window2=window;
}
public final void setTarget(Task targetField)
{
		target=targetField;
		if (targetField != null)	targetName=targetField.getName();
		else targetName=null;
		
}
public final void setPositionAndFlag(int depthposition, int phase2, boolean refreshed2)
{
	// The depth position is passed to initTimer and not stored in the depth field.
	initTimer(depthposition);		
	phase=phase2;
	refreshed=refreshed2;		
}

/**
 * Returns true only when no rollback log was held before; the new list replaces the old one either
 * way, even when it is null.
 */
public final boolean initExpression(ArgumentList expression2)
{
	boolean b=false;
	if(rollbackLog==null)
	{
		b=true;
	}
	rollbackLog=expression2;
	return b;
}
public final void setTargetItemField(Task targetItem2)
{
	targetItem=targetItem2;
}

public void setMode(ExitReason mo) {mode=mo;}



public final void setPriority(Priority p){
		 priority =p;
}
public final void setArgsAndMessage(int arg1, int errorCode, String err)
{
	this.arg1=arg1;
	this.errorCode=errorCode;
	setMessage(err);

}

public final void updateContext(FormControl context2)
{
	this.context = context2;
}

public final void setListenerField(Placeholder listener2)
{
	listener =listener2;
}

public final boolean isTargetDescendant(MGData expectedTarget)
{
	// Events whose data does not keep old data never count as descendants.
	if(!expectedTarget.isKeepOldData()) return false;
	Task targetField = getTarget();
	Task targetOfData = expectedTarget.getTask(0);
	// Task 0 itself is excluded, so the result is true only for a different task that task 0
	// reports through isSameOrAncestor.
	return targetField !=targetOfData && targetOfData.isSameOrAncestor(targetField);
}


public void setBlocking(boolean blocked) 
{
	blocking=blocked;
}

public final void setMessage(String err)
{
	message=err;
}


public final void setPermitted(boolean bitSetting)
{
		permitted=bitSetting;
}

public final void setSynchronized(boolean syncFlag2)
{
	syncFlag=syncFlag2;
}


public final void setPending(boolean b)
{
 pending=b;
}
public final boolean isCancelQuit()
{
	return mode ==ExitReason.CANCEL_IS_QUIT;
}


public final boolean isPending()
{
	return pending;
}
	
}
