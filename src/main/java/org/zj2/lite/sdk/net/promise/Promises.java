/*
 * Factory methods for the promise types: signal promises, result promises that are either already
 * completed with a value or error or left open, tasks wrapping a Runnable or Callable, and
 * composites over several promises.
 */
package org.zj2.lite.sdk.net.promise;

import java.util.concurrent.Callable;

/**
 * 消息承诺
 */
public class Promises {
    public static SignalPromise signalPromise() {
        return new SignalPromise();
    }

    public static SignalPromise signalPromise(int count) {
        return new SignalPromise(count);
    }

    public static <T> ResultPromise<T> resultPromise(T result) {
        return new DefResultPromise<T>().success(result);
    }

    public static <T> ResultPromise<T> resultPromise(Throwable error) {
        return new DefResultPromise<T>().failure(error);
    }

    /**
     * Returns the concrete DefResultPromise so the caller can later call success or failure on it.
     */
    public static <T> DefResultPromise<T> resultPromise() {
        return new DefResultPromise<>();
    }

    public static <T> ResultPromiseTask<T> promiseTask(Runnable cmd) {
        return new ResultPromiseTask<>(cmd);
    }

    public static <T> ResultPromiseTask<T> promiseTask(Callable<T> callable) {
        return new ResultPromiseTask<>(callable);
    }

    /**
     * The flag is true here for any mode and false in allPromise for all mode.
     */
    public static Promise anyPromise(Promise... promises) {
        return new CompositePromise(true, promises);
    }

    public static Promise allPromise(Promise... promises) {
        return new CompositePromise(false, promises);
    }
}
