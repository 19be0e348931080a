package Controls.com.torrazo.support;

/**
 * A control that paints its focused state itself and keeps a marked flag.
 */
public interface FocusAware
{
	public void handleFocus(boolean focus);
	public boolean isMarked();
	public void setMarked(boolean value);
}
