/*
 * Moves bytes between fixed and dynamic buffers, checking that a transfer stops at the target's
 * space or the source's data and advances both positions. It also checks NetBufferUtil.transfer
 * with a limit, and round trips through streams and channels for each buffer kind.
 */
package org.zj2.lite.sdk.net.buffer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class TransferTest {

    private static byte[] bytes(int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // Multiplying by 7 gives each position a varied byte, so a misplaced copy shows up.
            bytes[i] = (byte) (i * 7);
        }
        return bytes;
    }

    private static byte[] readAll(NetByteBuffer buffer) {
        byte[] bytes = new byte[buffer.readableLength()];
        buffer.read(bytes);
        return bytes;
    }

    @Test
    void transfersBetweenFixedAndDynamicBuffers() {
        byte[] data = bytes(1000);
        // Wrapping offset 0 with length 1000 makes all 1000 bytes readable at once.
        NetFixedByteArrayBuffer fixed = new NetFixedByteArrayBuffer(data, 0, data.length);
        NetDynamicByteBuffer dynamic = new NetDynamicByteBuffer();
        assertEquals(1000, fixed.transfer(dynamic));
        assertEquals(0, fixed.readableLength());

        NetFixedByteBuffer small = new NetFixedByteBuffer(ByteBuffer.allocateDirect(600));
        // The 600-byte target caps the transfer, leaving 400 bytes in the dynamic buffer; a second
        // transfer moves 0 because the target is full.
        assertEquals(600, dynamic.transfer(small));
        assertEquals(400, dynamic.readableLength());
        assertEquals(0, dynamic.transfer(small));
        byte[] expected = new byte[600];
        System.arraycopy(data, 0, expected, 0, 600);
        assertArrayEquals(expected, readAll(small));
        System.arraycopy(data, 600, expected, 0, 400);
        assertArrayEquals(Arrays.copyOf(expected, 400), readAll(dynamic));
        dynamic.release();
    }

    @Test
    void directTransfersMoveOnlyTheSourceData() {
        NetFixedByteArrayBuffer fixed = new NetFixedByteArrayBuffer(new byte[] {1, 2, 3, 4, 5}, 0, 5);
        NetDynamicByteBuffer dynamic = new NetDynamicByteBuffer();
        // A limit of 10 moves only the 5 bytes the source has.
        assertEquals(5, NetBufferUtil.transfer(fixed, dynamic, 10));
        assertEquals(5, dynamic.writePos());
        NetFixedByteArrayBuffer target = new NetFixedByteArrayBuffer(new byte[10]);
        assertEquals(5, NetBufferUtil.transfer(dynamic, target, 10));
        assertEquals(5, dynamic.readPos());
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, readAll(target));
        dynamic.release();
    }

    @Test
    void transfersBetweenFixedBuffersStopWhereTheTargetIsFull() {
        byte[] data = bytes(20000);
        NetFixedByteBuffer source = new NetFixedByteBuffer(ByteBuffer.allocateDirect(data.length));
        source.write(data);
        NetFixedByteArrayBuffer target = new NetFixedByteArrayBuffer(new byte[9000]);
        // The 9000-byte target stops the copy, so the next byte read from the source is
        // data[9000].
        assertEquals(9000, source.transfer(target));
        assertEquals(11000, source.readableLength());
        assertEquals(data[9000], source.read());
    }

    @Test
    void transfersToAndFromStreamsAndChannels() {
        byte[] data = bytes(10000);
        for (NetByteBuffer buffer : new NetByteBuffer[] {new NetDynamicByteBuffer(),
                new NetFixedByteBuffer(ByteBuffer.allocate(12000)), new NetFixedByteArrayBuffer(new byte[12000])}) {
            assertEquals(10000, buffer.write(new ByteArrayInputStream(data), 10000));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            assertEquals(10000, buffer.read(out));
            assertArrayEquals(data, out.toByteArray());

            // Clearing empties the buffer so the channel round trip starts from nothing.
            buffer.clear();
            assertEquals(10000, buffer.write(Channels.newChannel(new ByteArrayInputStream(data)), 10000));
            out.reset();
            assertEquals(10000, buffer.read(Channels.newChannel(out)));
            assertArrayEquals(data, out.toByteArray());
            // With everything read, another read returns -1.
            assertEquals(-1, buffer.read(out));
        }
    }
}
