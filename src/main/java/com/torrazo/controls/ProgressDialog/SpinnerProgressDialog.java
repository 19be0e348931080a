/*
 * Builds a non-cancelable spinner dialog with a title and message. It starts hidden and is shown
 * only when the delayed post from its Handler runs. cancelDelayedShow removes that pending post,
 * so the dialog never appears if the caller's work finished first.
 */
package com.torrazo.controls.ProgressDialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.view.WindowManager;

/**
 * Dialog which shows spinner, title and message
 * 
 * 
 */
public class SpinnerProgressDialog extends ProgressDialog implements Cancelable {

	private Handler showHandler = null;
	Runnable showRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				show();
			} catch (WindowManager.BadTokenException e) {

			}
		}

	};

	public SpinnerProgressDialog(Context activity, long timerToShow, String title, String message) {
		super(activity);
		hide();
		setTitle(title);
		setMessage(message);
		setCancelable(false);
		hideAndScheduleShow(timerToShow);
	}

	private void scheduleShow(long timerToShow) {
		// new Handler() binds to the calling thread's Looper, so the constructor must run on a
		// thread with a Looper, normally the UI thread, and show runs there later.
		showHandler = new Handler();
		showHandler.postDelayed(showRunnable, timerToShow);
	}

	private void hideAndScheduleShow(long timerToShow) {
		hide();
		scheduleShow(timerToShow);
	}

	@Override
	public void cancelDelayedShow() {
		if (showHandler != null)
			showHandler.removeCallbacks(showRunnable);
		showHandler = null;
	}
}
