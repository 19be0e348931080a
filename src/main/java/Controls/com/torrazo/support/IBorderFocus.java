package Controls.com.torrazo.support;

import com.torrazo.unipaas.env.MgColor;

/**
 * 
 * Border settings of a control while it has focus
 */

public interface IBorderFocus
{
	/**
	 * Width of the border drawn while the control has focus.
	 */
	public int BorderFocusWidth();

	public void setBorderFocusColor(MgColor value);

	public void setBorderFocusWidth(int value);
}
