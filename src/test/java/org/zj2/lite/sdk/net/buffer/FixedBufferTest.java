/*
 * Checks both fixed buffers, one over a byte array and one over a ByteBuffer. It covers round
 * trips of every primitive type, and writes clipped or refused at capacity or on a read-only
 * backing. It also covers big-endian byte order, mark and reset of both positions, clamping of
 * positions, and the stream views.
 */
package org.zj2.lite.sdk.net.buffer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class FixedBufferTest {

    /**
     * The writes total 1 + 2 + 4 + 8 + 4 + 8 + 3 + 2 = 32 bytes, so they fit the 64-byte buffers
     * used below.
     */
    private static void writeAndReadBack(NetByteBuffer buffer) {
        assertTrue(buffer.write(7));
        assertTrue(buffer.writeShort(0x1234));
        assertTrue(buffer.writeInt(-5));
        assertTrue(buffer.writeLong(Long.MIN_VALUE + 3));
        assertTrue(buffer.writeFloat(1.5f));
        assertTrue(buffer.writeDouble(-2.25));
        assertEquals(3, buffer.write(new byte[] {1, 2, 3}));
        assertEquals(2, buffer.write(ByteBuffer.wrap(new byte[] {4, 5})));

        assertEquals(7, buffer.read());
        assertEquals(0x1234, buffer.readShort());
        assertEquals(-5, buffer.readInt());
        assertEquals(Long.MIN_VALUE + 3, buffer.readLong());
        assertEquals(1.5f, buffer.readFloat());
        assertEquals(-2.25, buffer.readDouble());
        byte[] bytes = new byte[5];
        assertEquals(5, buffer.read(bytes));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, bytes);
        assertEquals(0, buffer.readableLength());
    }

    @Test
    void fixedBuffersReadBackWhatIsWritten() {
        writeAndReadBack(new NetFixedByteArrayBuffer(new byte[64]));
        writeAndReadBack(new NetFixedByteBuffer(ByteBuffer.allocateDirect(64)));
    }

    @Test
    void writesAreClippedAndRefused() {
        NetFixedByteArrayBuffer buffer = new NetFixedByteArrayBuffer(new byte[4]);
        // On an empty buffer, a byte-array read gives -1 and readInt gives 0.
        assertEquals(-1, buffer.read(new byte[2]));
        assertEquals(0, buffer.readInt());
        assertEquals(3, buffer.write(new byte[] {1, 2, 3}));
        // With one byte left, the two-byte short is refused outright rather than half written.
        assertFalse(buffer.writeShort(1));
        assertEquals(0, buffer.readLong());
        // The read and readable lengths still add up to 3, so the refused short left the write
        // position at 3.
        assertEquals(3, buffer.readPos() + buffer.readableLength());
        // Only one byte of room remains, so one of the two bytes is taken.
        assertEquals(1, buffer.write(ByteBuffer.wrap(new byte[] {4, 5})));
        assertEquals(-1, buffer.write(new byte[] {6}));
        assertFalse(buffer.write(6));

        NetFixedByteBuffer readonly = new NetFixedByteBuffer(ByteBuffer.allocate(8).asReadOnlyBuffer());
        // A read-only backing refuses every kind of write: -1 for byte writes, false for typed
        // ones.
        assertEquals(-1, readonly.write(new byte[] {1}));
        assertEquals(-1, readonly.write(ByteBuffer.wrap(new byte[] {1}), 1));
        assertFalse(readonly.writeInt(1));
    }

    @Test
    void bigEndianMarksAndPositions() {
        byte[] raw = new byte[16];
        NetFixedByteArrayBuffer buffer = new NetFixedByteArrayBuffer(raw);
        buffer.writeShort(0x1234);
        // The high byte is stored first.
        assertEquals(0x12, raw[0]);
        assertEquals(0x34, raw[1]);

        buffer.mark();
        buffer.writeInt(9);
        assertEquals(0x1234, buffer.readShort());
        // The mark was taken at write 2 and read 0; reset undoes both the int write and the short
        // read.
        buffer.reset();
        assertEquals(2, buffer.writePos());
        assertEquals(0, buffer.readPos());

        buffer.writePos(100);
        // A write position past the end is clamped to the capacity of 16.
        assertEquals(16, buffer.writePos());
        buffer.readPos(-3);
        assertEquals(0, buffer.readPos());
        buffer.writePos(2);
        buffer.readPos(10);
        // The read position is kept within 0 and the write position, here 2.
        assertEquals(2, buffer.readPos());
    }

    @Test
    void streams() throws IOException {
        NetFixedByteArrayBuffer buffer = new NetFixedByteArrayBuffer(new byte[4]);
        OutputStream out = buffer.outputStream();
        out.write(0xF0);
        out.write(new byte[] {0, 2});
        // Only one of the two bytes fits, so the stream throws; the byte 3 that did fit stays
        // written.
        assertThrows(IOException.class, () -> out.write(new byte[] {3, 4}));

        InputStream in = buffer.inputStream();
        // The input stream returns bytes as unsigned values, so 0xF0 reads as 240, not -16.
        assertEquals(0xF0, in.read());
        assertEquals(0, in.read());
        assertEquals(2, in.read());
        assertEquals(3, in.read());
        assertEquals(-1, in.read());
        assertEquals(-1, in.read(new byte[2]));
    }
}
