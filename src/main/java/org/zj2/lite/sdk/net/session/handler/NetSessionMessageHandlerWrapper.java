/*
 * Adapts any NetSessionMessageHandler to untyped messages: supports decides whether a message
 * belongs to the wrapped handler, and handle passes it on, logging rather than rethrowing
 * failures.
 */
package org.zj2.lite.sdk.net.session.handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zj2.lite.common.Supportable;
import org.zj2.lite.sdk.net.session.NetSession;
import org.zj2.lite.spring.SpringUtil;

public class NetSessionMessageHandlerWrapper implements Supportable<Object>, NetSessionMessageHandler<Object> {
    private static final Logger log = LoggerFactory.getLogger(NetSessionMessageHandlerWrapper.class);
    /**
     * Raw type, so a message of any type can be passed on once supports has matched it.
     */
    protected final NetSessionMessageHandler handler;
    protected final Class<?> messageType;
    protected final boolean supportable;

    public static NetSessionMessageHandlerWrapper of(final NetSessionMessageHandler<?> handler) {
        return new NetSessionMessageHandlerWrapper(handler);
    }

    protected NetSessionMessageHandlerWrapper(final NetSessionMessageHandler<?> handler) {
        this.handler = handler;
        // Computed once; a handler that is also Supportable does its own matching instead of
        // matching by type.
        this.supportable = handler instanceof Supportable;
        this.messageType = SpringUtil.getGenericType(handler.getClass(), NetSessionMessageHandler.class, 0);
    }

    @Override
    public boolean supports(final Object message) {
        if (supportable) {
            return ((Supportable<Object>) handler).supports(message);
        }
        // Plain handlers match by type: a handler typed as Number accepts an Integer, and null
        // never matches.
        return this.messageType.isInstance(message);
    }

    @Override
    public void handle(final NetSession session, final Object message) {
        // Handler errors never propagate to the caller, so the other handlers still run. They are
        // logged.
        try {
            handler.handle(session, message);
        } catch (final Throwable error) {
            log.error("message handler {} failed", handler.getClass().getName(), error);
        }
    }
}
