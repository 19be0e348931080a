/*
 * Lets a caller set and read a single MgColor on an object.
 */
package Controls.com.torrazo.support;

import com.torrazo.unipaas.env.MgColor;

public interface ColorTarget
{
	public void setColor(MgColor color);
	
	public MgColor getColor();
}
