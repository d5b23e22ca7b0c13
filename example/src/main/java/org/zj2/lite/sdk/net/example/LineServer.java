package org.zj2.lite.sdk.net.example;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.zj2.lite.sdk.net.message.NetMessage;
import org.zj2.lite.sdk.net.session.NetConnectionService;
import org.zj2.lite.sdk.net.session.NetSession;
import org.zj2.lite.sdk.net.session.NetSessionGroup;
import org.zj2.lite.sdk.net.session.NetSessionGroupBuilder;
import org.zj2.lite.sdk.net.session.NetSessionGroupKey;
import org.zj2.lite.sdk.net.session.NetSessionInfo;
import org.zj2.lite.sdk.net.session.entity.NetConnectRequest;
import org.zj2.lite.sdk.net.session.handler.NetSessionAuthenticator;
import org.zj2.lite.sdk.net.session.handler.NetSessionMessageHandler;
import org.zj2.lite.sdk.net.session.handler.NetSessionService;
import org.zj2.lite.sdk.net.session.netty.NettyByteBuffer;
import org.zj2.lite.sdk.net.session.netty.NettySession;
import org.zj2.lite.sdk.net.session.netty.NettyTcpSession;

/**
 * Example: a line-based TCP server on 127.0.0.1. The first line of a connection is the login,
 * "clientId [namespace]"; every later line is answered with the client id and the line in capitals.
 */
public class LineServer implements NetConnectionService {
    private final int port;
    private final NetSessionGroup group;
    /**
     * Null until start() runs; destroy() uses it without a check.
     */
    private EventLoopGroup loopGroup;
    private Channel serverChannel;

    public LineServer(int port) {
        this.port = port;
        // The decoder reads a LineMessage's bytes as UTF-8 text, and the encoder appends "\n" so
        // each reply reaches the client as exactly one line.
        this.group = new NetSessionGroupBuilder(new NetSessionGroupKey(1))
                .addAuthenticator(new LoginAuthenticator())
                .sessionService(new PrintingSessionService())
                .addMessageDecoder((session, message) -> ((LineMessage) message).text())
                .addMessageHandler(new ReplyHandler())
                .addMessageEncoder((session, message) -> new LineMessage(
                        Unpooled.copiedBuffer(message + "\n", StandardCharsets.UTF_8)))
                .build();
    }

    public static void main(String[] args) {
        // The port is the first argument or 9000; a non-numeric argument makes parseInt throw
        // before anything binds.
        LineServer server = new LineServer(args.length > 0 ? Integer.parseInt(args[0]) : 9000);
        server.start();
        System.out.println("listening on 127.0.0.1:" + server.port);
        // Keeps the main thread alive until the server channel is closed.
        server.serverChannel.closeFuture().syncUninterruptibly();
    }

