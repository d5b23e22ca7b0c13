/*
 * Exercises the promise helpers through the Promises factory. It covers result promises completed
 * from another thread with a flag passed to listeners, and the rule that the first completion
 * wins. It also covers tasks that run at most once and can be cancelled, time out or fail, plus
 * counting signal promises and any/all composites. Each test builds its own promises, so no state
 * passes between tests.
 */
package org.zj2.lite.sdk.net.promise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class PromisesTest {

    @Test
    void resultPromiseAndTaskComplete() throws Exception {
        DefResultPromise<String> promise = Promises.resultPromise();
        List<Object> flags = new ArrayList<>();
        SignalPromise heard = Promises.signalPromise();
        // The value given to flag reaches every listener as its second argument. The listener
        // signals heard so the test can wait for the listener to run instead of racing it.
        promise.flag("f").addListener((p, flag) -> {
            flags.add(flag);
            heard.signal();
        });
        new Thread(() -> promise.success("done")).start();
        // sync blocks until the other thread calls success, then result gives the stored value.
        assertEquals("done", promise.sync().result());
        // Listeners may still be running after sync returns, so the test waits on heard before
        // checking flags.
        heard.sync(1000);
        assertEquals(List.of("f"), flags);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // The task wraps the supplier; get blocks until the executor has run it and returns
            // 42.
            ResultPromiseTask<Integer> task = Promises.promiseTask(() -> 6 * 7);
            executor.execute(task);
            assertEquals(42, task.get());
        } finally {
            executor.shutdown();
        }
    }

    @Test
    void completionRules() {
        DefResultPromise<String> promise = Promises.resultPromise();
        // A bounded sync on a promise nobody completes returns without completing it.
        promise.sync(30);
        assertFalse(promise.isCompleted());
        // Only the first completion counts: the failure and the second success that follow are
        // ignored, so the promise keeps "first" and has no error.
        promise.success("first");
        promise.failure(new IllegalStateException());
        promise.success("second");
        assertTrue(promise.isSuccess());
        assertEquals("first", promise.result());
        assertNull(promise.error());

        // Passing a null Throwable still yields a promise that is already completed as a failure.
        DefResultPromise<String> failed = (DefResultPromise<String>) Promises.<String>resultPromise((Throwable) null);
        assertTrue(failed.isFailure());
        assertTrue(failed.isCompleted());

        AtomicInteger calls = new AtomicInteger();
        // A listener added after completion is called at once on the adding thread, so the count
        // is 1 without any waiting.
        promise.addListener((p, flag) -> {
            assertSame(promise, p);
            calls.incrementAndGet();
        });
        assertEquals(1, calls.get());
    }

    @Test
    void taskRules() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        ResultPromiseTask<Object> task = Promises.promiseTask(runs::incrementAndGet);
        // Running the same task twice calls the supplier only once.
        task.run();
        task.run();
        assertEquals(1, runs.get());

        ResultPromiseTask<Object> cancelled = Promises.promiseTask(runs::incrementAndGet);
        // Cancelling a task that has not run returns true, and a later run skips the supplier, so
        // runs stays 1. Cancelling the task that already ran returns false.
        assertTrue(cancelled.cancel(false));
        cancelled.run();
        assertEquals(1, runs.get());
        assertTrue(cancelled.isCancelled());
        assertTrue(cancelled.isDone());
        assertFalse(task.cancel(false));

        ResultPromiseTask<Object> waiting = Promises.promiseTask(runs::incrementAndGet);
        // A task nobody runs makes a timed get throw TimeoutException once 20 ms pass.
        assertThrows(TimeoutException.class, () -> waiting.get(20, TimeUnit.MILLISECONDS));

        IllegalStateException error = new IllegalStateException("boom");
        ResultPromiseTask<Object> throwing = Promises.promiseTask(() -> {
            throw error;
        });
        // run rethrows the supplier's exception to its caller and also keeps it, so get wraps that
        // same instance as the ExecutionException cause.
        assertThrows(IllegalStateException.class, throwing::run);
        ExecutionException thrown = assertThrows(ExecutionException.class, throwing::get);
        assertSame(error, thrown.getCause());
    }

    @Test
    void signalAndCompositePromises() {
        // Created with a count of 2, the promise completes only on the second signal.
        SignalPromise signal = Promises.signalPromise(2);
        signal.signal();
        assertFalse(signal.isCompleted());
        signal.signal();
        assertTrue(signal.isCompleted());

        DefResultPromise<Object> a = Promises.resultPromise();
        DefResultPromise<Object> b = Promises.resultPromise();
        // any completes as soon as one input completes, even by failure. all waits for both, and
        // a's failure counts as done for it.
        AbstractPromise any = (AbstractPromise) Promises.anyPromise(a, b);
        AbstractPromise all = (AbstractPromise) Promises.allPromise(a, b);
        assertFalse(any.isCompleted());
        a.failure();
        assertTrue(any.isCompleted());
        assertFalse(all.isCompleted());
        b.success();
        assertTrue(all.isCompleted());
    }
}
