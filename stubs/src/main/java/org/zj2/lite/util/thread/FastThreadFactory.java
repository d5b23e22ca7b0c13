// Stand-in for the maker's library class org.zj2.lite.util.thread.FastThreadFactory, which no registry serves.
package org.zj2.lite.util.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes threads named prefix-N with one priority and daemon flag.
 */
public class FastThreadFactory implements ThreadFactory {
    private final AtomicInteger count = new AtomicInteger();
    private final String prefix;
    private final int priority;
    private final boolean daemon;

    private FastThreadFactory(String prefix, int priority, boolean daemon) {
        this.prefix = prefix;
        this.priority = priority;
        this.daemon = daemon;
    }

    public static FastThreadFactory newInstance(String prefix, int priority, boolean daemon) {
        return new FastThreadFactory(prefix, priority, daemon);
    }

    @Override
    public Thread newThread(Runnable command) {
        Thread thread = new Thread(command, prefix + "-" + count.incrementAndGet());
        thread.setPriority(priority);
        thread.setDaemon(daemon);
        return thread;
    }
}
