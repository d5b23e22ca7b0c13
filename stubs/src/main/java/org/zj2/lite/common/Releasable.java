// Stand-in for the maker's library class org.zj2.lite.common.Releasable, which no registry serves.
package org.zj2.lite.common;

/**
 * Something that holds a resource to give back.
 */
public interface Releasable {
    /**
     * Whether release() gives anything back.
     */
    default boolean canRelease() {
        return true;
    }

    default void release() {
        // nothing to release
    }
}
