package org.zj2.lite.sdk.net.session.handler;

import org.zj2.lite.sdk.net.session.NetSession;

/**
 * The general service related to {@link NetSession}.
 */
public interface NetSessionService {

    /**
     * the notify of session connected.
     */
    void onSessionConnected(final NetSession session, final boolean newConnection);

    /**
     * the notify of session disconnected.
     */
    void onSessionDisconnected(final NetSession session, final boolean override);
}
