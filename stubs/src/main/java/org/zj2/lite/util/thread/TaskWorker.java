// Stand-in for the maker's library class org.zj2.lite.util.thread.TaskWorker, which no registry serves.
package org.zj2.lite.util.thread;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One daemon thread that runs its tasks in the order given. A task that throws does not stop it.
 */
public class TaskWorker implements Executor {
    private static final FastThreadFactory THREAD_FACTORY = FastThreadFactory.newInstance("TaskWorker",
            Thread.NORM_PRIORITY, true);

    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();

    private TaskWorker() {
        THREAD_FACTORY.newThread(this::runTasks).start();
    }

    public static TaskWorker[] createWorkers(int count) {
        TaskWorker[] workers = new TaskWorker[count];
        for (int i = 0; i < count; i++) {
            workers[i] = new TaskWorker();
        }
        return workers;
    }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    private void runTasks() {
        while (true) {
            try {
                tasks.take().run();
            } catch (Throwable ignored) {
                // the next task still runs
            }
        }
    }
}
