package com.torrazo.unipaas.management.gui;

import java.util.ArrayList;

/**
 * Program menu item class definition.
 */
public class MgProgramMenuItem extends MgMenuItem
{
	public String programName; // name
	public String programPath;
	public String programLibrary; // library
	public char programType; // type
	public int openMode;
	public char runMode;

	public ArrayList<String> arguments;
	public int startLine;
	/**
	 * updateStateByTextOnce turns a program item off when this is zero or negative, but only when
	 * skipUpdate is set.
	 */
	public int instanceCount; // the item is disabled while this is not positive
	public boolean hasParams;
	public int paramOffset;
	public int paramLimit;
	// number of arguments
	public int paramCount;

	/**
	 * constructor - use superclass constructor
	 */
	public MgProgramMenuItem(MgMenu _menu)
	{
		super(MenuItemKind.PROGRAM, _menu);
	}

}
