package org.zj2.lite.sdk.net.session.netty;

import io.netty.channel.socket.ServerSocketChannel;

import org.zj2.lite.sdk.net.session.NetSessionGroup;
import org.zj2.lite.sdk.net.session.NetSessionInfo;

/**
 * TCP session over a ServerSocketChannel, so the session wraps the listening channel itself.
 */
public abstract class NettyTcpSession extends NettySession<ServerSocketChannel> {
    public NettyTcpSession(final NetSessionGroup sessionGroup,
                           final NetSessionInfo sessionInfo, final ServerSocketChannel channel) {
        super(sessionGroup, sessionInfo, channel);
    }
}
