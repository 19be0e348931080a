package Controls.com.torrazo.support;

import com.torrazo.unipaas.env.MgColor;

/**
 * A compound button whose tint colour can be set and overridden.
 */
public interface StyledControl
{
	public void setSupportColor(MgColor mgColor);
	public MgColor getSupportColor();
	public void applyColor();
	public void applyFocus(boolean selected);
	public boolean hasOverride();
	public void setOverride(boolean overridden);
}
