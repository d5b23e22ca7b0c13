/*
 * Promise carrying a typed result; the overrides narrow return types so chained calls keep
 * ResultPromise<T>.
 */
package org.zj2.lite.sdk.net.promise;

public interface ResultPromise<T> extends Promise {
    @Override
    ResultPromise<T> sync();

    @Override
    ResultPromise<T> sync(long timeout);

    @Override
    ResultPromise<T> addListener(PromiseListener listener);

    @Override
    ResultPromise<T> flag(Object flag);

    T result();
}
