/*
 * Plain mutable holder describing one control, with public fields and no behavior; nothing is
 * checked or set beyond Java's default values.
 */
package com.torrazo.unipaas.gui;

import android.location.Location;

public class ControlInfo {
	public String name;
	public Location location;
	public int width;
	public int height;
	public int style; // style flags of a message box
	public boolean enabled;
	public boolean visible;
	public String description;
	public Object data;
}
