/*
 * Drives a session group's traffic using the parts configured on the group. Incoming NetMessages
 * go through the group's decode pipeline, whose last step tries each decoder in order, and the
 * decoded object is then passed to every handler that supports it, on the session's worker thread.
 * Outgoing objects go through the encode pipeline and are then sent, either inline when already on
 * the worker thread or as a MessageSendCommand queued on that worker. Decode and encode failures
 * go to the group's error handler instead of being thrown, and NetMessages are released once
 * received or sent.
 */
package org.zj2.lite.sdk.net.session;

import java.util.function.BiFunction;

import org.zj2.lite.common.util.BooleanUtil;
import org.zj2.lite.sdk.net.message.NetMessage;
import org.zj2.lite.sdk.net.message.NetMessageDecoder;
import org.zj2.lite.sdk.net.message.NetMessageEncoder;
import org.zj2.lite.sdk.net.promise.Promises;
import org.zj2.lite.sdk.net.promise.ResultPromise;
import org.zj2.lite.sdk.net.promise.ResultPromiseTask;
import org.zj2.lite.sdk.net.session.entity.NetConnectRequest;
import org.zj2.lite.sdk.net.session.handler.NetSessionAuthenticator;
import org.zj2.lite.sdk.net.session.handler.NetSessionMessageHandlerWrapper;
import org.zj2.lite.util.DynamicArray;
import org.zj2.lite.util.filter.HandleFilterChain;

/**
 * 会话组管理
 */
public class NetSessionGroupService {

    protected final NetSessionGroup sessionGroup;

    protected final EncodeMessageHandler encodeMessageHandler;
    protected final DecodeMessageHandler decodeMessageHandler;

    protected NetSessionGroupService(NetSessionGroup sessionGroup) {
        this.sessionGroup = sessionGroup;
        // Both end-of-pipeline handlers keep the group's encoder and decoder lists, so they are
        // created once per service.
        encodeMessageHandler = new EncodeMessageHandler(sessionGroup.messageEncoders);
        decodeMessageHandler = new DecodeMessageHandler(sessionGroup.messageDecoders);
    }

    /**
     * 获取授权信息
     *
     * @param request 客户端请求信息
     * @return 失败返回空, 成功返回 NetSessionInfo
     */
    public NetSessionInfo authenticate(NetConnectRequest request) {
        // Only the first authenticator whose accept returns true decides the result, even if it
        // returns null. For example, with A rejecting and B accepting, B.authenticate is returned;
        // if none accept, the result is null.
        DynamicArray<NetSessionAuthenticator> authenticators = sessionGroup.authenticators;
        for (int i = 0, len = authenticators.size(); i < len; i++) {
            NetSessionAuthenticator authenticator = authenticators.rawGet(i);
            if (authenticator.accept(request)) {
                return authenticator.authenticate(request);
            }
        }
        return null;
    }

    /**
     * 添加会话
     */
    public void addSession(NetSession session) {
        sessionGroup.addSession(session);
    }

    /**
     * 移除会话
     */
    public void removeSession(NetSession session) {
        sessionGroup.removeSession(session);
    }

    /**
     * 接收消息
     */
    public void receiveMessage(NetSession session, NetMessage message) {
        // The finally block releases the message as soon as receiveMessage0 returns, including
        // when the decoded object has only been queued to another worker.
        try {
            receiveMessage0(session, message);
        } finally {
            message.release();
        }
    }

    private void receiveMessage0(NetSession session, NetMessage message) {
        Object messageObject;
        try {
            // The session is passed as the chain context, which the decode handler reads back
            // through filterChain.context(); any Throwable from the filters or decoders ends
            // processing here.
            messageObject = sessionGroup.decodePipeline.doFilter(session, message, decodeMessageHandler);
        } catch (Throwable error) {
            sessionGroup.errorHandler.onMessageDecodeError(session, message, error);
            return;
        }
        // A null result means the pipeline produced no object, for example when no decoder
        // recognised the message.
        if (messageObject == null) {
            sessionGroup.errorHandler.onNotFoundMessageDecoder(session, message);
            return;
        }
        // On the session's own worker the handlers run inline; from any other thread the object is
        // queued so that handlers always run on that worker.
        if (session.isWorkerThread()) {
            // 线程一致
            receiveMessageObject(session, messageObject);
        } else {
            // 线程不一致
            session.worker().execute(new MessageReceiveCommand(this, session, messageObject));
        }
    }

    /**
     * 发送消息编码
     *
     * @param session       当前链接会话
     * @param messageObject 待发送的消息
     * @return true 发送成功 false 发送失败
     */
    protected boolean sendMessage(NetSession session, Object messageObject) {
        NetMessage message;
        try {
            // Encode failures, including the exception encodeMessage throws when nothing encodes
            // the object, are reported and turned into a false result.
            message = encodeMessage(session, messageObject);
        } catch (Throwable error) {
            // On an encode failure, or when nothing encodes the object, nothing is queued and the
            // caller gets false.
            sessionGroup.errorHandler.onMessageEncodeError(session, messageObject, error);
            return false;
        }
        // 同步发送
        if (session.isWorkerThread()) {
            // 同一线程
            return sendNetMessage(session, message);
        }
        // 非同一线程
        MessageSendCommand promise = new MessageSendCommand(this, session, message);
        // From another thread the send is queued on the session's worker, and the caller blocks in
        // sync() until that worker has run it.
        session.worker().execute(promise);
        return BooleanUtil.isTrue(promise.sync().result());
    }

