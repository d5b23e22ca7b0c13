/*
 * Creates direct or heap ByteBuffers, direct unless false is passed, and wraps either a range of a
 * parent or a whole new buffer as NetByteBufferResource.
 */
package org.zj2.lite.sdk.net.allocate;

import java.nio.ByteBuffer;

/**
 * 网络ByteBuffer资源工厂
 */
public class NetByteBufferResourceFactory implements NetResourceFactory<ByteBuffer> {
    private final boolean direct;

    public NetByteBufferResourceFactory() {
        this(true);
    }

    public NetByteBufferResourceFactory(boolean direct) {
        this.direct = direct;
    }

    @Override
    public boolean isDirectResource() {
        return direct;
    }

    @Override
    public ByteBuffer createResource(long capacity) {
        // Capacity is narrowed to int, so it must not exceed Integer.MAX_VALUE.
        return direct ? ByteBuffer.allocateDirect((int) capacity) : ByteBuffer.allocate((int) capacity);
    }

    @Override
    public NetByteBufferResource createResourceBlock(NetAllocatableResource<ByteBuffer> parent, long resourceOffset,
                                                     long resourceLength) {
        return new NetByteBufferResource(parent, resourceOffset, resourceLength);
    }

    /**
     * 创建独立网络ByteBuffer资源
     */
    public NetByteBufferResource createResourceBlock(long capacity) {
        // Standalone block with no parent, sized to the requested capacity.
        return new NetByteBufferResource(createResource(capacity));
    }

}
