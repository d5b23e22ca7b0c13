/*
 * Collects the settings a NetSessionGroup is built from: worker thread count, authenticators,
 * session service, error handler, message handlers, encode and decode filters, and message
 * encoders and decoders. Each setter either replaces a single value or appends to a list in call
 * order, and returns the builder so calls can be chained. build() passes the builder itself to the
 * NetSessionGroup constructor, so the group is made from whatever state the builder holds at that
 * moment.
 */
package org.zj2.lite.sdk.net.session;

import org.zj2.lite.common.IBuilder;
import org.zj2.lite.sdk.net.message.NetMessage;
import org.zj2.lite.sdk.net.message.NetMessageDecoder;
import org.zj2.lite.sdk.net.message.NetMessageEncoder;
import org.zj2.lite.sdk.net.message.NetMessageFilter;
import org.zj2.lite.sdk.net.session.handler.NetSessionAuthenticator;
import org.zj2.lite.sdk.net.session.handler.NetSessionErrorHandler;
import org.zj2.lite.sdk.net.session.handler.NetSessionMessageHandler;
import org.zj2.lite.sdk.net.session.handler.NetSessionMessageHandlerWrapper;
import org.zj2.lite.sdk.net.session.handler.NetSessionService;
import org.zj2.lite.util.DynamicArray;
import org.zj2.lite.util.filter.HandleFilterPipeline;

public class NetSessionGroupBuilder implements IBuilder<NetSessionGroup> {

    /**
     * Worker thread count used when workerSize is never called.
     */
    private static final int DEF_WORKERS = 16;

    protected final NetSessionGroupKey groupKey;

    /**
     * Holds any int given to workerSize; no range check is made here, so zero or negative values
     * are passed on unchanged.
     */
    protected int workerSize = DEF_WORKERS;
    protected final DynamicArray<NetSessionAuthenticator> authenticators;
    protected NetSessionService sessionService;
    protected NetSessionErrorHandler errorHandler;

    protected final DynamicArray<NetSessionMessageHandlerWrapper> messageHandlers;

    /**
     * Filters run when turning an outgoing object into a NetMessage; each one is wrapped by
     * NetMessageFilter.encodeFilter before it is added.
     */
    protected final HandleFilterPipeline.Builder<Object, NetMessage> encodePipelineBuilder;
    /**
     * Filters run when turning an incoming NetMessage into an object, each one wrapped by
     * NetMessageFilter.decodeFilter.
     */
    protected final HandleFilterPipeline.Builder<NetMessage, Object> decodePipelineBuilder;

    protected final DynamicArray<NetMessageEncoder> messageEncoders;
    protected final DynamicArray<NetMessageDecoder> messageDecoders;

    /**
     * Starts with empty lists and pipelines; sessionService and errorHandler stay null until their
     * setters are called.
     */
    public NetSessionGroupBuilder(NetSessionGroupKey groupKey) {
        this.groupKey = groupKey;
        this.authenticators = new DynamicArray<>();
        this.messageHandlers = new DynamicArray<>();
        this.encodePipelineBuilder = HandleFilterPipeline.builder();
        this.decodePipelineBuilder = HandleFilterPipeline.builder();
        this.messageEncoders = new DynamicArray<>();
        this.messageDecoders = new DynamicArray<>();
    }

    /**
     * 设置事件处理线程数
     */
    public NetSessionGroupBuilder workerSize(int size) {
        this.workerSize = size;
        return this;
    }

    /**
     * 添加鉴权处理
     */
    public NetSessionGroupBuilder addAuthenticator(NetSessionAuthenticator authenticator) {
        this.authenticators.add(authenticator);
        return this;
    }

    /**
     * 设置会话托管类
     */
    public NetSessionGroupBuilder sessionService(NetSessionService sessionService) {
        this.sessionService = sessionService;
        return this;
    }

    /**
     * 添加消息编码过滤器
     */
    public NetSessionGroupBuilder addEncodeFilter(NetMessageFilter filter) {
        encodePipelineBuilder.add(NetMessageFilter.encodeFilter(filter));
        return this;
    }

    /**
     * 添加消息解码过滤器
     */
    public NetSessionGroupBuilder addDecodeFilter(NetMessageFilter filter) {
        decodePipelineBuilder.add(NetMessageFilter.decodeFilter(filter));
        return this;
    }

    /**
     * 添加消息处理器
     */
    public NetSessionGroupBuilder addMessageHandler(NetSessionMessageHandler<?> messageHandler) {
        // Wraps the handler so that the service can later ask whether it supports a decoded object
        // before calling it.
        messageHandlers.add(NetSessionMessageHandlerWrapper.of(messageHandler));
        return this;
    }

    /**
     * 添加消息编码器
     */
    public NetSessionGroupBuilder addMessageEncoder(NetMessageEncoder messageEncoder) {
        messageEncoders.add(messageEncoder);
        return this;
    }

    /**
     * 添加消息解码器
     */
    public NetSessionGroupBuilder addMessageDecoder(NetMessageDecoder messageDecoder) {
        messageDecoders.add(messageDecoder);
        return this;
    }

    /**
     * 消息错误处理
     */
    public NetSessionGroupBuilder errorHandler(NetSessionErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
        return this;
    }

    @Override
    public NetSessionGroup build() {
        // Each call creates a new group from the builder's current state.
        return new NetSessionGroup(this);
    }
}
