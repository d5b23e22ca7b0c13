/*
 * Adapts a NetMessageFilter to the decode pipeline: it filters the incoming message with isEncode
 * false, then passes the filter's output down the chain.
 */
package org.zj2.lite.sdk.net.message;

import org.zj2.lite.util.filter.HandleFilter;
import org.zj2.lite.util.filter.HandleFilterChain;

class NetMessageDecodeFilter implements HandleFilter<NetMessage, Object> {
    private final NetMessageFilter filter;

    NetMessageDecodeFilter(NetMessageFilter filter) {
        this.filter = filter;
    }

    @Override
    public Object doFilter(HandleFilterChain<NetMessage, Object> filterChain) {
        NetMessage message = filter.doFilter(filterChain.context(), filterChain.request(), false);
        return filterChain.doFilter(message);
    }
}
