// Stand-in for the maker's library class org.zj2.lite.util.DynamicArray, which no registry serves.
package org.zj2.lite.util;

import java.util.Arrays;

/**
 * An array that grows by a fixed step. Reads go through rawArray() and size(), so a read-only view
 * only has to answer those two and refuse the writes.
 */
public class DynamicArray<T> {
    private static final DynamicArray<?> EMPTY = new DynamicArray<>(0, 1).unmodifiableArray();

    private final int growth;
    private Object[] elements;
    private int size;

    public DynamicArray() {
        this(8, 8);
    }

    public DynamicArray(int initialCapacity, int growth) {
        this.elements = new Object[initialCapacity];
        this.growth = Math.max(1, growth);
    }

    public DynamicArray(DynamicArray<? extends T> source) {
        this(0, source.growth);
        this.elements = Arrays.copyOf(source.rawArray(), source.size());
        this.size = elements.length;
    }

    @SuppressWarnings("unchecked")
    public static <T> DynamicArray<T> emptyArray() {
        return (DynamicArray<T>) EMPTY;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public Object[] rawArray() {
        return elements;
    }

    /**
     * Null past the end.
     */
    public T get(int idx) {
        return idx >= 0 && idx < size() ? rawGet(idx) : null;
    }

    /**
     * No bounds check beyond the array's own.
     */
    @SuppressWarnings("unchecked")
    public T rawGet(int idx) {
        return (T) rawArray()[idx];
    }

    public void rawSet(int idx, T value) {
        elements[idx] = value;
    }

    /**
     * Grows to the index when it lies past the end.
     */
    public void set(int idx, T value) {
        if (idx >= size) {
            ensureCapacity(idx + 1);
            size = idx + 1;
        }
        elements[idx] = value;
    }

    public void add(T value) {
        ensureCapacity(size + 1);
        elements[size++] = value;
    }

    public T removeByIdx(int idx) {
        T value = rawGet(idx);
        System.arraycopy(elements, idx + 1, elements, idx, size - idx - 1);
        elements[--size] = null;
        return value;
    }

    public void clear() {
        Arrays.fill(elements, 0, size, null);
        size = 0;
    }

    /**
     * A view of this array that follows its changes and refuses writes.
     */
    public DynamicArray<T> unmodifiableArray() {
        return new UnmodifiableArray<>(this);
    }

    private void ensureCapacity(int capacity) {
        if (capacity > elements.length) {
            int step = Math.max(growth, capacity - elements.length);
            elements = Arrays.copyOf(elements, elements.length + step);
        }
    }

    private static class UnmodifiableArray<T> extends DynamicArray<T> {
        private final DynamicArray<T> source;

        private UnmodifiableArray(DynamicArray<T> source) {
            super(0, 1);
            this.source = source;
        }

        @Override
        public int size() {
            return source.size();
        }

        @Override
        public Object[] rawArray() {
            return source.rawArray();
        }

        @Override
        public void rawSet(int idx, T value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void set(int idx, T value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void add(T value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public T removeByIdx(int idx) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clear() {
            throw new UnsupportedOperationException();
        }
    }
}
