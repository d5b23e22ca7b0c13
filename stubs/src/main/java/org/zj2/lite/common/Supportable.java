// Stand-in for the maker's library class org.zj2.lite.common.Supportable, which no registry serves.
package org.zj2.lite.common;

public interface Supportable<T> {
    boolean supports(T value);
}
