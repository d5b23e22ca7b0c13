/*
 * Ties a session to one Netty channel. The constructor stores the session in a channel attribute
 * so getSession can find it from the channel alone. Work runs on the channel's event loop, and the
 * closed state and closing come from the channel.
 */
package org.zj2.lite.sdk.net.session.netty;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import java.util.concurrent.Executor;

import org.zj2.lite.sdk.net.session.BasicNetSession;
import org.zj2.lite.sdk.net.session.NetSession;
import org.zj2.lite.sdk.net.session.NetSessionGroup;
import org.zj2.lite.sdk.net.session.NetSessionInfo;

public abstract class NettySession<T extends Channel> extends BasicNetSession {
    /**
     * Netty refuses a second key with the same name, so this key is created once per class load
     * and shared by all sessions.
     */
    private static final AttributeKey<NetSession> SESSION_KEY = AttributeKey.newInstance("_$session$_");

    public static NetSession getSession(final Channel channel) {
        // Gives null for a channel that no session was built on.
        return channel.attr(SESSION_KEY).get();
    }

    protected final T channel;

    public NettySession(final NetSessionGroup sessionGroup,
                        final NetSessionInfo sessionInfo, final T channel) {
        super(sessionGroup, sessionInfo);
        this.channel = channel;
        channel.attr(SESSION_KEY).set(this);
    }

    @Override
    public Object rawConnection() {
        return this.channel;
    }

    @Override
    public boolean isWorkerThread() {
        return this.channel.eventLoop().inEventLoop();
    }

    @Override
    public Executor worker() {
        return this.channel.eventLoop();
    }

    @Override
    protected boolean isClosedImpl() {
        return !this.channel.isOpen();
    }

    @Override
    protected void closeImpl() {
        this.channel.close();
    }

}
