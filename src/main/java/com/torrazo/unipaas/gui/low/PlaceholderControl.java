/*
 * A GuiControl subclass that adds nothing: it passes the controller and view to GuiControl, and
 * its type alone marks it as a placeholder.
 */
package com.torrazo.unipaas.gui.low;

import android.view.View;

import app.data.query.Control;

/**
 * A control that keeps a place among a table's controls without a cell of its own; loadRow leaves
 * it out of the row.
 */
public class PlaceholderControl extends GuiControl {

    public PlaceholderControl(Control controller, View view) {
        super(controller, view);
    }
}
