/*
 * Base session that keeps identity, creation time and per-key attributes, and routes every send
 * through the owning group's NetSessionGroupService. The inherited state is ACTIVE (1) or CLOSED
 * (0): the send paths check it, and close moves it from ACTIVE to CLOSED before calling the
 * subclass closeImpl.
 */
package org.zj2.lite.sdk.net.session;

import org.zj2.lite.common.util.StateReference;
import org.zj2.lite.sdk.net.message.NetPingMessage;
import org.zj2.lite.sdk.net.message.NetPongMessage;
import org.zj2.lite.sdk.net.promise.Promises;
import org.zj2.lite.sdk.net.promise.ResultPromise;
import org.zj2.lite.util.DynamicArray;
import org.zj2.lite.util.IdUtil;

public abstract class BasicNetSession extends StateReference implements NetSession {
    protected static final int STATE_ACTIVE = 1;
    protected static final int STATE_CLOSED = 0;

    protected final String sessionId = IdUtil.next();
    protected final NetSessionGroup sessionGroup;
    protected final NetSessionInfo sessionInfo;
    protected final long createTime;
    protected final DynamicArray<Object> attrs;

    protected long lastWriteTime;
    protected long lastReadTime;
    protected long lastPingTime;
    protected long lastPongTime;

    public BasicNetSession(NetSessionGroup sessionGroup, NetSessionInfo sessionInfo) {
        this.sessionGroup = sessionGroup;
        this.sessionInfo = sessionInfo;
        this.createTime = System.currentTimeMillis();
        this.attrs = new DynamicArray<>();
    }

    @Override
    public String sessionId() {
        return sessionId;
    }

    @Override
    public long getCreateTime() {
        return createTime;
    }

    @Override
    public NetSessionGroup group() {
        return sessionGroup;
    }

    @Override
    public NetSessionInfo info() {
        return sessionInfo;
    }

    @Override
    public boolean send(Object message) {
        // Only a non-null message is refused when the session is not ACTIVE; a null message is
        // handed to the group service in any state.
        if (message != null && state != STATE_ACTIVE) return false;
        return sessionGroup.getGroupService().sendMessage(this, message);
    }

    @Override
    public ResultPromise<Boolean> asyncSend(Object message) {
        // A refused message yields an already-completed promise holding FALSE and never reaches
        // the group service.
        if (message != null && state != STATE_ACTIVE) return Promises.resultPromise(Boolean.FALSE);
        return sessionGroup.getGroupService().asyncSendMessage(this, message);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T attr(NetSessionAttrKey key) {
        // Reads are unsynchronized, and the value is cast to whatever T the caller expects, so a
        // mismatched type fails at the caller.
        return (T)attrs.get(key.getKey());
    }

    @Override
    public void attr(NetSessionAttrKey key, Object value) {
        // Writes lock attrs so that concurrent sets on one session are applied one at a time.
        synchronized (attrs) {
            attrs.set(key.getKey(), value);
        }
    }

    @Override
    public boolean ping() {
        return send(new NetPingMessage());
    }

    @Override
    public boolean pong() {
        return send(new NetPongMessage());
    }

    @Override
    public boolean isClosed() {
        // The session counts as closed if the state has left ACTIVE or the subclass reports the
        // transport closed, even without a call to close().
        return state != STATE_ACTIVE || isClosedImpl();
    }

    protected abstract boolean isClosedImpl();

    @Override
    public void close() {
        // Only the caller whose compareAndSet flips ACTIVE to CLOSED runs closeImpl, so it runs
        // once under concurrent closes; the plain read first skips the CAS once already closed.
        if (state == STATE_ACTIVE && STATE_UPDATER.compareAndSet(this, STATE_ACTIVE, STATE_CLOSED)) {
            closeImpl();
        }
    }

    protected abstract void closeImpl();
}
