package org.zj2.lite.sdk.net.promise;

import java.util.ArrayList;
import java.util.List;

import org.zj2.lite.common.util.StateReference;

/**
 * States: 0 new, below 200 in progress, 200 and above completed. A state only moves up, and never
 * away from a completed one.
 */
public abstract class AbstractPromise extends StateReference implements Promise {
    protected static final int STATE_NEW = 0;
    protected static final int STATE_COMPLETED = 200;

    private volatile Object flag;
    // set by completed(), after the subclass has stored its result
    private volatile boolean done;
    private List<PromiseListener> listeners;

    protected AbstractPromise() {
        this.state = STATE_NEW;
    }

    public final int getState() {
        return state;
    }

    public final boolean isCompleted() {
        return done;
    }

    @Override
    public Promise flag(Object flag) {
        this.flag = flag;
        return this;
    }

    @Override
    public Promise sync() {
        return sync(Long.MAX_VALUE);
    }

    @Override
    public Promise sync(long timeout) {
        if (!done) {
            long deadline = System.currentTimeMillis() + Math.min(timeout, Long.MAX_VALUE / 2);
            synchronized (this) {
                long wait;
                while (!done && (wait = deadline - System.currentTimeMillis()) > 0) {
                    try {
                        wait(wait);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
        return this;
    }

    @Override
    public Promise addListener(PromiseListener listener) {
        synchronized (this) {
            if (!done) {
                if (listeners == null) {
                    listeners = new ArrayList<>(2);
                }
                listeners.add(listener);
                return this;
            }
        }
        listener.onCompleted(this, flag);
        return this;
    }

    /**
     * Moves to a completed state, only from one not yet completed, so one completion wins. The
     * winner stores its result, then calls completed().
     */
    protected final boolean tryCompleted(int state) {
        return state >= STATE_COMPLETED && moveState(state);
    }

    /**
     * Moves to a greater state, from one not yet completed: a task starts once, and not after it
     * is cancelled. Reaching a completed state here completes the promise at once.
     */
    protected final boolean casState(int newState) {
        if (!moveState(newState)) {
            return false;
        }
        if (newState >= STATE_COMPLETED) {
            completed();
        }
        return true;
    }

    private boolean moveState(int newState) {
        int s;
        while ((s = state) < newState && s < STATE_COMPLETED) {
            if (STATE_UPDATER.compareAndSet(this, s, newState)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wakes every waiter and calls each listener once.
     */
    protected final void completed() {
        List<PromiseListener> list;
        synchronized (this) {
            done = true;
            list = listeners;
            listeners = null;
            notifyAll();
        }
        if (list != null) {
            for (PromiseListener listener : list) {
                listener.onCompleted(this, flag);
            }
        }
    }
}
