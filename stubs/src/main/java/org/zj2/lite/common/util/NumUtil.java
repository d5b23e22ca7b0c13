// Stand-in for the maker's library class org.zj2.lite.common.util.NumUtil, which no registry serves.
package org.zj2.lite.common.util;

public class NumUtil {
    public static final NumUtil plus = new NumUtil();

    /**
     * The least power of two not below value, and 1 for a value below 2.
     */
    public int ceilPower2(int value) {
        return value < 2 ? 1 : Integer.highestOneBit(value - 1) << 1;
    }

    /**
     * value clamped into [min, max].
     */
    public int between(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    public long floorMultipleOf(long value, long multiple) {
        return value / multiple * multiple;
    }

    public long ceilMultipleOf(long value, long multiple) {
        return (value + multiple - 1) / multiple * multiple;
    }

    public int min(int a, int b) {
        return Math.min(a, b);
    }

    public int min(int a, int b, int c) {
        return Math.min(a, Math.min(b, c));
    }
}
