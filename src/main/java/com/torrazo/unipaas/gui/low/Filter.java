package com.torrazo.unipaas.gui.low;

import android.os.Handler;

import app.bridge.CallbackHub;
import app.common.CommonUtils;

import com.torrazo.core.CoreApplication;
import com.torrazo.unipaas.gui.CursorType;

/**
 * Polls every 50 ms on a Handler to show, hide or reset the cursor depending on the requested
 * cursor type and how long ago the screen was touched.
 */
public class Filter {
	private boolean cursorActive;
	private CursorType cursor;
	private boolean cursorLocked = false;
	private boolean cursorVisible;
	private Handler handler;

	private boolean polling;

	/**
	 * The task reposts itself only while polling is on, so turning polling off stops the loop
	 * after the current run.
	 */
	private Runnable updateTask = new Runnable() {
		@Override
		public void run() {

			try {
				if (cursorActive) {
					// When polling is off, any requested cursor is simply made visible.
					if (cursor == CursorType.ARROW || !polling) {
						applyCursor(true);
						// After an arrow cursor is shown, the request is cleared so the next run
						// checks for touch inactivity.
						if (polling)
							resetCursor();
					}
					else if (cursor == CursorType.WAITCURSOR)
						applyCursor(false);
				}
				else {
					long lastTouchTime = CallbackHub.currentTimestamp();
					boolean waitForTouchAnimation = false;

					// While a dialog is showing, the cursor is kept visible instead of being
					// hidden.
					if (CoreApplication.getInstance().currentDialog != null && CoreApplication.getInstance().currentDialog.isShowing())
						waitForTouchAnimation = true;

					// arrow cursor can hide after a little time the user didn't touch the screen
					// we do not hide the cursor if touch key polling is suspended
					if (lastTouchTime != 0 && polling && !waitForTouchAnimation) {
						long curTime = CommonUtils.getTimestamp();
						long millis = curTime - lastTouchTime;
						// The expression is 300, so the cursor hides once no touch has happened
						// for more than 300 ms.
						if (millis > 1000 * 300 / 1000) // 300 millisec
							changeCursorVisibility(false, 1000);
					}
					else
						applyCursor(true);
				}
				if (polling)
					handler.postDelayed(this, 50); // 20*50 millisec = 1000 millisec = 1sec
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * The Handler is bound to the constructing thread's looper, so this must be created on a
	 * thread that has one.
	 */
	public Filter() {
		handler = new Handler();
		handler.postDelayed(updateTask, 50);
		cursorVisible = true;
		polling = true;
	}
	
	private void resetCursor() {
		cursorActive = false;
		cursor = null;
	}

	/**
	 * The task is only reposted when polling goes from off to on, so a second loop is not started.
	 */
	public synchronized void setPolling(boolean value) {
		boolean prevValue = polling;
		polling = value;
		if (!prevValue) {
			handler.removeCallbacks(updateTask);
			handler.postDelayed(updateTask, 50);
		}
	}

	public boolean isCursorLocked() {
		return cursorLocked;
	}

	public boolean isCursorVisible() {
		return cursorVisible;
	}

	private void applyCursor(boolean visibility) {
		changeCursorVisibility(visibility, 0);
	}
	
	/**
	 * Only acts when the visibility really changes (or a wait indicator is to close), so repeated
	 * calls post nothing.
	 */
	private void changeCursorVisibility(final boolean visibility, final long delay) {
		
		if (!visibility && cursorVisible) {
			cursorVisible = false;
			handler.post(new Runnable() {
				@Override
				public void run() {
					// A locked cursor is not scheduled when it hides.
					if (!isCursorLocked())
						scheduleCursor(true, delay);
				}
			});

		}
		// a wait indicator shown without the filter (an edit's editor action) is closed too
		else if (visibility && (!cursorVisible || isPending())) {
			// Showing passes false to scheduleCursor, the opposite of the hiding branch.
			handler.post(new Runnable() {
				@Override
				public void run() {
					scheduleCursor(false, 0);
				}
			});
			cursorVisible = true;
		}
	}

	public synchronized void setCursor(CursorType type) {
		cursorActive = true;
		cursor = type;
	}

	public void setCursorLocked(boolean isLocked) {
		cursorLocked = isLocked;
	}

	public void hideCursor() {
		scheduleCursor(false, 0);
	}

	/**
	 * Stops the loop and forces the cursor visible, because no further run will restore it.
	 */
	public void stopPolling() {
		setPolling(false);
		applyCursor(true);

	}

	/**
	 * True while a scheduled wait indicator is showing or waiting to show.
	 */
	public boolean isPending() {
		return CoreApplication.getInstance().getProgressDialog() != null;
	}

	public void scheduleCursor(boolean visibility, long delay) {
		new WebBrowserMethods().toggleProgressDialog(visibility, delay);
	}
}