    /**
     * 异步发送消息编码
     *
     * @param session       当前链接会话
     * @param messageObject 待发送的消息
     * @return Promise
     */
    protected ResultPromise<Boolean> asyncSendMessage(NetSession session, Object messageObject) {
        NetMessage message;
        try {
            message = encodeMessage(session, messageObject);
        } catch (Throwable error) {
            sessionGroup.errorHandler.onMessageEncodeError(session, messageObject, error);
            // The caller gets a promise built from the error, and no send is queued.
            return Promises.resultPromise(error);
        }
        // 必须异步发送
        MessageSendCommand promise = new MessageSendCommand(this, session, message);
        session.worker().execute(promise);
        return promise;
    }

    /**
     * Runs the encode pipeline. A null from it, when nothing encodes the object, is thrown as an
     * encode error.
     */
    private NetMessage encodeMessage(NetSession session, Object messageObject) {
        NetMessage message = sessionGroup.encodePipeline.doFilter(session, messageObject, encodeMessageHandler);
        if (message == null) {
            throw new IllegalStateException("No encoder gave a message");
        }
        return message;
    }

    /**
     * 消息接收处理
     */
    private void receiveMessageObject(NetSession session, Object message) {
        // Every handler that supports the object is called, not just the first one; the error
        // handler is called only when none matched. For example, two handlers supporting the same
        // type are both called in list order.
        boolean handled = false;
        DynamicArray<NetSessionMessageHandlerWrapper> messageHandlers = sessionGroup.messageHandlers;
        for (int i = 0, len = messageHandlers.size(); i < len; i++) {
            NetSessionMessageHandlerWrapper handler = messageHandlers.get(i);
            if (handler.supports(message)) {
                handled = true;
                handler.handle(session, message);
            }
        }
        if (!handled) {
            sessionGroup.errorHandler.onNotFoundMessageHandler(session, message);
        }
    }

    /**
     * 发送 message
     */
    private boolean sendNetMessage(NetSession session, NetMessage message) {
        // The message is released after rawSend returns or throws, and rawSend's result is what
        // the send reports.
        try {
            return session.rawSend(message);
        } finally {
            message.release();
        }
    }

    /**
     * Last step of the encode pipeline: an object that is already a NetMessage passes through
     * unchanged, otherwise the first encoder to return a non-null message wins, and null means no
     * encoder matched.
     */
    protected static class EncodeMessageHandler implements BiFunction<HandleFilterChain<Object, NetMessage>, Object, NetMessage> {

        private final DynamicArray<NetMessageEncoder> messageEncoders;

        protected EncodeMessageHandler(DynamicArray<NetMessageEncoder> messageEncoders) {
            this.messageEncoders = messageEncoders;
        }

        @Override
        public NetMessage apply(HandleFilterChain<Object, NetMessage> filterChain, Object message) {
            if (message instanceof NetMessage) {
                return (NetMessage) message;
            }
            NetSession session = filterChain.context();
            for (int i = 0, len = messageEncoders.size(); i < len; i++) {
                NetMessageEncoder encoder = messageEncoders.rawGet(i);
                NetMessage msg = encoder.encode(session, message);
                if (msg != null) {
                    return msg;
                }
            }
            return null;
        }
    }

    /**
     * Last step of the decode pipeline: decoders are tried in list order and the first non-null
     * object is returned; null means none of them decoded the message.
     */
    protected static class DecodeMessageHandler implements BiFunction<HandleFilterChain<NetMessage, Object>, NetMessage, Object> {

        private final DynamicArray<NetMessageDecoder> messageDecoders;

        protected DecodeMessageHandler(DynamicArray<NetMessageDecoder> messageDecoders) {
            this.messageDecoders = messageDecoders;
        }

        @Override
        public Object apply(HandleFilterChain<NetMessage, Object> filterChain, NetMessage message) {
            NetSession session = filterChain.context();
            for (int i = 0, len = messageDecoders.size(); i < len; i++) {
                NetMessageDecoder decoder = messageDecoders.rawGet(i);
                Object messageObject = decoder.decode(session, message);
                if (messageObject != null) {
                    return messageObject;
                }
            }
            return null;
        }
    }

    /**
     * Carries a decoded object to the session's worker so that it can be given to the handlers on
     * that thread.
     */
    protected static class MessageReceiveCommand implements Runnable {

        private final NetSessionGroupService groupService;
        private final NetSession session;
        private final Object message;

        protected MessageReceiveCommand(NetSessionGroupService groupService, NetSession session, Object message) {
            this.groupService = groupService;
            this.session = session;
            this.message = message;
        }

        @Override
        public void run() {
            groupService.receiveMessageObject(session, message);
        }
    }

    /**
     * Promise task whose run0 result completes the promise; sendMessage waits on it, while
     * asyncSendMessage hands it back to the caller.
     */
    protected static class MessageSendCommand extends ResultPromiseTask<Boolean> {

        private final NetSessionGroupService groupService;
        private final NetSession session;
        private final NetMessage message;

        protected MessageSendCommand(NetSessionGroupService groupService, NetSession session, NetMessage message) {
            this.groupService = groupService;
            this.session = session;
            this.message = message;
        }

        @Override
        protected Boolean run0() {
            return groupService.sendNetMessage(session, message);
        }
    }
}
