/*
 * Runs a repeating Timer whose background thread passes this object to
 * CallbackHub.notifyPeriodicTask, using period as milliseconds for both the first delay and the
 * interval. start creates the timer and stop cancels and drops it.
 */
package app.task.schedule;

import app.bridge.CallbackHub;
import app.common.CommonUtils;

import java.util.Timer;
import java.util.TimerTask;

public abstract class PeriodicTask {

    private Timer timer;
    TimerCallback task = new TimerCallback();
    protected int period;

    public PeriodicTask(int hertz) {
        period = hertz;
    }

    public void start() {
        timer = new Timer();
        task.setOwner(this);
        // The single TimerCallback can be scheduled only once, so calling start again after stop
        // throws IllegalStateException.
        timer.schedule(task, period, period);
    }

    public void stop() {
        timer.cancel();
        timer.purge();
        timer = null;
    }

    private class TimerCallback extends TimerTask {

        private PeriodicTask owner;

        public TimerCallback() {
        }

        public void setOwner(PeriodicTask _owner) {
            owner = _owner;
        }

        @Override
        public void run() {
            CommonUtils.setTimerThreadName();
            CallbackHub.notifyPeriodicTask(owner);
        }
    }
}
