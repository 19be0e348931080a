/*
 * Exposes the BackgroundHolder that keeps an object's gradient background settings.
 */
package Controls.com.torrazo.support;

public interface BackgroundProvider
{
	public BackgroundHolder getBackground2();
}
