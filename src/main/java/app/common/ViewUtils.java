/*
 * Finds the screen that owns an Android view. ControlRegistry maps the view to a ControlRef, and
 * that ref's screen is returned as a ControlBase, or null when no control is registered for the
 * view.
 */
package app.common;

import android.view.View;

import com.torrazo.unipaas.gui.low.ControlRef;
import com.torrazo.unipaas.gui.low.ControlRegistry;
import com.torrazo.unipaas.management.gui.ControlBase;

public class ViewUtils {
    public static ControlBase findPanel(View v) {
        ControlRef control = ControlRegistry.getInstance().getControlFor(v);

        if (control != null) {
            return (ControlBase) control.getScreen();
        }

        return null; // return null if not found
    }
}
