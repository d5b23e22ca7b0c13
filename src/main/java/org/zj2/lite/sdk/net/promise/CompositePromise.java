package org.zj2.lite.sdk.net.promise;

/**
 * Completes when any (or all) of its promises complete, whether they succeed or fail.
 */
public class CompositePromise extends SignalPromise {
    public CompositePromise(boolean any, Promise... promises) {
        super(any ? Math.min(1, promises.length) : promises.length);
        for (Promise promise : promises) {
            promise.addListener((completed, flag) -> signal());
        }
    }
}
