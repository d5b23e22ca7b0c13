/*
 * ByteBuffer blocks: a pooled block views its parent's buffer through duplicate(), which has its
 * own position and limit, while a standalone block covers a whole buffer from offset 0.
 */
package org.zj2.lite.sdk.net.allocate;

import java.nio.ByteBuffer;

/**
 * 字节缓冲区网络资源
 */
public class NetByteBufferResource extends NetSubResource<ByteBuffer> {

    public NetByteBufferResource(NetAllocatableResource<ByteBuffer> parent, long resourceOffset,
                                 long resourceLength) {
        super(parent, parent.raw().duplicate(),
                resourceOffset, resourceLength
        );
    }

    /**
     * 分配独立的ByteBuffer
     */
    public NetByteBufferResource(ByteBuffer buffer) {
        super(buffer, 0, buffer.capacity());
    }
}
