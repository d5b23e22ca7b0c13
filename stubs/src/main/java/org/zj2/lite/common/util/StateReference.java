// Stand-in for the maker's library class org.zj2.lite.common.util.StateReference, which no registry serves.
package org.zj2.lite.common.util;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

/**
 * An object with an int state changed by compare-and-set. The state starts at 1; a subclass that
 * needs another start sets it in its constructor.
 */
public abstract class StateReference {
    protected static final AtomicIntegerFieldUpdater<StateReference> STATE_UPDATER =
            AtomicIntegerFieldUpdater.newUpdater(StateReference.class, "state");

    protected volatile int state = 1;
}
