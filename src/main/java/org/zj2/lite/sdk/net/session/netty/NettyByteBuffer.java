/*
 * Adapts a Netty ByteBuf to NetByteBuffer, with the reader index as read position and the writer
 * index as write position. Bulk transfers return 0 for a null source or target or a non-positive
 * length, -1 when no byte can be moved, and otherwise the count moved. Fixed-size writes report
 * success as a boolean, and fixed-size reads return 0 when too few bytes remain. Position setters
 * clamp their target and return the previous position. The lazily created streams share the
 * ByteBuf's indices with every other method.
 */
package org.zj2.lite.sdk.net.session.netty;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.ScatteringByteChannel;
import java.nio.channels.WritableByteChannel;

import lombok.SneakyThrows;

import org.zj2.lite.common.util.NumUtil;
import org.zj2.lite.sdk.net.buffer.NetBufferUtil;
import org.zj2.lite.sdk.net.buffer.NetByteBuffer;

public class NettyByteBuffer implements NetByteBuffer {
    private final ByteBuf buffer;
    private OutputStream outputStream;
    private InputStream inputStream;

    public NettyByteBuffer(final ByteBuf buffer) {
        this.buffer = buffer;
    }

    @Override
    public Object rawBuffer() {
        return this.buffer;
    }

    @Override
    public boolean isReadonly() {
        return this.buffer.isReadOnly();
    }

    @Override
    public boolean isDirect() {
        return this.buffer.isDirect();
    }

    /**
     * Reports the maximum the ByteBuf may grow to, not the space allocated now.
     */
    public int capacity() {
        return this.buffer.maxCapacity();
    }

    @Override
    public boolean ensureCapacity(final int capacity) {
        // Only checks against the growth limit and allocates nothing; the Netty write that follows
        // grows the ByteBuf when needed.
        return capacity <= this.buffer.maxCapacity();
    }

    /**
     * judge the position is valid in the buffer
     *
     * @param pos the new position
     * @return true if the result position is valid, else not
     */
    protected boolean enableRemaining(final int pos) {
        // Reads need pos at or below the writer index; with reader 10 and writer 12, readInt asks
        // for 14, fails, and returns 0 without moving.
        return pos <= this.buffer.writerIndex();
    }

    @Override
    public int writePos() {
        return this.buffer.writerIndex();
    }

    @Override
    public int readPos() {
        return this.buffer.readerIndex();
    }

    /**
     * Both indices are marked together so reset restores both after a later read and write.
     */
    @Override
    public void mark() {
        this.buffer.markReaderIndex();
        this.buffer.markWriterIndex();
    }

    @Override
    public void markReadPos() {
        this.buffer.markReaderIndex();
    }

    @Override
    public void markWritePos() {
        this.buffer.markWriterIndex();
    }

    @Override
    public void reset() {
        this.buffer.resetReaderIndex();
        this.buffer.resetWriterIndex();
    }

    @Override
    public void resetReadPos() {
        this.buffer.resetReaderIndex();
    }

    @Override
    public void resetWritePos() {
        this.buffer.resetWriterIndex();
    }

    /**
     * Sets both indices to 0 without erasing bytes; the capacity stays as it is.
     */
    @Override
    public void clear() {
        this.buffer.clear();
    }

    @Override
    public int writePos(final int pos) {
        final int oldPos = this.buffer.writerIndex();
        // The target is clamped into [readerIndex, maxCapacity], so -5 becomes the reader index,
        // and the ByteBuf grows first to take it. The old position is returned.
        final int newPos = NumUtil.plus.between(pos, this.buffer.readerIndex(),
                this.buffer.maxCapacity());
        if (newPos > this.buffer.capacity()) {
            this.buffer.capacity(newPos);
        }
        this.buffer.writerIndex(newPos);
        return oldPos;
    }

    @Override
    public int readPos(final int pos) {
        final int oldPos = this.buffer.readerIndex();
        // The target is clamped into [0, writerIndex], so with writer 8 a request for 20 lands on
        // 8 and one for -3 lands on 0.
        this.buffer.readerIndex(NumUtil.plus.between(pos, 0, this.buffer.writerIndex()));
        return oldPos;
    }

    @Override
    public int increaseWritePos(final int increasePos) {
        // Returns the old position, as writePos does. A negative increment moves the position
        // backwards and is clamped at the reader index.
        return this.writePos(this.buffer.writerIndex() + increasePos);
    }

    @Override
    public int increaseReadPos(final int increasePos) {
        // Returns the old read position; a negative increment moves back and stops at 0.
        return this.readPos(this.buffer.readerIndex() + increasePos);
    }

    @Override
    public boolean write(final int b) {
        // A read-only buffer refuses before any capacity check, so nothing is written.
        if (this.isReadonly()) {
            return false;
        }
        // With writer 1023 and a growth limit of 1024, one more byte fits; at writer 1024 the call
        // returns false.
        if (this.ensureCapacity(this.buffer.writerIndex() + 1)) {
            this.buffer.writeByte(b);
            return true;
        }
        return false;
    }

    @Override
    public int write(final byte[] buf, final int off, int len) {
        if (buf == null || len < 1) {
            return 0;
        } else if (this.isReadonly()) {
            return -1;
        } else if ((len = Math.min(len, this.buffer.writableBytes())) < 1) {
            return -1;
        }
        this.buffer.writeBytes(buf, off, len);
        return len;
    }

