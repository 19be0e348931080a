package com.torrazo.controls.ProgressDialog;

import android.app.Dialog;
import android.content.Context;

/**
 * Class for creating new instance off Dialogs.
 * @desire Helps to create different kind dy dialogs thru single interface
 * 
 * 
 */
public class ProgressDialogFactory {

	/**
	 * Gets progress dialog to display according requested timeout.
	 * @param context - context used to create the dialog
	 * @param timeout - timeout after which the dialog will be displayed
	 * @param dialogTitle - title of the dialog, used to select a dialog type
	 * @param dialogMessage - message of the dialog -"- also
	 * @return progress dialog
	 */
	public static Dialog createProgressDialog(Context context, long timeout, String dialogTitle, String dialogMessage) {
		// Both strings empty selects the transparent, title-less dialog; any non-empty title or
		// message gives the spinner dialog. A null title or message throws NullPointerException
		// here.
		if (dialogTitle.equals("") && dialogMessage.equals("")) {
			return new TransparentProgressDialog(context, timeout); // create
																	// immutable
																	// progress
																	// dialog
																	// with
																	// transparent
																	// background
		} else {
			return new SpinnerProgressDialog(context, timeout, dialogTitle, dialogMessage); // add
																							// spinner
																							// and
																							// title/
																							// message
																							// for
																							// background
		}
	}
}
