/*
 * Shows only a bare ProgressBar in an undimmed dialog after a delay posted to a Handler. The bar
 * starts invisible; the delayed runnable makes it visible and shows the dialog. cancelDelayedShow
 * clears progressBar and removes the post, so a cancelled dialog shows nothing.
 */
package com.torrazo.controls.ProgressDialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.torrazo.core.R;

/**
 * Dialog which shows transparent layout
 * 
 * 
 */
public class TransparentProgressDialog extends Dialog implements Cancelable {
	private View progressBar;
	private Handler showHandler = null;
	Runnable showRunnable = new Runnable() {
		public void run() {
			// cancelDelayedShow sets progressBar to null, so this check keeps a runnable that
			// still runs after cancellation from showing the dialog.
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
				try {
					// If the window's token is no longer valid, show throws BadTokenException; it
					// is caught so the delayed callback does not throw on the Handler's thread.
					show();
				} catch (WindowManager.BadTokenException e) {
				}
			}
		}
	};

	public TransparentProgressDialog(Context context, long timerToShow) {
		super(context, R.style.Spinner);

		progressBar = new ProgressBar(context);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		addContentView(progressBar, params);

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// A dim amount of 0 together with FLAG_DIM_BEHIND leaves the content behind the dialog
		// fully visible.
		lp.dimAmount = 0.0f;
		getWindow().setAttributes(lp);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		setCancelable(false);

		hideAndScheduleShow(timerToShow);
	}

	private void hideAndScheduleShow(long timerToShow) {
		progressBar.setVisibility(View.INVISIBLE);
		scheduleShow(timerToShow);
	}

	private void scheduleShow(long timerToShow) {
		showHandler = new Handler();
		showHandler.postDelayed(showRunnable, timerToShow);
	}

	@Override
	public void cancelDelayedShow() {
		progressBar = null;
		if (showHandler != null)
			showHandler.removeCallbacks(showRunnable);
		showHandler = null;
	}
}
