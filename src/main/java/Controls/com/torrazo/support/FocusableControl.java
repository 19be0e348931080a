/*
 * A single switch that lets a control take the focus or refuses it.
 */
package Controls.com.torrazo.support;

/**
 * A control that can be kept from taking the focus.
 */
public interface FocusableControl
{
	public void setFocusAllowed(boolean allowed);
}
