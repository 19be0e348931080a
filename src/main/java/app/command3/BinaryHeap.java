/*
 * Keeps objects in a min-heap stored in an array indexed from 1. offer appends an element and
 * sifts it up, and poll moves the last element to the root and sifts it down. Elements must
 * implement Comparable, or the casts in the sift methods throw.
 */
package app.command3;

public class BinaryHeap {

    private Object[] elements;
    private int size;

    public BinaryHeap() {
	int capacity = 12;
	this.elements = new Object[capacity];
    }

    /**
     * Multiplies the length by four until it exceeds capacity, clamping at Integer.MAX_VALUE, then
     * copies every slot; a full 12-slot array asked for 12 becomes 48 slots.
     */
    private void grow(int capacity) throws Exception {
	int oldCapacity = elements.length;
	if (capacity < oldCapacity)
	    return;
	if (capacity == Integer.MAX_VALUE)
	    throw new Exception();

	int newCapacity = oldCapacity;
	while (newCapacity <= capacity) {
	    if (newCapacity >= (Integer.MAX_VALUE / 2)) { // test for overflow
		newCapacity = Integer.MAX_VALUE;
	    } else {
		newCapacity <<= 2;
	    }
	}
	Object[] newElm = new Object[newCapacity];
	for (int i = 0; i < elements.length; ++i) {
	    newElm[i] = elements[i];
	}
	elements = newElm;
    }

    public int getSize() {
	return size;
    }

    public void clear() {
	for (int i = 1; i <= size; ++i) {
	    elements[i] = null;
	}
	size = 0;
    }

    public Object poll() {
	if (size == 0) {
	    return null;
	}

	Object res = elements[1];
	int s = size--;
	elements[1] = elements[s];
	elements[s] = null;
	// With one or two elements before removal, at most the root remains, so there is nothing to
	// sift.
	if (s > 2) {
	    siftDown(1);
	}
	return res;
    }

    public boolean offer(Object obj) throws Exception {

	if (obj == null)
	    throw new Exception();
	// Slot 0 is never used, so an array of length n holds at most n-1 elements and grows once size
	// reaches n.
	if (++size >= elements.length) {
	    grow(size);
	}
	elements[size] = obj;
	siftUp(size);
	return true;
    }

    private void siftUp(int i) {
	while (i > 1) {
	    int p = i >> 1;
	    if (((Comparable) elements[p]).compareTo((Comparable) elements[i]) > 0) {
		Object tmp = elements[p];
		elements[p] = elements[i];
		elements[i] = tmp;
		i = p;
	    } else
		break;
	}
    }

    private void siftDown(int k) {
	int half = size;
	while (k << 1 <= half && (k << 1) > 0) {
	    int c = k << 1;
	    // c < size guarantees that c+1 exists before the smaller of the two children is chosen.
	    if (c < size && ((Comparable) elements[c]).compareTo((Comparable) elements[c + 1]) > 0)
		c++;
	    if (((Comparable) elements[k]).compareTo((Comparable) elements[c]) > 0) {
		Object tmp = elements[c];
		elements[c] = elements[k];
		elements[k] = tmp;
		k = c;
	    } else
		break;
	}
    }

    public boolean isEmpty() {
	return (size == 0);
    }
}
