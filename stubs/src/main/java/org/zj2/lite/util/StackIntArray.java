// Stand-in for the maker's library class org.zj2.lite.util.StackIntArray, which no registry serves.
package org.zj2.lite.util;

/**
 * A last-in first-out stack of ints, safe across threads.
 */
public class StackIntArray implements SIntQueue {
    private final int[] values;
    private volatile int size;

    public StackIntArray(int capacity) {
        this.values = new int[capacity];
    }

    public synchronized void add(int value) {
        values[size] = value;
        size++;
    }

    /**
     * The value added last, or NULL when empty.
     */
    public synchronized int poll() {
        if (size == 0) {
            return NULL;
        }
        return values[--size];
    }

    public int size() {
        return size;
    }
}
