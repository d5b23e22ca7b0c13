// Stand-in for the maker's library class org.zj2.lite.util.thread.PeriodMonitor, which no registry serves.
package org.zj2.lite.util.thread;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs a command every period on a thread of the given factory, from start() on. A command that
 * throws is run again at the next period.
 */
public class PeriodMonitor {
    private final ThreadFactory threadFactory;
    private final Runnable command;
    private final long periodMillis;

    public PeriodMonitor(ThreadFactory threadFactory, Runnable command, long periodMillis) {
        this.threadFactory = threadFactory;
        this.command = command;
        this.periodMillis = periodMillis;
    }

    public void start() {
        Executors.newSingleThreadScheduledExecutor(threadFactory).scheduleWithFixedDelay(() -> {
            try {
                command.run();
            } catch (Throwable ignored) {
                // the next period tries again
            }
        }, periodMillis, periodMillis, TimeUnit.MILLISECONDS);
    }
}
