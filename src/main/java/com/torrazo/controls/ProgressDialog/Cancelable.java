package com.torrazo.controls.ProgressDialog;

/**
 * Interface for cancel dialog programmatically. 
 */
public interface Cancelable {
	/**
 * Removes scheduled showing the dialog only if it was not shown.
 */
public abstract void cancelDelayedShow();

}
