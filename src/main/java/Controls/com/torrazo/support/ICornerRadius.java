/*
 * Reads and sets one integer radius that a control uses for its frame.
 */
package Controls.com.torrazo.support;

/**
 * A control whose frame has rounded corners of a given radius.
 */
public interface ICornerRadius
{
	public int CornerRadius();
	public void setCornerRadius(int radius);
}
