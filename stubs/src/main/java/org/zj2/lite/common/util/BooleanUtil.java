// Stand-in for the maker's library class org.zj2.lite.common.util.BooleanUtil, which no registry serves.
package org.zj2.lite.common.util;

public class BooleanUtil {
    /**
     * Null is false.
     */
    public static boolean isTrue(Boolean value) {
        return Boolean.TRUE.equals(value);
    }
}
