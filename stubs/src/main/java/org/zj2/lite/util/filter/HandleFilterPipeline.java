// Stand-in for the maker's library class org.zj2.lite.util.filter.HandleFilterPipeline, which no registry serves.
package org.zj2.lite.util.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import org.zj2.lite.common.IBuilder;

/**
 * Filters in the order added, then a handler. Each run has chains of its own, so runs may go on
 * at the same time.
 */
public class HandleFilterPipeline<Q, R> {
    private final HandleFilter<Q, R>[] filters;

    private HandleFilterPipeline(HandleFilter<Q, R>[] filters) {
        this.filters = filters;
    }

    public static <Q, R> Builder<Q, R> builder() {
        return new Builder<>();
    }

    public R doFilter(Object context, Q request, BiFunction<HandleFilterChain<Q, R>, Q, R> handler) {
        return new Chain<>(this, context, handler, 0, request).doFilter();
    }

    public static class Builder<Q, R> implements IBuilder<HandleFilterPipeline<Q, R>> {
        private final List<HandleFilter<Q, R>> filters = new ArrayList<>();

        public Builder<Q, R> add(HandleFilter<Q, R> filter) {
            filters.add(filter);
            return this;
        }

        @SuppressWarnings("unchecked")
        @Override
        public HandleFilterPipeline<Q, R> build() {
            return new HandleFilterPipeline<>(filters.toArray(new HandleFilter[0]));
        }
    }

    private static class Chain<Q, R> implements HandleFilterChain<Q, R> {
        private final HandleFilterPipeline<Q, R> pipeline;
        private final Object context;
        private final BiFunction<HandleFilterChain<Q, R>, Q, R> handler;
        private final int index;
        private final Q request;

        private Chain(HandleFilterPipeline<Q, R> pipeline, Object context,
                      BiFunction<HandleFilterChain<Q, R>, Q, R> handler, int index, Q request) {
            this.pipeline = pipeline;
            this.context = context;
            this.handler = handler;
            this.index = index;
            this.request = request;
        }

        @SuppressWarnings("unchecked")
        @Override
        public <C> C context() {
            return (C) context;
        }

        @Override
        public Q request() {
            return request;
        }

        @Override
        public R doFilter() {
            if (index < pipeline.filters.length) {
                return pipeline.filters[index].doFilter(new Chain<>(pipeline, context, handler, index + 1, request));
            }
            return handler.apply(this, request);
        }

        @Override
        public R doFilter(Q request) {
            return new Chain<>(pipeline, context, handler, index, request).doFilter();
        }
    }
}
