/*
 * Sorts an array of Comparable in place into ascending order by heapsort. It first builds a
 * max-heap by sifting down every parent, from the last one back to the root. It then repeatedly
 * swaps the root with the last heap slot, shrinks the heap by one and sifts the new root down.
 * Equal elements can change order: two equal items in a 2-element array end up swapped.
 */
package app.command3;

public class HeapSort {
    public static void sort(Comparable[] a) {
        int arrayLen;
        int heapifySize;

        arrayLen = a.length;
        // Arrays of 0 or 1 element are already sorted.
        if (arrayLen <= 1)
            return;
        // The index of the last heap element, not a count, so 5 elements give 4.
        heapifySize = arrayLen - 1;

        // Starts at the last index that has a child: for length 5, i runs 1 and then 0.
        for (int i = (arrayLen / 2) - 1; i >= 0; i--) {
            int parentNode = i;

            // restore heap property on a[i]
            boolean restored = false;
            while (!restored) {
                int left = leftChild(parentNode);
                int right = rightChild(parentNode);
                int largest;

                // A child wins only when it is strictly greater, so a tie leaves the parent in
                // place and ends the sift.
                if (left <= heapifySize
                    && a[left].compareTo(a[parentNode]) > 0) {
                    largest = left;
                } else {
                    largest = parentNode;
                }

                if (right <= heapifySize
                    && a[right].compareTo(a[largest]) > 0) {
                    largest = right;
                }

                if (largest != parentNode) {
                    // swap a[i] and a[largest]
                    Comparable stash = a[largest];
                    a[largest] = a[parentNode];
                    a[parentNode] = stash;
                    parentNode = largest;
                } else {
                    restored = true;
                }
            }

        }

        // invariant: a[0..heapifySize] is max-heap
        // a[heapifySize+1..] are sorted
        while (heapifySize > 0) {
            // swap top with last
            Comparable stash = a[heapifySize];
            // Moves the current maximum to just past the shrinking heap, where it stays.
            a[heapifySize] = a[0];
            a[0] = stash;
            // shrink heap
            heapifySize--;

            // rebuild heap
            int parentNode = 0;

            // restore heap property on a[i]
            boolean restored = false;
            while (!restored) {
                int left = leftChild(parentNode);
                int right = rightChild(parentNode);
                int largest;

                if (left <= heapifySize
                    && a[left].compareTo(a[parentNode]) > 0) {
                    largest = left;
                } else {
                    largest = parentNode;
                }

                if (right <= heapifySize
                    && a[right].compareTo(a[largest]) > 0) {
                    largest = right;
                }

                if (largest != parentNode) {
                    // swap a[i] and a[largest]
                    stash = a[largest];
                    a[largest] = a[parentNode];
                    a[parentNode] = stash;
                    parentNode = largest;
                } else {
                    restored = true;
                }
            }

        }

        // now it's all in order

        return;
    }

    private static int leftChild(int i) {
        return (2 * i) + 1;
    }

    private static int rightChild(int i) {
        return (2 * i) + 2;
    }
}
