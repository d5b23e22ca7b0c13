// Stand-in for the maker's library class org.zj2.lite.spring.SpringUtil, which no registry serves.
package org.zj2.lite.spring;

import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Map;

import org.apache.commons.lang3.reflect.TypeUtils;

public class SpringUtil {
    /**
     * The class that type gives the index-th type parameter of genericType, or Object, the
     * parameter's erasure, when type leaves it open (as a lambda does).
     */
    public static Class<?> getGenericType(Class<?> type, Class<?> genericType, int index) {
        TypeVariable<?> parameter = genericType.getTypeParameters()[index];
        Map<TypeVariable<?>, Type> arguments = TypeUtils.getTypeArguments(type, genericType);
        Type argument = arguments == null ? null : arguments.get(parameter);
        Class<?> rawType = argument == null ? null : TypeUtils.getRawType(argument, type);
        return rawType == null ? Object.class : rawType;
    }
}
