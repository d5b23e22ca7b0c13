/*
 * Checks Netty-backed sessions on real NIO channels that share one event loop, shut down after all
 * tests. A TCP session can be found from its channel, uses the channel's event loop as its worker,
 * and closes the channel once however often close is called. A UDP session sends an encoded
 * message as a datagram to a local socket and refuses sends after close.
 */
package org.zj2.lite.sdk.net.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramChannel;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.zj2.lite.sdk.net.message.NetMessage;
import org.zj2.lite.sdk.net.session.netty.NettySession;
import org.zj2.lite.sdk.net.session.netty.NettyTcpSession;
import org.zj2.lite.sdk.net.session.netty.NettyUDPSession;

class NettySessionTest {
    private static final NioEventLoopGroup LOOPS = new NioEventLoopGroup(1);

    /**
     * Turns every sent object into a TestSession.Message. The cast assumes String, and only
     * Strings are sent here.
     */
    private final NetSessionGroup group = new NetSessionGroupBuilder(new NetSessionGroupKey(5))
            .addMessageEncoder((session, message) -> new TestSession.Message((String) message)).build();

    @AfterAll
    static void stopLoops() {
        LOOPS.shutdownGracefully();
    }

    @Test
    void tcpSessionIsBoundToItsChannelAndClosesItOnce() {
        NioSocketChannel channel = new NioSocketChannel();
        // Registration gives the channel the event loop that the session then reports as its
        // worker.
        LOOPS.register(channel).syncUninterruptibly();
        AtomicInteger closes = new AtomicInteger();
        NettyTcpSession session = new NettyTcpSession(group, new TestSession.Info("t", ""), channel) {
            @Override
            public boolean rawSend(NetMessage message) {
                return false;
            }

            @Override
            protected void closeImpl() {
                closes.incrementAndGet();
                super.closeImpl();
            }
        };
        // A channel with no session gives null, while the session's own channel leads back to it.
        assertNull(NettySession.getSession(new NioSocketChannel()));
        assertSame(session, NettySession.getSession(channel));
        assertSame(channel.eventLoop(), session.worker());
        // The test thread is not the loop thread.
        assertFalse(session.isWorkerThread());
        assertFalse(session.isClosed());
        // The second close does not call closeImpl again, yet the channel still ends up closed.
        session.close();
        session.close();
        assertEquals(1, closes.get());
        assertTrue(channel.closeFuture().awaitUninterruptibly(5000));
        assertTrue(session.isClosed());
    }

    @Test
    void udpSessionSendsDatagramsAndCloses() throws Exception {
        // The peer binds an ephemeral loopback port, and its five-second receive timeout fails the
        // test instead of hanging it.
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            peer.setSoTimeout(5000);
            // Bound to an ephemeral loopback port. Bootstrap refuses to bind without a handler, so
            // an empty one is given.
            DatagramChannel channel = (DatagramChannel) new Bootstrap().group(LOOPS).channel(NioDatagramChannel.class)
                    .handler(new ChannelInboundHandlerAdapter()).bind("127.0.0.1", 0).sync().channel();
            InetSocketAddress target = (InetSocketAddress) peer.getLocalSocketAddress();
            NettyUDPSession session = new NettyUDPSession(group, new TestSession.Info("u", ""), channel) {
                @Override
                public boolean rawSend(NetMessage message) {
                    // Writes the message text as a UTF-8 datagram to the peer and returns true
                    // without waiting for the write to finish.
                    byte[] text = ((TestSession.Message) message).text.getBytes(StandardCharsets.UTF_8);
                    channel.writeAndFlush(new DatagramPacket(Unpooled.wrappedBuffer(text), target));
                    return true;
                }
            };
            assertTrue(session.send("over udp"));
            // 64 bytes are enough for the short text sent.
            java.net.DatagramPacket packet = new java.net.DatagramPacket(new byte[64], 64);
            peer.receive(packet);
            assertEquals("over udp", new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));

            session.close();
            assertTrue(channel.closeFuture().awaitUninterruptibly(5000));
            assertTrue(session.isClosed());
            assertFalse(session.send("late"));
        }
    }
}