    @Override
    public void start() {
        loopGroup = new NioEventLoopGroup();
        // Binds to loopback only; syncUninterruptibly waits for the bind and rethrows its failure,
        // for example a port already in use.
        serverChannel = new ServerBootstrap().group(loopGroup).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel channel) {
                        // The frame decoder comes first, so ConnectionHandler receives one line
                        // per read with the line terminator stripped; a line longer than 1024
                        // bytes is not delivered as a frame.
                        channel.pipeline().addLast(new LineBasedFrameDecoder(1024), new ConnectionHandler());
                    }
                }).bind("127.0.0.1", port).syncUninterruptibly().channel();
    }

    @Override
    public void destroy() {
        serverChannel.close().syncUninterruptibly();
        loopGroup.shutdownGracefully();
    }

    /**
     * Turns a connection's login into a session, hands its later lines to the group, and removes
     * the session when the connection closes.
     */
    private class ConnectionHandler extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            // A session found for the channel means the login already succeeded, so this line is
            // ordinary traffic and the buffer goes to the group inside a LineMessage.
            NetSession session = NettySession.getSession(ctx.channel());
            if (session != null) {
                group.getGroupService().receiveMessage(session, new LineMessage((ByteBuf) msg));
                return;
            }
            LineMessage message = new LineMessage((ByteBuf) msg);
            // Trim first so leading spaces give no empty first element; the limit of 2 keeps the
            // rest as the namespace, e.g. "bob chat room" gives ["bob", "chat room"], and an empty
            // line gives [""].
            String[] login = message.text().trim().split("\\s+", 2);
            // text() has already copied the bytes out, and nothing else holds this login buffer,
            // so it is released here.
            message.release();
            NetConnectRequest request = new NetConnectRequest();
            InetSocketAddress local = (InetSocketAddress) ctx.channel().localAddress();
            InetSocketAddress remote = (InetSocketAddress) ctx.channel().remoteAddress();
            request.setLocalAddress(local.getHostString());
            request.setLocalPort(local.getPort());
            request.setRemoteAddress(remote.getHostString());
            request.setRemotePort(remote.getPort());
            // Map.of rejects null values, so a missing namespace becomes "".
            request.setParams(Map.of("clientId", login[0], "namespace", login.length > 1 ? login[1] : ""));
            NetSessionInfo info = group.getGroupService().authenticate(request);
            if (info == null) {
                // The CLOSE listener closes the connection only after the error line is flushed.
                ctx.writeAndFlush(Unpooled.copiedBuffer("ERROR login refused\n", StandardCharsets.UTF_8))
                        .addListener(ChannelFutureListener.CLOSE);
            } else {
                group.getGroupService().addSession(new LineSession(group, info, (SocketChannel) ctx.channel()));
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            // A refused connection never got a session, so nothing is removed for it.
            NetSession session = NettySession.getSession(ctx.channel());
            if (session != null) {
                group.getGroupService().removeSession(session);
            }
        }
    }

    /**
     * One line's bytes; releasing it releases the Netty buffer.
     */
    private static class LineMessage implements NetMessage {
        private final NettyByteBuffer buffer;

        private LineMessage(ByteBuf buf) {
            this.buffer = new NettyByteBuffer(buf);
        }

        private String text() {
            byte[] bytes = new byte[buffer.readableLength()];
            buffer.read(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }

        private ByteBuf byteBuf() {
            return (ByteBuf) buffer.rawBuffer();
        }

        @Override
        public void release() {
            byteBuf().release();
        }
    }

    private static class LineSession extends NettyTcpSession {
        private LineSession(NetSessionGroup group, NetSessionInfo info, SocketChannel channel) {
            super(group, info, channel);
        }

        @Override
        public boolean rawSend(NetMessage message) {
            // Netty releases a buffer once it is written, so retain() keeps one reference for the
            // LineMessage's own release().
            channel.writeAndFlush(((LineMessage) message).byteBuf().retain());
            return true;
        }
    }

    private record Login(String clientId, String namespace) implements NetSessionInfo {
        @Override
        public String getClientId() {
            return clientId;
        }

        @Override
        public String getNamespace() {
            return namespace;
        }
    }

    /**
     * Accepts a login that names a client id; none accepts an empty one, so it is refused.
     */
    private static class LoginAuthenticator implements NetSessionAuthenticator {
        @Override
        public boolean accept(NetConnectRequest request) {
            // An empty client id, as from a blank login line, is not accepted.
            return StringUtils.isNotEmpty(request.getParams().get("clientId"));
        }

        @Override
        public NetSessionInfo authenticate(NetConnectRequest request) {
            // The namespace is "" when the login line had only one word.
            return new Login(request.getParams().get("clientId"), request.getParams().get("namespace"));
        }
    }

    private static class PrintingSessionService implements NetSessionService {
        @Override
        public void onSessionConnected(NetSession session, boolean newConnection) {
            System.out.println("connected: " + session.clientId() + " " + session.namespace());
        }

        @Override
        public void onSessionDisconnected(NetSession session, boolean override) {
            // The override flag marks a session that was dropped because another took its place.
            System.out.println("disconnected: " + session.clientId() + " " + session.namespace()
                    + (override ? " (replaced)" : ""));
        }
    }

    private static class ReplyHandler implements NetSessionMessageHandler<String> {
        @Override
        public void handle(NetSession session, String line) {
            // For client "bob" and the line "hi", the reply is "bob: HI"; Locale.ROOT keeps case
            // mapping independent of the default locale.
            session.send(session.clientId() + ": " + line.toUpperCase(Locale.ROOT));
        }
    }
}
