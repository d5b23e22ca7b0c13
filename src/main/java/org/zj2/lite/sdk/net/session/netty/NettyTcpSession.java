package org.zj2.lite.sdk.net.session.netty;

import io.netty.channel.socket.SocketChannel;

import org.zj2.lite.sdk.net.session.NetSessionGroup;
import org.zj2.lite.sdk.net.session.NetSessionInfo;

/**
 * TCP session over a SocketChannel, the accepted connection whose data the session carries.
 */
public abstract class NettyTcpSession extends NettySession<SocketChannel> {
    public NettyTcpSession(final NetSessionGroup sessionGroup,
                           final NetSessionInfo sessionInfo, final SocketChannel channel) {
        super(sessionGroup, sessionInfo, channel);
    }
}
