/*
 * A single hook where a control draws its own look for focused and unfocused.
 */
package Controls.com.torrazo.support;

/**
 * A control that paints its focused state itself.
 */
public interface FocusAware
{
	public void handleFocus(boolean focus);
}
