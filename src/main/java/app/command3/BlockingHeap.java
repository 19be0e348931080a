/*
 * Guards a BinaryHeap with this object's monitor so threads can offer, wait for and poll elements.
 * busySince records when an element whose priority is not Priority.LOWEST arrived while it was 0.
 * It is reset to 0 when a lowest-priority event is polled or when a waiter finds the heap empty.
 */
package app.command3;

import app.common.CommonUtils;
import app.common.Priority;
import app.event.RTEvent;

public class BlockingHeap {

    private BinaryHeap heap;
    private long busySince;

    public BlockingHeap() {
	heap = new BinaryHeap();
    }


    private boolean isLowestPriority(Object p) {
	if (!(p instanceof RTEvent))
	    return false;
        RTEvent ev = (RTEvent) p;
        return ev.getPriority() == Priority.LOWEST;
    }

    public boolean offer(Object obj) {

	if (obj == null)
	    throw sneakyThrow(new Exception());

	synchronized (this) {
	    try {
		boolean res = heap.offer(obj);
		if (busySince == 0) {
		    if (!isLowestPriority(obj)) {
			busySince = CommonUtils.getTimestamp();
		    }
		}
		CommonUtils.assertTrue(res);
		// Wakes threads blocked in waitForElement.
		notifyAll();
	    } catch (Exception e) {
		return false;
	    }
	}
	return true;
    }

    public void put(Object obj) {
	offer(obj);
    }

    public Object poll() {
	Object res;
	synchronized (this) {
	    res = heap.poll();
	    if (isLowestPriority(res)) {
		busySince = 0;
	    }
	}
	return res;
    }

    /**
     * Only blocks until the heap is non-empty; the caller still has to poll, and another consumer
     * may take the element first.
     */
    public void waitForElement() {
	synchronized (this) {
	    try {
		if (heap.getSize() == 0) {
		    busySince = 0;
		}
		while (heap.getSize() == 0) {
		    this.wait();
		}
	    } catch (InterruptedException e) {
		this.notify();
		throw new Error("In waitForElement");
	    }
	}
    }

    public void clear() {
	synchronized (this) {
	    heap.clear();
	}
    }

    public boolean isEmpty() {
	synchronized (this) {
	    return heap.isEmpty();
	}
    }

    public long getBusySince() {
	synchronized (this) {
	    return busySince;
	}
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
	throw (T) thrown;
    }

}
