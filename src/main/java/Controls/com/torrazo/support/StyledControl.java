/*
 * applyFocus hands the button its selected state so that it can paint itself.
 */
package Controls.com.torrazo.support;

/**
 * A styled compound button that paints its focused state itself.
 */
public interface StyledControl
{
	public void applyFocus(boolean selected);
}
