/*
 * Contract for one network connection: identity and owning group, plain, asynchronous and raw
 * sending, ping/pong heartbeats, a worker executor, and attribute slots keyed by
 * NetSessionAttrKey.
 */
package org.zj2.lite.sdk.net.session;

import java.io.Closeable;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.StringUtils;
import org.zj2.lite.sdk.net.message.NetMessage;
import org.zj2.lite.sdk.net.promise.ResultPromise;

/**
 * 网络会话
 */
public interface NetSession extends Closeable {
    String sessionId();

    Object rawConnection();

    /**
     * Falls back to an empty string when info has no client id, and namespace does the same, so
     * callers never get null.
     */
    default String clientId() {
        return StringUtils.defaultString(info().getClientId());
    }

    default String namespace() {
        return StringUtils.defaultString(info().getNamespace());
    }

    long getCreateTime();

    boolean isWorkerThread();

    Executor worker();

    NetSessionGroup group();

    NetSessionInfo info();

    boolean isClosed();

    @Override
    void close();

    boolean send(Object message);

    boolean ping();

    boolean pong();

    ResultPromise<Boolean> asyncSend(Object message);

    boolean rawSend(NetMessage message);

    <T> T attr(NetSessionAttrKey key);

    void attr(NetSessionAttrKey key, Object value);
}
