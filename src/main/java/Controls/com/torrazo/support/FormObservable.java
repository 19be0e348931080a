/*
 * Observable only notifies after setChanged, so refreshObservers marks the change first and then
 * notifies every observer with no argument.
 */
package Controls.com.torrazo.support;

import java.util.Observable;

/**
 * The window's forms and subforms observe it; refreshObservers tells each of them to refresh.
 */
public class FormObservable extends Observable
{
	public void refreshObservers()
	{
		setChanged();
		notifyObservers();
	}
}
