// Stand-in for the maker's library class org.zj2.lite.common.util.StrUtil, which no registry serves.
package org.zj2.lite.common.util;

import org.apache.commons.lang3.StringUtils;

public class StrUtil {
    public static boolean equals(CharSequence a, CharSequence b) {
        return StringUtils.equals(a, b);
    }

    /**
     * Compares as if the shorter string were padded on the left, so numbers written as strings
     * compare by value: "9" comes before "10". Null comes first.
     */
    public static int leftCompare(String a, String b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        int diff = a.length() - b.length();
        return diff != 0 ? diff : a.compareTo(b);
    }
}
