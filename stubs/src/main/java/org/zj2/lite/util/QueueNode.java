// Stand-in for the maker's library class org.zj2.lite.util.QueueNode, which no registry serves.
package org.zj2.lite.util;

/**
 * A node of a singly linked queue. Links are volatile, so a reader may walk the queue without a
 * lock while one writer at a time changes it.
 */
public class QueueNode<T> {
    private final T value;
    private volatile QueueNode<T> next;

    public QueueNode(T value) {
        this.value = value;
    }

    public T value() {
        return value;
    }

    public QueueNode<T> next() {
        return next;
    }

    /**
     * The queue's ends. Writers must not run at the same time.
     */
    public static class QueueHeaderTail<T> {
        private volatile QueueNode<T> header;
        private volatile QueueNode<T> tail;

        public QueueNode<T> header() {
            return header;
        }

        public void addLast(T value) {
            QueueNode<T> node = new QueueNode<>(value);
            if (tail == null) {
                header = node;
            } else {
                tail.next = node;
            }
            tail = node;
        }

        /**
         * Unlinks node, which lies between prev (null at the head) and next. The node keeps its own
         * link, so a reader standing on it still reaches the rest of the queue.
         */
        public void remove(QueueNode<T> prev, QueueNode<T> node, QueueNode<T> next) {
            if (prev == null) {
                header = next;
            } else {
                prev.next = next;
            }
            if (tail == node) {
                tail = prev;
            }
        }
    }
}