    @Override
    public int write(final ByteBuffer buf) {
        int len = buf == null ? 0 : buf.remaining();
        if (len < 1) {
            return 0;
        } else if (this.isReadonly()) {
            return -1;
        } else if ((len = Math.min(len, this.buffer.writableBytes())) < 1) {
            return -1;
        }
        // The limit is narrowed so Netty copies exactly len bytes and advances the source position
        // by len, then restored so the caller's remaining bytes stay available.
        final int limit = buf.limit();
        buf.limit(buf.position() + len);
        this.buffer.writeBytes(buf);
        buf.limit(limit);
        return len;
    }

    @Override
    public int write(final ReadableByteChannel channel) {
        // Asks for up to the growth limit, but the clamp below cuts this to writableBytes.
        return this.write(channel, this.buffer.maxWritableBytes());
    }

    @Override
    @SneakyThrows
    public int write(final ReadableByteChannel channel, int len) {
        if (channel == null || len < 1) {
            return 0;
        } else if ((len = Math.min(len, this.buffer.writableBytes())) < 1) {
            return -1;
        } else if (channel instanceof ScatteringByteChannel) {
            // Returns what the channel read, which Netty gives as -1 once the channel is closed or
            // at end of stream.
            return this.buffer.writeBytes((ScatteringByteChannel) channel, len);
        } else {
            return NetBufferUtil.transferByCacheBuf(channel, this, len);
        }
    }

    @Override
    public int write(final InputStream stream) {
        final int len = this.buffer.writableBytes();
        // With no room left the stream is not touched and -1 comes back.
        return len == 0 ? -1 : this.write(stream, len);
    }

    @Override
    @SneakyThrows
    public int write(final InputStream stream, int len) {
        if (stream == null || len < 1) {
            return 0;
        } else if ((len = Math.min(len, this.buffer.writableBytes())) < 1) {
            return -1;
        }
        // Netty returns the bytes actually read, or -1 when the stream is already at its end.
        return this.buffer.writeBytes(stream, len);
    }

    @Override
    public boolean writeShort(int v) {
        if (this.isReadonly()) {
            return false;
        }
        // Same pattern as write(int) with 2 bytes; writeInt and writeLong below check 4 and 8.
        if (this.ensureCapacity(this.buffer.writerIndex() + 2)) {
            this.buffer.writeShort(v);
            return true;
        }
        return false;
    }

    @Override
    public boolean writeInt(int v) {
        if (this.isReadonly()) {
            return false;
        }
        if (this.ensureCapacity(this.buffer.writerIndex() + 4)) {
            this.buffer.writeInt(v);
            return true;
        }
        return false;
    }

    @Override
    public boolean writeLong(long v) {
        if (this.isReadonly()) {
            return false;
        }
        if (this.ensureCapacity(this.buffer.writerIndex() + 8)) {
            this.buffer.writeLong(v);
            return true;
        }
        return false;
    }

    @Override
    public byte read() {
        // With nothing left to read this returns 0, the same value as a stored zero byte, and the
        // reader index stays put.
        return this.enableRemaining(this.buffer.readerIndex() + 1) ? this.buffer.readByte() : 0;
    }

    @Override
    public int read(final byte[] buf, final int off, int len) {
        if (buf == null || len < 1) {
            return 0;
        } else if ((len = Math.min(len, this.buffer.readableBytes())) < 1) {
            return -1;
        }
        this.buffer.readBytes(buf, off, len);
        return len;
    }

    @Override
    public int read(final ByteBuffer buf) {
        int len = buf == null ? 0 : buf.remaining();
        if (len < 1) {
            return 0;
        } else if ((len = Math.min(len, this.buffer.readableBytes())) < 1) {
            return -1;
        }
        // Same limit narrowing as in write(ByteBuffer): the target takes exactly len bytes and
        // keeps its original limit.
        final int limit = buf.limit();
        buf.limit(buf.position() + len);
        this.buffer.readBytes(buf);
        buf.limit(limit);
        return len;
    }

    @Override
    @SneakyThrows
    public int read(final WritableByteChannel channel, int len) {
        if (channel == null || len < 1) {
            return 0;
        } else if ((len = Math.min(len, this.buffer.readableBytes())) < 1) {
            return -1;
        } else if (channel instanceof GatheringByteChannel) {
            // Passes on the count the channel took, which a non-blocking channel may cut short.
            return this.buffer.readBytes((GatheringByteChannel) channel, len);
        } else {
            return NetBufferUtil.transferByCacheBuf(this, channel, len);
        }
    }

    @Override
    @SneakyThrows
    public int read(final OutputStream stream, int len) {
        if (stream == null || len < 1) {
            return 0;
        } else if ((len = Math.min(len, this.buffer.readableBytes())) < 1) {
            return -1;
        }
        // Netty moves the whole clipped length into the stream, so len is the count read.
        this.buffer.readBytes(stream, len);
        return len;
    }

    @Override
    public short readShort() {
        return this.enableRemaining(this.buffer.readerIndex() + 2) ? this.buffer.readShort() : 0;
    }

    @Override
    public int readInt() {
        return this.enableRemaining(this.buffer.readerIndex() + 4) ? this.buffer.readInt() : 0;
    }

    @Override
    public long readLong() {
        return this.enableRemaining(this.buffer.readerIndex() + 8) ? this.buffer.readLong() : 0L;
    }

    @Override
    public OutputStream outputStream() {
        // Created on first use and cached, so each later call returns the same stream.
        OutputStream stream = this.outputStream;
        if (stream == null) {
            // Writes through this stream move the same writer index that the write methods here
            // use.
            this.outputStream = stream = new ByteBufOutputStream(this.buffer);
        }
        return stream;
    }

    @Override
    public InputStream inputStream() {
        InputStream stream = this.inputStream;
        if (stream == null) {
            // Reads through this stream advance the same reader index that read and readInt use.
            this.inputStream = stream = new ByteBufInputStream(this.buffer);
        }
        return stream;
    }
}
