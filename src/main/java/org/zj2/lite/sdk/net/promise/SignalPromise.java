package org.zj2.lite.sdk.net.promise;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 信号承诺: succeeds on the count-th signal; a count below 1 succeeds at once.
 */
public class SignalPromise extends AbstractPromise {
    private final AtomicInteger remaining;

    public SignalPromise() {
        this(1);
    }

    public SignalPromise(int count) {
        this.remaining = new AtomicInteger(count);
        if (count < 1) {
            casState(STATE_COMPLETED);
        }
    }

    public void signal() {
        if (remaining.decrementAndGet() == 0) {
            casState(STATE_COMPLETED);
        }
    }
}
