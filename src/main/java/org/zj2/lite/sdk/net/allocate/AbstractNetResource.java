/*
 * Base for pooled memory resources: it fixes an offset and length at construction, gives each
 * instance an id from a shared counter and keeps an enabled or released state in the state field
 * inherited from StateReference. Release runs the subclass cleanup at most once and logs any
 * failure instead of throwing it.
 */
package org.zj2.lite.sdk.net.allocate;

import java.util.concurrent.atomic.AtomicLong;

import org.zj2.lite.common.util.StateReference;

/**
 * 网络内存抽象
 */
public abstract class AbstractNetResource<T> extends StateReference implements NetResource<T> {
    /**
     * Static, so ids are unique across every resource subclass in the process, and the first id
     * handed out is 1.
     */
    protected static final AtomicLong RESOURCE_ID_INC = new AtomicLong();
    protected static final int STATE_ENABLED = 0;
    protected static final int STATE_RELEASED = -1;
    // 内存块Id
    protected final long resourceId = RESOURCE_ID_INC.incrementAndGet();
    // 内存块开始偏移量
    protected final long resourceOffset;
    // 内存块长度
    protected final long resourceLength;
    // 内存块结束偏移量
    protected final long resourceEndOffset;

    protected AbstractNetResource(long resourceOffset, long resourceLength) {
        this.resourceOffset = resourceOffset;
        this.resourceLength = resourceLength;
        // End offset is plain addition: offset 100 with length 50 gives 150.
        this.resourceEndOffset = resourceOffset + resourceLength;
        this.state = STATE_ENABLED;
        if (NetResourceUtil.log.isDebugEnabled()) {
            NetResourceUtil.log.debug(this.getClass().getSimpleName() + " allocated:" + resourceId);
        }
    }

    public long resourceId() {
        return resourceId;
    }

    @Override
    public boolean isReleased() {
        return this.state == STATE_RELEASED;
    }

    @Override
    public boolean isEnabled() {
        return this.state != STATE_RELEASED;
    }

    @Override
    public long resourceOffset() {
        return this.resourceOffset;
    }

    @Override
    public long resourceLength() {
        return this.resourceLength;
    }

    @Override
    public long resourceEndOffset() {
        return this.resourceEndOffset;
    }

    @Override
    public void release() {
        // Only the caller whose compareAndSet moves the state from enabled to released runs
        // releaseImpl, so repeated or concurrent release calls do nothing more.
        if (STATE_UPDATER.compareAndSet(this, STATE_ENABLED, STATE_RELEASED)) {
            try {
                if (NetResourceUtil.log.isDebugEnabled()) {
                    NetResourceUtil.log.debug(this.getClass().getSimpleName() + " released:" + resourceId);
                }
                this.releaseImpl();
            } catch (Throwable e) {
                // The state stays released even when releaseImpl throws, and callers of release
                // never see the error because it is only logged.
                NetResourceUtil.log.error("resource released error", e);
            }
        }
    }

    /**
     * 释放资源
     */
    protected abstract void releaseImpl() throws Throwable;

    @Override
    public String toString() {
        return "{offset=" + resourceOffset + ", length=" + resourceLength + '}';
    }
}
