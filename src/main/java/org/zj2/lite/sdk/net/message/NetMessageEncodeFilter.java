/*
 * Adapts a NetMessageFilter to the encode pipeline: the rest of the chain builds the NetMessage
 * first, which may be null, then it is filtered with isEncode true.
 */
package org.zj2.lite.sdk.net.message;

import org.zj2.lite.util.filter.HandleFilter;
import org.zj2.lite.util.filter.HandleFilterChain;

class NetMessageEncodeFilter implements HandleFilter<Object, NetMessage> {
    private final NetMessageFilter filter;

    NetMessageEncodeFilter(NetMessageFilter filter) {
        this.filter = filter;
    }

    @Override
    public NetMessage doFilter(HandleFilterChain<Object, NetMessage> filterChain) {
        NetMessage message = filterChain.doFilter();
        return filter.doFilter(filterChain.context(), message, true);
    }
}
