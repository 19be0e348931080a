/*
 * Declares a boolean active flag that implementers can read and set.
 */
package Controls.com.torrazo.support;

public interface Activatable
{
	public boolean isActive();

	public void setActive(boolean activate);
}
