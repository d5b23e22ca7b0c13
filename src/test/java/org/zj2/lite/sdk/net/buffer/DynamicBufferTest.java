/*
 * Exercises NetDynamicByteBuffer over pooled blocks. It writes thousands of values and multi-byte
 * numbers that cross block boundaries, and checks that growth past the pool keeps data and marks.
 * It also checks that released blocks are reused, and that copies from and to non-blocking
 * channels return instead of waiting.
 */
package org.zj2.lite.sdk.net.buffer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.zj2.lite.sdk.net.allocate.NetAllocator;
import org.zj2.lite.util.DynamicArray;

class DynamicBufferTest {

    private static NetAllocator<ByteBuffer> allocator() {
        // A dedicated allocator with a 1 MiB table keeps block offsets in these tests independent
        // of other buffers.
        return NetAllocator.builder(NetDynamicResourceFactory.INSTANCE).tableCapacity(1024 * 1024).build();
    }

    private static long firstBlockOffset(NetDynamicByteBuffer buffer) {
        // The first block's offset identifies which pooled slot a buffer received.
        DynamicArray<NetDynamicResourceBlock> blocks = buffer.rawBuffer();
        return blocks.get(0).resourceOffset();
    }

    @Test
    void dynamicBufferGrowsFromPooledBlocks() {
        NetDynamicByteBuffer buffer = new NetDynamicByteBuffer();
        for (int i = 0; i < 1000; i++) {
            // 1000 ints take 4000 bytes and must read back in the order written.
            buffer.writeInt(i);
        }
        assertTrue(buffer.isPooled());
        assertEquals(4000, buffer.readableLength());
        for (int i = 0; i < 1000; i++) {
            assertEquals(i, buffer.readInt());
        }
        buffer.release();
    }

    @Test
    void valuesStraddlingTwoBlocksReadBackWhole() {
        NetDynamicByteBuffer buffer = new NetDynamicByteBuffer(allocator(), 0);
        buffer.write(new byte[254]);
        // After 254 zero bytes, the int covers bytes 254–257, across the 256 boundary.
        buffer.writeInt(0x01020304);
        buffer.write(new byte[252]);
        // 254 + 4 + 252 = 510, so the long covers bytes 510–517, across the 512 boundary, and the
        // short ends the data at byte 520.
        buffer.writeLong(0x0102030405060708L);
        buffer.writeShort(0xABCD);
        DynamicArray<NetDynamicResourceBlock> blocks = buffer.rawBuffer();
        assertEquals(3, blocks.size());

        buffer.readPos(254);
        assertEquals(0x01020304, buffer.readInt());
        // From 258, skipping 252 lands on 510, where the long starts.
        buffer.increaseReadPos(252);
        assertEquals(0x0102030405060708L, buffer.readLong());
        // readShort returns a short, so 0xABCD is compared as its negative short value.
        assertEquals((short) 0xABCD, buffer.readShort());
        buffer.release();
    }

    @Test
    void growingPastSixteenKiBKeepsBytesAndMarks() {
        NetDynamicByteBuffer buffer = new NetDynamicByteBuffer(allocator(), 0);
        for (int i = 0; i < 3000; i++) {
            // write(int) stores the low byte, which is why the reads compare against (byte) i.
            buffer.write(i);
        }
        buffer.readPos(1000);
        buffer.mark();
        buffer.readPos(2000);
        // 3000 + 20000 bytes exceed 16 KiB, and the buffer then reports itself as not pooled.
        buffer.write(new byte[20000]);
        assertFalse(buffer.isPooled());
        buffer.reset();
        assertEquals(1000, buffer.readPos());
        // reset() restored the write position marked at 3000 as well as the read position, so the
        // 20000 extra bytes are no longer readable.
        assertEquals(3000, buffer.writePos());
        for (int i = 1000; i < 3000; i++) {
            assertEquals((byte) i, buffer.read());
        }
        buffer.release();
    }

    @Test
    void releasedBlocksAreHandedOutAgain() {
        NetAllocator<ByteBuffer> allocator = allocator();
        NetDynamicByteBuffer first = new NetDynamicByteBuffer(allocator, 100);
        long offset = firstBlockOffset(first);
        NetDynamicByteBuffer second = new NetDynamicByteBuffer(allocator, 100);
        // Two live buffers must not share a first block.
        assertTrue(offset != firstBlockOffset(second));
        first.release();
        NetDynamicByteBuffer third = new NetDynamicByteBuffer(allocator, 100);
        // After the first buffer is released, the third buffer gets its block back.
        assertEquals(offset, firstBlockOffset(third));
    }

    @Test
    void channelsWithNothingReadyEndTheCopy() throws IOException {
        Pipe pipe = Pipe.open();
        pipe.source().configureBlocking(false);
        pipe.sink().configureBlocking(false);
        NetDynamicByteBuffer buffer = new NetDynamicByteBuffer();
        NetFixedByteArrayBuffer fixed = new NetFixedByteArrayBuffer(new byte[8]);
        // The preemptive timeout fails the test if any channel call blocks instead of returning.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            pipe.sink().write(ByteBuffer.wrap(new byte[] {1, 2, 3}));
            assertEquals(3, buffer.write(pipe.source()));
            pipe.sink().write(ByteBuffer.wrap(new byte[] {4, 5}));
            // A limit of 4 with only 2 bytes ready copies just the 2.
            assertEquals(2, buffer.write(pipe.source(), 4));
            pipe.sink().write(ByteBuffer.wrap(new byte[] {6, 7, 8}));
            assertEquals(3, fixed.write(pipe.source()));
            ByteBuffer one = ByteBuffer.allocate(1);
            // Writing single bytes until write() returns 0 leaves the pipe unable to take more.
            while (pipe.sink().write(one.clear()) > 0) {
                // fills the pipe
            }
            // With the sink full, nothing can be written and -1 comes back; the unchanged read
            // position below shows no byte was consumed.
            assertEquals(-1, buffer.read(pipe.sink(), 5));
        });
        assertEquals(0, buffer.readPos());
        assertEquals(5, buffer.writePos());
        buffer.release();
        pipe.sink().close();
        pipe.source().close();
    }
}
