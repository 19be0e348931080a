/*
 * Does the layout work for an event and then always passes the same event, sender, origin and
 * ControlRef on to EventDispatcher. PLACEMENT_LAYOUT runs the PlacementLayout stored in the
 * sender's ViewTag, and DISPOSED clears the children of the subform that encloses the sender.
 */
package com.torrazo.unipaas.gui.low;

import android.view.View;

import app.layout.PlacementLayout;
import com.torrazo.controls.Subform;

public class LayoutDispatcher extends EventHandler {


    private LayoutDispatcher() {

    }

    private static LayoutDispatcher instance = null;

    public static LayoutDispatcher getInstance() {
        if (instance == null) {
            instance = new LayoutDispatcher();
        }
        return instance;
    }

    @Override
    public void dispatch(EventType type, Object sender, Object origin) {

        dispatchEvent(type, (View) sender, origin, null);
    }

    public void dispatchEvent(EventType type, View sender, Object origin,
            ControlRef ctrl) {

        // The lookup runs for every event type, and the cast assumes any enclosing view it finds
        // is a Subform.
        Subform subform = (Subform) ViewUtils.findEnclosingSubform(sender);

        switch (type) {
        case PLACEMENT_LAYOUT:
            PlacementLayout layout = ((ViewTag) sender.getTag()).getTextStyle();
            if (layout != null) {
                layout.layout(sender, origin);
            }
            break;
        
        case DISPOSED:
        	if (subform != null) {
        		subform.clearChildren();
        	}
        	break;
        default:
          break;
        }

        EventDispatcher.getInstance().dispatchEvent(type, sender, origin, ctrl);
    }


}
