// Stand-in for the maker's library class org.zj2.lite.common.IBuilder, which no registry serves.
package org.zj2.lite.common;

public interface IBuilder<T> {
    T build();
}
