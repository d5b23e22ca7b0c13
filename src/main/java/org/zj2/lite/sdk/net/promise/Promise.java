package org.zj2.lite.sdk.net.promise;

/**
 * 承诺: completes once, wakes its waiters and calls its listeners.
 */
public interface Promise {
    /**
     * Waits until completed.
     */
    Promise sync();

    /**
     * Waits at most timeout milliseconds, so the promise may come back uncompleted.
     */
    Promise sync(long timeout);

    /**
     * The listener is called once on completion, at once when already completed.
     */
    Promise addListener(PromiseListener listener);

    /**
     * A mark of the caller's, handed to every listener.
     */
    Promise flag(Object flag);
}
