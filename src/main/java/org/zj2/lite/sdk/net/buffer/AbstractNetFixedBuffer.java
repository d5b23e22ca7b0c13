/*
 * Buffer of a fixed capacity set at construction, over a backing object of type T handed to the
 * base class. Bulk writes copy as much as fits between writePos and capacity and return that
 * count, or -1 when the buffer is read-only or full. Single values are all-or-nothing and return
 * false instead. Stream and channel input goes through a scratch buffer in NetBufferUtil, bounded
 * by the space left.
 */
package org.zj2.lite.sdk.net.buffer;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

public abstract class AbstractNetFixedBuffer<T> extends AbstractNetBuffer<T> {

    public AbstractNetFixedBuffer(boolean readonly, boolean direct, T buffer, int capacity) {
        super(readonly, direct, buffer);
        this.capacity = capacity;
    }

    @Override
    public int capacity() {
        return capacity;
    }

    @Override
    public int write(byte[] buf, int off, int len) {
        if (buf == null || len < 1) return 0;
        if (readonly) return -1;
        int wPos = writePos;
        // Writes can be partial: with capacity 16 and writePos 12, a 10-byte request writes 4
        // bytes and returns 4.
        len = Math.min(len, capacity - wPos);
        if (len < 1) return -1;

        _writeBytes(wPos, buf, off, len);

        writePos = wPos + len;
        return len;
    }

    @Override
    public int write(ByteBuffer buf) {
        int len = buf == null ? 0 : buf.remaining();
        if (len < 1) return 0;
        if (readonly) return -1;
        int wPos = writePos;
        len = Math.min(len, capacity - wPos);
        if (len < 1) return -1;

        _writeBytes(wPos, buf, len);

        writePos = wPos + len;
        return len;
    }

    @Override
    public boolean write(int b) {
        if (isReadonly()) return false;

        int wPos = writePos;
        // Writes nothing and returns false when ensureCapacity refuses the size, leaving writePos
        // unchanged.
        if (!ensureCapacity(wPos + 1)) return false;

        _writeByte(wPos, b);
        writePos = wPos + 1;
        return true;
    }

    @Override
    public boolean writeShort(int v) {
        if (readonly) return false;

        int wPos = writePos;
        if (!ensureCapacity(wPos + 2)) return false;

        _writeShort(wPos, v);
        writePos = wPos + 2;
        return true;
    }

    @Override
    public boolean writeInt(int v) {
        if (readonly) return false;

        int wPos = writePos;
        if (!ensureCapacity(wPos + 4)) return false;

        _writeInt(wPos, v);
        writePos = wPos + 4;
        return true;
    }

    @Override
    public boolean writeLong(long v) {
        if (readonly) return false;

        int wPos = writePos;
        if (!ensureCapacity(wPos + 8)) return false;

        _writeLong(wPos, v);
        writePos = wPos + 8;
        return true;
    }

    @Override
    public int write(ReadableByteChannel channel) {
        if (readonly) return -1;

        // Without a length, the request is the whole free space, and a full buffer gives -1 before
        // the channel is touched.
        int writableLength = writableLength();
        return writableLength == 0 ? -1 : write(channel, writableLength);
    }

    @Override
    public int write(ReadableByteChannel channel, int len) {
        if (channel == null || len < 1) return 0;
        // len is cut to the free space inside the condition, so the copy below cannot go past
        // capacity.
        if (readonly || (len = Math.min(len, writableLength())) < 1) return -1;
        return NetBufferUtil.transferByCacheBuf(channel, this, len);
    }

    @Override
    public int write(InputStream stream) {
        // There is no readonly check here; write(stream, len) makes it.
        int writableLength = writableLength();
        return writableLength == 0 ? -1 : write(stream, writableLength);
    }

    @Override
    public int write(InputStream stream, int len) {
        if (stream == null || len < 1) return 0;
        if (readonly || (len = Math.min(len, writableLength())) < 1) return -1;
        return NetBufferUtil.transferByCacheBuf(stream, this, len);
    }
}
