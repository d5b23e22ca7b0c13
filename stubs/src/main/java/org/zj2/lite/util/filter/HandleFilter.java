// Stand-in for the maker's library class org.zj2.lite.util.filter.HandleFilter, which no registry serves.
package org.zj2.lite.util.filter;

/**
 * One step of a pipeline: it may change the request, hand on through the chain, and change the
 * result.
 */
public interface HandleFilter<Q, R> {
    R doFilter(HandleFilterChain<Q, R> chain);
}
