// Stand-in for the maker's library class org.zj2.lite.common.Destroyable, which no registry serves.
package org.zj2.lite.common;

public interface Destroyable {
    void destroy();
}
