// Stand-in for the maker's library class org.zj2.lite.util.SIntQueue, which no registry serves.
package org.zj2.lite.util;

/**
 * A queue of ints; NULL is what poll gives when it is empty.
 */
public interface SIntQueue {
    int NULL = Integer.MIN_VALUE;

    static boolean isNull(int value) {
        return value == NULL;
    }
}
