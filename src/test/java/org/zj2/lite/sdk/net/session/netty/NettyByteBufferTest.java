/*
 * Checks NettyByteBuffer over a Netty ByteBuf. It covers writing and reading back each primitive
 * and the stream views, and clamping of read and write positions. It also covers refused writes on
 * full or read-only buffers, transfers to and from the other net buffers, and reading into a
 * channel.
 */
package org.zj2.lite.sdk.net.session.netty;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

import org.junit.jupiter.api.Test;
import org.zj2.lite.sdk.net.buffer.NetDynamicByteBuffer;
import org.zj2.lite.sdk.net.buffer.NetFixedByteArrayBuffer;

class NettyByteBufferTest {

    @Test
    void nettyBufferReadsBackWhatIsWritten() throws IOException {
        // Starts at 16 bytes and may grow to 64.
        ByteBuf raw = Unpooled.buffer(16, 64);
        NettyByteBuffer buffer = new NettyByteBuffer(raw);
        assertTrue(buffer.write(1));
        assertTrue(buffer.writeShort(0x1234));
        assertTrue(buffer.writeInt(-7));
        assertTrue(buffer.writeLong(1L << 40));
        assertTrue(buffer.writeDouble(0.5));
        assertEquals(2, buffer.write(new byte[] {8, 9}));
        buffer.outputStream().write(10);
        // The short is stored big-endian right after the single byte at index 0, so its high byte
        // 0x12 sits at index 1.
        assertEquals(0x12, raw.getByte(1));

        assertEquals(1, buffer.read());
        assertEquals(0x1234, buffer.readShort());
        assertEquals(-7, buffer.readInt());
        assertEquals(1L << 40, buffer.readLong());
        assertEquals(0.5, buffer.readDouble());
        // The input stream shares the read position and takes 8. read(rest) then gets the 9 and
        // the 10 written through the output stream, returns 2 and leaves the other slots 0. At the
        // end, read gives -1 and readInt gives 0 rather than throwing.
        assertEquals(8, buffer.inputStream().read());
        byte[] rest = new byte[4];
        assertEquals(2, buffer.read(rest));
        assertEquals(-1, buffer.read(rest));
        assertEquals(0, buffer.readInt());
        assertArrayEquals(new byte[] {9, 10, 0, 0}, rest);
    }

    @Test
    void positionsAreClampedAndWritesRefused() {
        NettyByteBuffer buffer = new NettyByteBuffer(Unpooled.buffer(8, 8));
        // With capacity fixed at 8, a write position of 100 is clamped to 8. The full buffer then
        // refuses a byte with false and an array with -1.
        buffer.writePos(100);
        assertEquals(8, buffer.writePos());
        assertFalse(buffer.write(1));
        assertEquals(-1, buffer.write(new byte[] {1}));
        // A negative read position clamps to 0. A read position of 6 past a write position of 4
        // clamps to 4.
        buffer.readPos(-1);
        assertEquals(0, buffer.readPos());
        buffer.writePos(4);
        buffer.readPos(6);
        assertEquals(4, buffer.readPos());

        NettyByteBuffer growing = new NettyByteBuffer(Unpooled.buffer(4, 64));
        // Capacity 4 with maximum 64 accepts a write position of 10, so the buffer grows. Moving
        // it back by 8 would give 2, but it stops at the read position 6.
        growing.writePos(10);
        assertEquals(10, growing.writePos());
        growing.readPos(6);
        growing.increaseWritePos(-8);
        assertEquals(6, growing.writePos());

        // A read-only ByteBuf refuses writes: writeInt gives false and a ByteBuffer write gives
        // -1.
        NettyByteBuffer readonly = new NettyByteBuffer(Unpooled.wrappedBuffer(new byte[4]).asReadOnly());
        assertFalse(readonly.writeInt(1));
        assertEquals(-1, readonly.write(ByteBuffer.wrap(new byte[] {1})));
    }

    @Test
    void transfersToAndFromNetBuffers() {
        NettyByteBuffer buffer = new NettyByteBuffer(Unpooled.buffer(16, 1024));
        NetFixedByteArrayBuffer source = new NetFixedByteArrayBuffer(new byte[] {1, 2, 3, 4, 5}, 0, 5);
        // The five bytes pass from the fixed source into the Netty buffer, then on into the
        // dynamic buffer, and read back unchanged.
        assertEquals(5, source.transfer(buffer));
        NetDynamicByteBuffer dynamic = new NetDynamicByteBuffer();
        assertEquals(5, buffer.transfer(dynamic));
        byte[] bytes = new byte[5];
        dynamic.read(bytes);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, bytes);
        dynamic.release();
    }

    @Test
    void channelReadsCountWhatTheChannelTook() {
        // A channel that accepts at most three bytes per write call.
        WritableByteChannel threeAtATime = new WritableByteChannel() {
            @Override
            public int write(ByteBuffer src) {
                int count = Math.min(3, src.remaining());
                src.position(src.position() + count);
                return count;
            }

            @Override
            public boolean isOpen() {
                return true;
            }

            @Override
            public void close() {
            }
        };
        NettyByteBuffer buffer = new NettyByteBuffer(Unpooled.wrappedBuffer(new byte[10]));
        // Reading into the channel returns 3 rather than 10, and the read position advances only
        // by the bytes the channel took.
        assertEquals(3, buffer.read(threeAtATime, 10));
        assertEquals(3, buffer.readPos());
    }
}
