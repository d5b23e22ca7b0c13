/*
 * Shared session service that ignores connect and disconnect notifications, for places that need a
 * NetSessionService but no reaction.
 */
package org.zj2.lite.sdk.net.session.handler;

import org.zj2.lite.sdk.net.session.NetSession;

public final class EmptySessionService implements NetSessionService {
    public static final NetSessionService INSTANCE = new EmptySessionService();

    /**
     * Private, so INSTANCE is the only object.
     */
    private EmptySessionService() {
        // do nothing
    }

    @Override
    public void onSessionConnected(final NetSession session, final boolean newConnection) {
        // do nothing
    }

    @Override
    public void onSessionDisconnected(final NetSession session, final boolean override) {
        // do nothing
    }
}
