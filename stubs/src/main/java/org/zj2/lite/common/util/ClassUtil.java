// Stand-in for the maker's library class org.zj2.lite.common.util.ClassUtil, which no registry serves.
package org.zj2.lite.common.util;

import java.lang.reflect.Method;

public class ClassUtil {
    /**
     * The method declared on type or one of its supertypes, made accessible where the platform
     * allows; null when there is none.
     */
    public static Method getMethod(Class<?> type, String name, Class<?>... parameterTypes) {
        for (Class<?> t = type; t != null; t = t.getSuperclass()) {
            try {
                Method method = t.getDeclaredMethod(name, parameterTypes);
                try {
                    method.setAccessible(true);
                } catch (RuntimeException refused) {
                    // the module system may refuse; the method is still returned
                }
                return method;
            } catch (NoSuchMethodException e) {
                // look in the supertype
            }
        }
        return null;
    }
}
