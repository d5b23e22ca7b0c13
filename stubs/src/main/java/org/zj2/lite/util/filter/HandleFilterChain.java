// Stand-in for the maker's library class org.zj2.lite.util.filter.HandleFilterChain, which no registry serves.
package org.zj2.lite.util.filter;

/**
 * Where a filter stands in one run of a pipeline.
 */
public interface HandleFilterChain<Q, R> {
    /**
     * The context the run was started with.
     */
    <C> C context();

    Q request();

    /**
     * Hands on to the next filter, or past the last one to the handler, with the same request.
     */
    R doFilter();

    /**
     * Hands on with a new request.
     */
    R doFilter(Q request);
}
