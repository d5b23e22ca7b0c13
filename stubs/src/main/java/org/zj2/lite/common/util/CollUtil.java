// Stand-in for the maker's library class org.zj2.lite.common.util.CollUtil, which no registry serves.
package org.zj2.lite.common.util;

import java.lang.reflect.Array;
import java.util.function.Supplier;

public class CollUtil {
    /**
     * An array of size elements, each one made by the supplier.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] newArray(Class<T> type, int size, Supplier<? extends T> supplier) {
        T[] array = (T[]) Array.newInstance(type, size);
        for (int i = 0; i < size; i++) {
            array[i] = supplier.get();
        }
        return array;
    }
}
