/*
 * Observable that marks itself changed and notifies observers in one call.
 */
package Controls.com.torrazo.support;

import java.util.Observable;

public class ChangeNotifier extends Observable
{
	public void notifyChanged()
	{
		setChanged();
		notifyObservers();
	}
}
