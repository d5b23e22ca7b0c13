/*
 * Result promise that is also a Runnable and a Future: run executes a Runnable or Callable and
 * completes the promise with its value or its error, and get blocks through sync and then unwraps
 * the outcome. State 1 marks running and 500 marks cancelled, alongside the 200/400 completion
 * codes from DefResultPromise.
 */
package org.zj2.lite.sdk.net.promise;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ResultPromiseTask<T> extends DefResultPromise<T> implements Runnable, Future<T> {
    public static final int STATE_RUNNING = 1;
    public static final int STATE_CANCELED = 500;

    private final Runnable cmd;
    private final Callable<T> callable;

    protected ResultPromiseTask() {
        cmd = null;
        callable = null;
    }

    public ResultPromiseTask(Runnable cmd) {
        this.cmd = cmd;
        this.callable = null;
    }

    public ResultPromiseTask(Callable<T> callable) {
        this.cmd = null;
        this.callable = callable;
    }

    @Override
    public final void run() {
        // The body runs only when casState(STATE_RUNNING) succeeds; otherwise run returns without
        // doing anything.
        if (casState(STATE_RUNNING)) {
            try {
                success(run0());
            } catch (Throwable error) {
                // The promise is completed with the error first, and then the same throwable
                // propagates, checked or not, to whoever called run.
                failure(error);
                throw rethrow(error);
            }
        }
    }

    /**
     * A Runnable task completes with null; with neither field set, as after the protected
     * constructor, null is returned unless a subclass overrides this.
     */
    protected T run0() throws Throwable {
        if (cmd != null) {
            cmd.run();
        } else if (callable != null) {
            return callable.call();
        }
        return null;
    }

    @Override
    public final boolean cancel(boolean mayInterruptIfRunning) {
        // mayInterruptIfRunning is ignored, and a repeated cancel still returns true.
        return getState() == STATE_CANCELED || casState(STATE_CANCELED);
    }

    @Override
    public final boolean isCancelled() {
        return getState() == STATE_CANCELED;
    }

    @Override
    public final boolean isDone() {
        return isCompleted();
    }

    @Override
    public final T get() throws ExecutionException {
        sync();
        Throwable error = error();
        // A failure recorded with a null error is returned as a null result, not as an exception.
        if (error != null) {
            throw new ExecutionException(error);
        }
        return result();
    }

    @Override
    public final T get(long timeout, TimeUnit unit) throws ExecutionException, TimeoutException {
        // The timeout is converted to milliseconds; if the promise is still not done after
        // waiting, TimeoutException is thrown.
        sync(unit.toMillis(timeout));
        if (!isDone()) {
            throw new TimeoutException();
        }
        Throwable error = error();
        if (error != null) {
            throw new ExecutionException(error);
        }
        return result();
    }

    // rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        // E is erased, so the cast is unchecked and the original throwable is thrown as is; the
        // return type only lets callers write throw.
        throw (E)thrown;
    }
}
