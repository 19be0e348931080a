/*
 * Singleton that turns a COLUMN_CLICK on a table column into a CallbackHub notification carrying
 * the header's sort direction and a label. The column's owner tag leads back to its
 * TableColumnHeader. Other event types, and columns whose tag has no header, are ignored and never
 * reach the shared dispatcher.
 */
package com.torrazo.unipaas.gui.low;

import app.bridge.CallbackHub;

import com.prirara.java.elemnts.TextUtils;
import com.torrazo.controls.TableColumn;

/**
 * This class handles table column click
 */
public class TableColumnClickHandler extends EventHandler {


    private static TableColumnClickHandler instance;

    /**
     * Get instance of this singleton class
     * @return an instance of the TableColumnClickHandler
     */
    public static TableColumnClickHandler getInstance() {
        if (instance==null)
            instance = new TableColumnClickHandler();

        return instance;
    }


    @Override
    public void dispatch(EventType eventType, Object target, Object bundle) {

        final TableColumn column = (TableColumn) target;
        // The owner must be the ViewTag that TableColumnHeader assigns; its alignment field holds
        // the header.
        TableColumnHeader columnHeader = ((ViewTag)column.owner).getAlignment();
        if (columnHeader == null)
            return;

        switch (eventType) {

            case COLUMN_CLICK:
                int sortDirection = columnHeader.getSortDirection();
                String columnLabel ;
                // An empty or null text falls back to a one-based position, e.g. column index 2
                // gives "Column: 3".
                if (!TextUtils.isNullOrEmpty(column.getText()))
                    columnLabel = column.getText();
                else
                    columnLabel = "Column: " + (columnHeader.getColumnIndex()+1);
                CallbackHub.notifyItemLabel(columnHeader.isFrameForm(), sortDirection, columnLabel);
                break;

            default:

        }
    }
}
