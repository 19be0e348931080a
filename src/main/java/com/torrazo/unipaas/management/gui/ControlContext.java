/*
 * Interface for an object that gets properties by code, formats a property's value as a string,
 * and reports its index, form and active state.
 */
package com.torrazo.unipaas.management.gui;

import app.common.FieldType;
import app.data.query.Property;
import com.prirara.java.elemnts.Holder;

public interface ControlContext {
	public abstract Property getItem (int propCode);
	public abstract String formatItem (int propCode, FieldType valueType, int tag, boolean trim, FieldType codePage, boolean translate, Holder<Boolean> merged);
	public abstract int getIndex ();
	public abstract Form getControl();
	public abstract boolean isActive();
}
