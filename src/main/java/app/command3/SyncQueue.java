package app.command3;

import java.util.ArrayList;

public class SyncQueue<T> {

    private ArrayList<T> messages = new ArrayList<T>();

    /**
     * Adds a new element to the queue.
     */
    public final void add(T message) {

	synchronized (this) {
	    messages.add(message);
	}
    }

    /**
     * Removes the first element of the queue.
     * 
     * @return element or null
     */
    public final T take() {
	// FIFO: the oldest element is removed first; an empty queue gives null.
	T result = null;

	synchronized (this) {
	    if (messages.size() > 0) {
		result = messages.get(0);
		messages.remove(0);
	    }
	}

	return result;
    }

    /**
     * isEmpty and size read without the lock, so concurrent adds may not be seen.
     */
    public final boolean isEmpty() {
	return messages.isEmpty();
    }

    public final int size() {
	return messages.size();
    }
}
