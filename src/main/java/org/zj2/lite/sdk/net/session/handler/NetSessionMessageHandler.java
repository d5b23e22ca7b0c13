package org.zj2.lite.sdk.net.session.handler;

import org.zj2.lite.sdk.net.session.NetSession;

/**
 * Subscribe the decoded message to handle.
 *
 * @param <T> the message type
 */
public interface NetSessionMessageHandler<T> {

    /**
     * the handler of a custom object type.
     */
    void handle(final NetSession session, T message);
}
