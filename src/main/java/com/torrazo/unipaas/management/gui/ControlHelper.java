/*
 * Finds the control behind a view through the shared ControlRegistry and reads one property flag
 * of it; both methods give null or false when the view has no control or the control is null.
 */
package com.torrazo.unipaas.management.gui;

import com.torrazo.unipaas.gui.low.ControlRef;
import com.torrazo.unipaas.gui.low.ControlRegistry;

/**
 * Finds the control model behind a view.
 */
public final class ControlHelper {
	private static final int PROP_PASSWORD_EDIT = 85;

	private ControlHelper() {
	}

	/**
	 * The control the view shows, or null when the view holds none.
	 */
	public static ControlBase getControl(Object view) {
		ControlRef ref = ControlRegistry.getInstance().getControlFor(view);
		return ref != null ? ref.getScreen() : null;
	}

	public static boolean isPassword(ControlBase control) {
		return control != null && control.getPropFlag(PROP_PASSWORD_EDIT, false);
	}
}
