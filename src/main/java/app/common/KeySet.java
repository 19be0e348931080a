/*
 * Keeps a set of items as Hashtable keys with a true marker; adding an item twice keeps one entry,
 * and null items throw NullPointerException.
 */
package app.common;

import java.util.Hashtable;

public class KeySet<T>
{
    Hashtable<T, Boolean> items = new Hashtable<>();

    public void add(T item)
    {
        items.put(item, true);
    }

    public boolean contains(T item)
    {
        return items.containsKey(item) ;
    }
}
