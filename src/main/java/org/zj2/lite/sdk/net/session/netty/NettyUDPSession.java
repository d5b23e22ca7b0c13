/*
 * Fixes the Netty session to a DatagramChannel and leaves everything else to NettySession and its
 * subclasses.
 */
package org.zj2.lite.sdk.net.session.netty;

import io.netty.channel.socket.DatagramChannel;

import org.zj2.lite.sdk.net.session.NetSessionGroup;
import org.zj2.lite.sdk.net.session.NetSessionInfo;

public abstract class NettyUDPSession extends NettySession<DatagramChannel> {
    public NettyUDPSession(final NetSessionGroup sessionGroup,
                           final NetSessionInfo sessionInfo, final DatagramChannel channel) {
        super(sessionGroup, sessionInfo, channel);
    }
}
