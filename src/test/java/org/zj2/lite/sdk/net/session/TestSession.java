/*
 * A session for the session tests, backed by a LocalChannel registered on one of two shared
 * DefaultEventLoop threads, so worker-thread checks run on a real loop. rawSend does no I/O; it
 * records each message and whether it ran on the worker, for the tests to inspect.
 */
package org.zj2.lite.sdk.net.session;

import io.netty.channel.Channel;
import io.netty.channel.DefaultEventLoopGroup;
import io.netty.channel.local.LocalChannel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zj2.lite.sdk.net.message.NetMessage;
import org.zj2.lite.sdk.net.session.netty.NettySession;

/**
 * A session over a local Netty channel, on a real event loop, that keeps what it is given to send.
 */
class TestSession extends NettySession<Channel> {
    private static final DefaultEventLoopGroup LOOPS = new DefaultEventLoopGroup(2);

    /**
     * Thread-safe, since rawSend adds from the worker thread while tests read on their own thread.
     */
    final List<NetMessage> sent = new CopyOnWriteArrayList<>();
    final List<Boolean> sentOnWorker = new CopyOnWriteArrayList<>();

    TestSession(NetSessionGroup group, String clientId, String namespace) {
        // The channel is registered inside the argument expression, before the superclass
        // constructor sees it.
        super(group, new Info(clientId, namespace), register(new LocalChannel()));
    }

    private static Channel register(Channel channel) {
        LOOPS.register(channel).syncUninterruptibly();
        return channel;
    }

    @Override
    public boolean rawSend(NetMessage message) {
        sentOnWorker.add(isWorkerThread());
        sent.add(message);
        return true;
    }

    /**
     * Its component names match the getClientId and getNamespace accessors of NetSessionInfo, so
     * the record implements them.
     */
    record Info(String getClientId, String getNamespace) implements NetSessionInfo {
    }

    /**
     * A message that tells whether it was released.
     */
    static class Message implements NetMessage {
        final String text;
        /**
         * volatile because release may happen on a worker thread while the test reads the flag.
         */
        volatile boolean released;

        Message(String text) {
            this.text = text;
        }

        @Override
        public void release() {
            released = true;
        }
    }
}
