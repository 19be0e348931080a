/*
 * Background callbacks a control offers; BackgroundHolder calls refreshBackground on owners
 * implementing this.
 */
package Controls.com.torrazo.support;

import android.graphics.drawable.Drawable;

import com.torrazo.unipaas.env.MgColor;

public interface Paintable
{
	public void refreshBackground();

	public Drawable getDefaultBackground();

	public void setBackgroundColor(MgColor color);
}
