package app.gui.subform;

import app.bridge.RuntimeFacade;
import app.task.schedule.PeriodicTask;

import com.torrazo.unipaas.gui.GuiCommand;

import java.util.ArrayList;
import java.util.Hashtable;

public class TimerTask2 extends PeriodicTask {
	private boolean repeat;	//if repeat is true, timer will fire every interval of milliseconds, otherwize only once.
	private MGData owner;	//MGData that determines which tasks will get the timer event.
	
	/**
	 * This class registers timers for their MGData owner.
	 * @param owner - the MGData owner
	 * @param interval - given in milliseconds.
	 * @param repeat - identifies if the timer is a repeated timer.
	 */
	public TimerTask2(final MGData owner, final int interval, final boolean repeat) {
		super(interval);
		
		this.owner = owner;
		setRepeat(repeat);
		
		// register the timer with the given MGData.
		if(!TimerRegistry.timersByOwner.containsKey(owner)){
			TimerRegistry.timersByOwner.put(owner, new ArrayList<TimerTask2>());
		}
		
		TimerRegistry.timersByOwner.get(owner).add(this);
	}

	public void setRepeat(final boolean repeat) {
		this.repeat = repeat;
	}
	
	public MGData getOwner() {
		return owner;
	}

	public boolean isRepeat() {
		return repeat;
	}

	public int getInterval() {
		return period;
	}

	/**
	 * Cancels previously registered timers for the given owner
	 * @param owner - the MGData owner
	 * @param interval - the timer interval
	 * @param repeat - identifies if the timer is a repeated timer.
	 */
	static public void cancelTimer(final MGData owner, final int interval, final boolean repeat)
	{
		if(!TimerRegistry.timersByOwner.containsKey(owner))
			return;
		
		ArrayList<TimerTask2> timers = TimerRegistry.timersByOwner.get(owner);
		
		// Removing inside the for-each is followed at once by break, so only the first matching
		// timer is removed.
		for (TimerTask2 timer : timers)
		{
			// null entries are skipped
			if ((timer != null) && (timer.getInterval() == interval) && (timer.isRepeat() == repeat))
			{
				RuntimeFacade.notifyLayoutWith(GuiCommand.STOP_TIMER, timer);
				timers.remove(timer);
				break;
			}
		}
		
		RuntimeFacade.flushLayout();
		// An empty list is removed so an owner without timers has no key left in the registry.
		if (timers.size() == 0)
			TimerRegistry.timersByOwner.remove(owner);
	}
	
	/**
	 * Cancels all the timers for the given MGData owner.
	 * @param owner
	 */
	static public void cancelAll(final MGData owner){		
		final ArrayList<TimerTask2> timers = TimerRegistry.timersByOwner.containsKey(owner) ? TimerRegistry.timersByOwner.get(owner) : null;
		if (timers != null)
		{
			for (TimerTask2 timer : timers)
			{
				if (timer != null)
					RuntimeFacade.notifyLayoutWith(GuiCommand.STOP_TIMER, timer);
			}
			
			RuntimeFacade.flushLayout();
			
			// Stop commands are flushed before the list is cleared and the owner dropped.
			timers.clear();
			TimerRegistry.timersByOwner.remove(owner);
		}
	}
	
	// since we are registering timers for the MGData owner, we use this static class for this purpose.
	static public class TimerRegistry{
		//key - MGData (runtime/program data object)
		//value - all the timers registered for a specific MGData instance
		public static Hashtable<MGData, ArrayList<TimerTask2>> timersByOwner = new Hashtable<MGData, ArrayList<TimerTask2>>();
	}	
}
