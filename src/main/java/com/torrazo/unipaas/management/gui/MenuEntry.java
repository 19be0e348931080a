/*
 * A mutable pair with public fields, both unset until assigned.
 */
package com.torrazo.unipaas.management.gui;

/**
 * A menu item found by name, with the flag telling whether it came from the first menu searched.
 */
public class MenuEntry {
	public MgMenuItem item;
	public boolean flag;
}
