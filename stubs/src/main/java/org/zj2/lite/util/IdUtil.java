// Stand-in for the maker's library class org.zj2.lite.util.IdUtil, which no registry serves.
package org.zj2.lite.util;

import java.util.concurrent.atomic.AtomicLong;

public class IdUtil {
    private static final AtomicLong SEQUENCE = new AtomicLong(System.currentTimeMillis() * 1000);

    /**
     * A new id, greater than every earlier one as a number.
     */
    public static String next() {
        return Long.toString(SEQUENCE.incrementAndGet());
    }
}
