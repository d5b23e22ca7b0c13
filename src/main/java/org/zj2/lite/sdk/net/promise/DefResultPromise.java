/*
 * Promise that completes once, either with a result (state 200) or with an error (state 400);
 * lifecycle calls come from AbstractPromise, and the overrides only narrow return types to
 * ResultPromise<T> for chaining.
 */
package org.zj2.lite.sdk.net.promise;

public class DefResultPromise<T> extends AbstractPromise implements ResultPromise<T> {
    protected Object result;
    protected Throwable error;

    @Override
    public ResultPromise<T> flag(Object flag) {
        return (ResultPromise<T>)super.flag(flag);
    }

    @Override
    public ResultPromise<T> sync() {
        return (ResultPromise<T>)super.sync();
    }

    @Override
    public ResultPromise<T> sync(long timeout) {
        return (ResultPromise<T>)super.sync(timeout);
    }

    @Override
    public ResultPromise<T> addListener(PromiseListener listener) {
        return (ResultPromise<T>)super.addListener(listener);
    }

    public final ResultPromise<T> success() {
        return success(null);
    }

    public final ResultPromise<T> success(Object result) {
        // The result is stored and completed() is called only when tryCompleted(200) returns true;
        // the instance is returned either way so calls can be chained.
        if (tryCompleted(200)) {
            this.result = result;
            completed();
        }
        return this;
    }

    public final ResultPromise<T> failure() {
        return failure(null);
    }

    public final ResultPromise<T> failure(Throwable error) {
        // Same pattern with state 400; a null error still counts as a failure for isFailure.
        if (tryCompleted(400)) {
            this.error = error;
            completed();
        }
        return this;
    }

    public final boolean isSuccess() {
        return getState() == 200;
    }

    public final boolean isFailure() {
        return getState() == 400;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final T result() {
        return (T)result;
    }

    public final Throwable error() {
        return error;
    }
}
