/*
 * Keeps, for each menu kind, a table from ControlData to the CtrlDimension built for it.
 * MENU_STYLE_PULLDOWN uses one table, and every other MenuStyle, including null, uses the context
 * table.
 */
package com.torrazo.unipaas.gui;

import java.util.Hashtable;

import app.data.query.ControlData;
import com.torrazo.unipaas.gui.low.CtrlDimension;

public class MenuItemRegistry
{
	protected Hashtable<ControlData, CtrlDimension>	pulldownMenuItems;
	protected Hashtable<ControlData, CtrlDimension>	contextMenuItems;

	public MenuItemRegistry()
	{
		initTables();
	}

	/**
	 * Replaces both tables, which discards every registered item.
	 */
	public void initTables()
	{
		pulldownMenuItems = new Hashtable<ControlData, CtrlDimension>();
		contextMenuItems = new Hashtable<ControlData, CtrlDimension>();
	}

	public void removeItem(ControlData control, MenuStyle menuStyle)
	{
		if (menuStyle == MenuStyle.MENU_STYLE_PULLDOWN)
			pulldownMenuItems.remove(control);
		else
			contextMenuItems.remove(control);
	}

	/**
	 * Wraps the control in a new CtrlDimension and stores it, replacing any earlier entry for an
	 * equal key; Hashtable throws NullPointerException for a null control.
	 */
	protected CtrlDimension addItem(ControlData control, MenuStyle menuStyle)
	{

		CtrlDimension menuItemCtrl = new CtrlDimension(control);

		if (menuStyle == MenuStyle.MENU_STYLE_PULLDOWN)
			pulldownMenuItems.put(control, menuItemCtrl);
		else
			contextMenuItems.put(control, menuItemCtrl);

		return menuItemCtrl;
	}

	/**
	 * Returns null when the control was never added to this style's table.
	 */
	public CtrlDimension getItem(ControlData control, MenuStyle menuStyle)
	{
		if (menuStyle == MenuStyle.MENU_STYLE_PULLDOWN)
			return pulldownMenuItems.get(control);
		else
			return contextMenuItems.get(control);
	}
}
