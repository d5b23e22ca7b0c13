package org.zj2.lite.sdk.net.session.handler;

import org.zj2.lite.sdk.net.session.NetSessionInfo;
import org.zj2.lite.sdk.net.session.entity.NetConnectRequest;

/**
 * Implementations receive the raw request as given. Its params map can be null if it was never
 * set.
 */
public interface NetSessionAuthenticator {

    /**
     * judge whether the {@link NetConnectRequest} should be accepted
     */
    boolean accept(final NetConnectRequest request);

    /**
     * create the {@link NetSessionInfo} by {@link NetConnectRequest}
     */
    NetSessionInfo authenticate(final NetConnectRequest request);

}
