// Stand-in for the maker's library class org.zj2.lite.spring.InstanceHolder, which no registry serves.
package org.zj2.lite.spring;

import java.util.function.Supplier;

/**
 * Holds one instance, made by the supplier on first use unless one is set before.
 */
public class InstanceHolder<T> {
    private final Supplier<T> supplier;
    private volatile T instance;

    private InstanceHolder(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    public static <T> InstanceHolder<T> of(Supplier<T> supplier) {
        return new InstanceHolder<>(supplier);
    }

    public T get() {
        T value = instance;
        if (value == null) {
            synchronized (this) {
                if ((value = instance) == null) {
                    instance = value = supplier.get();
                }
            }
        }
        return value;
    }

    public synchronized void setInstance(T instance) {
        this.instance = instance;
    }
}
