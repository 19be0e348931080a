package com.torrazo.unipaas.management.gui;

import com.torrazo.unipaas.gui.ShowCommand;

/**
 * Menu item class definition.
 */
public class MgOsCommandMenuItem extends MgMenuItem
{
	public String command; // command to run
	/**
	 * A Boolean, so it may be null when neither Wait nor NoWait was given.
	 */
	public Boolean waitForExit; // wait Or NoWait on exec command
	public String workingDirectory; // working directory
	/**
	 * Starts as SHOW_NORMAL when no show mode is set.
	 */
	public ShowCommand showMode = ShowCommand.SHOW_NORMAL; // show options of OS command
	public int timeout; // Specifies "timeout" duration

	/**
	 * constructor - use superclass constructor
	 */
	public MgOsCommandMenuItem(MgMenu _menu)
	{
		super(MenuItemKind.OSCOMMAND, _menu);
	}

}
