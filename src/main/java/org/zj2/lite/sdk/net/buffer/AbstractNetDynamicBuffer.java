/*
 * Stores bytes in a growable chain of ByteBuffer segments held in a DynamicArray. Subclasses
 * supply getByteBuffer, which maps an absolute position to a segment, and ensureCapacityImpl,
 * which grows the storage. Bulk writes first grow capacity for the whole request, then copy
 * segment by segment, advancing a local position and storing writePos once at the end. Reads are
 * bounded by writePos and advance readPos the same way. Multi-byte values use the segment's own
 * put or get when they fit, and fall back to the positional helpers when they would cross a
 * segment end.
 */
package org.zj2.lite.sdk.net.buffer;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import lombok.SneakyThrows;
import org.zj2.lite.util.DynamicArray;

public abstract class AbstractNetDynamicBuffer<R> extends AbstractNetBuffer<DynamicArray<R>> {

    /**
     * readonly is passed as false, so the buffer is never read-only and none of the write methods
     * here check it.
     */
    public AbstractNetDynamicBuffer(boolean direct) {
        super(false, direct, new DynamicArray<>(2, 4));
    }

    /**
     * Always returns true, so writes on this buffer never fail for lack of room.
     * ensureCapacityImpl runs only when the request exceeds the current capacity, and it gets both
     * the old and the requested size.
     */
    @Override
    public boolean ensureCapacity(int capacity) {
        if (this.capacity < capacity) {
            ensureCapacityImpl(this.capacity, capacity);
        }
        return true;
    }

    @Override
    public int write(byte[] buf, int off, int len) {
        if (buf == null || len < 1) return 0;

        int wPos = writePos;
        int remain = len;
        // Capacity is grown for the whole length up front, so every segment fetched in the loop
        // exists. The method returns len, never a partial count.
        ensureCapacity(wPos + len);

        do {
            ByteBuffer byteBuffer = getByteBuffer(wPos);

            // A copy stops at the segment end. For example, 10 bytes with 4 left in the current
            // segment go as 4 here and 6 into the next segment.
            int write = Math.min(byteBuffer.remaining(), remain);
            byteBuffer.put(buf, off, write);

            remain -= write;
            off += write;
            wPos += write;
        } while (remain > 0);

        writePos = wPos;
        return len;
    }

    @Override
    public int write(ByteBuffer buf) {
        int len = buf == null ? 0 : buf.remaining();
        if (len < 1) return 0;

        int wPos = writePos;
        int remain = len;
        ensureCapacity(wPos + len);

        do {
            ByteBuffer byteBuffer = getByteBuffer(wPos);

            int write = Math.min(byteBuffer.remaining(), remain);
            // The source limit is narrowed to position + write so that put copies exactly write
            // bytes, and then it is restored. The source's position still advances by the bytes
            // copied.
            int limit = buf.limit();
            byteBuffer.put(buf.limit(buf.position() + write));
            buf.limit(limit);

            remain -= write;
            wPos += write;
        } while (remain > 0);

        writePos = wPos;
        return len;
    }

    @Override
    public boolean write(int b) {
        int wPos = writePos;
        ensureCapacity(wPos + 1);
        _writeByte(wPos, b);
        writePos = wPos + 1;
        return true;
    }

    @Override
    public int write(InputStream stream) {
        if (stream == null) return 0;
        return NetBufferUtil.transferByCacheBuf(stream, this);
    }

    @Override
    public int write(InputStream stream, int len) {
        if (stream == null || len < 1) return 0;
        return NetBufferUtil.transferByCacheBuf(stream, this, len);
    }

    @Override
    public void _writeByte(int pos, int b) {
        getByteBuffer(pos).put((byte) b);
    }

    @Override
    @SneakyThrows
    public int write(ReadableByteChannel channel) {
        if (channel == null) return 0;

        int all = 0, read;
        int wPos = writePos;
        // Room for one more byte is ensured before each read, so there is a segment at wPos for
        // the channel to fill.
        ensureCapacity(wPos + 1);
        do {
            ByteBuffer byteBuffer = getByteBuffer(wPos);
            read = channel.read(byteBuffer);
            if (read != -1) {
                wPos += read;
                // writePos is stored after every read, so bytes already taken stay counted if a
                // later read throws.
                writePos = wPos;
                all += read;
                ensureCapacity(wPos + 1);
            }
        } while (read > 0);

        // Returns -1 rather than 0 when the channel gave no bytes, ended or had none ready.
        return all == 0 ? -1 : all;
    }

    @Override
    @SneakyThrows
    public int write(ReadableByteChannel channel, int len) {
        if (channel == null || len < 1) return 0;

        int all = 0, remain = len, read;
        int wPos = writePos;
        ensureCapacity(wPos + 1);
        // The loop goes on after a short read. It stops only at end of stream, on a zero read, or
        // once len bytes are in.
        do {
            ByteBuffer byteBuffer = getByteBuffer(wPos);
            read = Math.min(remain, byteBuffer.remaining());
            // The segment limit is cut to the bytes still wanted, so one read never takes more
            // than remain even when the segment has more room.
            byteBuffer.limit(byteBuffer.position() + read);

            read = channel.read(byteBuffer);
            if (read != -1) {
                wPos += read;
                writePos = wPos;
                all += read;
                remain -= read;
                ensureCapacity(wPos + 1);
            }
        } while (read > 0 && remain > 0);

        return all == 0 ? -1 : all;
    }

    @Override
    public boolean writeShort(int v) {
        int wPos = writePos;
        ensureCapacity(wPos + 2);
        ByteBuffer buffer = getByteBuffer(wPos);

        // With fewer than 2 bytes left in this segment, the value crosses into the next one and
        // putShort would throw BufferOverflowException, so the positional _writeShort is used
        // instead. writeInt and writeLong make the same split at 4 and 8 bytes.
        if (buffer.remaining() < 2) _writeShort(wPos, v);
        else buffer.putShort((short) v);

        writePos = wPos + 2;
        return true;
    }

    @Override
    public boolean writeInt(int v) {
        int wPos = writePos;
        ensureCapacity(wPos + 4);
        ByteBuffer buffer = getByteBuffer(wPos);

        if (buffer.remaining() < 4) _writeInt(wPos, v);
        else buffer.putInt(v);

        writePos = wPos + 4;
        return true;
    }

    @Override
    public boolean writeLong(long v) {
        int wPos = writePos;
        ensureCapacity(wPos + 8);
        ByteBuffer buffer = getByteBuffer(wPos);

        if (buffer.remaining() < 8) _writeLong(wPos, v);
        else buffer.putLong(v);

        writePos = wPos + 8;
        return true;
    }

    @Override
    public int read(byte[] buf, int off, int len) {
        if (buf == null || len < 1) return 0;

        int rPos = readPos;
        // The request is cut to the unread bytes. -1 means nothing is unread, while 0 is returned
        // for a null or empty destination.
        len = Math.min(len, writePos - rPos);
        if (len < 1) return -1;

        int remain = len;
        do {
            ByteBuffer byteBuffer = getByteBuffer(rPos);

            int read = Math.min(byteBuffer.remaining(), remain);
            byteBuffer.get(buf, off, read);

            off += read;
            rPos += read;
            remain -= read;
        } while (remain > 0);

        readPos = rPos;
        return len;
    }

    @Override
    public int read(ByteBuffer buf) {
        int len = buf == null ? 0 : buf.remaining();
        if (len < 1) return 0;

        int rPos = readPos;
        len = Math.min(len, writePos - rPos);
        if (len < 1) return -1;

        int remain = len;
        do {
            ByteBuffer byteBuffer = getByteBuffer(rPos);

            int read = Math.min(byteBuffer.remaining(), remain);
            // The segment limit bounds the copy to read bytes, since put(ByteBuffer) would
            // otherwise move the segment's whole remainder.
            byteBuffer.limit(byteBuffer.position() + read);
            buf.put(byteBuffer);

            rPos += read;
            remain -= read;
        } while (remain > 0);

        readPos = rPos;
        return len;
    }

    @Override
    @SneakyThrows
    public int read(WritableByteChannel channel, int len) {
        if (channel == null || len < 1) return 0;

        len = Math.min(len, readableLength());
        if (len < 1) return -1;

        int all = 0, remain = len, read;
        int rPos = readPos;
        do {
            ByteBuffer byteBuffer = getByteBuffer(rPos);

            read = Math.min(remain, byteBuffer.remaining());
            // The limit caps what the channel may take. A channel that accepts fewer bytes still
            // moves readPos by what it took, and a zero return ends the loop.
            byteBuffer.limit(byteBuffer.position() + read);

            read = channel.write(byteBuffer);
            if (read != -1) {
                rPos += read;
                all += read;
                remain -= read;
            }
        } while (read > 0 && remain > 0);

        readPos = rPos;
        return all == 0 ? -1 : all;
    }

    @Override
    public short readShort() {
        int rPos = readPos;
        // When fewer than 2 unread bytes remain, 0 is returned and readPos is left where it was.
        if (!enableRemaining(rPos + 2)) return 0;

        ByteBuffer buffer = getByteBuffer(rPos);
        // readPos is advanced before the value is read, and the split path reads from the saved
        // rPos, so both paths read the same 2 bytes.
        readPos = rPos + 2;
        return buffer.remaining() < 2 ? _readShort(rPos) : buffer.getShort();
    }

    @Override
    public int readInt() {
        int rPos = readPos;
        if (!enableRemaining(rPos + 4)) return 0;

        ByteBuffer buffer = getByteBuffer(rPos);
        readPos = rPos + 4;
        return buffer.remaining() < 4 ? _readInt(rPos) : buffer.getInt();
    }

    @Override
    public long readLong() {
        int rPos = readPos;
        if (!enableRemaining(rPos + 8)) return 0L;

        ByteBuffer buffer = getByteBuffer(rPos);
        readPos = rPos + 8;
        return buffer.remaining() < 8 ? _readLong(rPos) : buffer.getLong();
    }

    @Override
    protected void _writeBytes(int pos, byte[] srcBuf, int srcOff, int len) {
        getByteBuffer(pos).put(srcBuf, srcOff, len);
    }

    @Override
    protected void _writeBytes(int pos, ByteBuffer srcBuf, int len) {
        int limit = srcBuf.limit();
        getByteBuffer(pos).put(srcBuf.limit(srcBuf.position() + len));
        srcBuf.limit(limit);
    }

    @Override
    protected void _readBytes(int pos, byte[] dstBuf, int dstOff, int len) {
        getByteBuffer(pos).get(dstBuf, dstOff, len);
    }

    @Override
    protected void _readBytes(int pos, ByteBuffer dstBuf, int len) {
        ByteBuffer buffer = getByteBuffer(pos);
        // Only len bytes of the segment are offered to the destination, through the segment's
        // limit.
        buffer.limit(buffer.position() + len);
        dstBuf.put(buffer);
    }

    @Override
    public byte _readByte(int pos) {
        return getByteBuffer(pos).get();
    }

    /**
     * Callers treat the result as positioned at pos, with remaining() counting the bytes to the
     * end of the segment that holds pos, and they move data through it directly.
     */
    protected abstract ByteBuffer getByteBuffer(int pos);

    /**
     * Called only from ensureCapacity and only when capacity is below the request. The writes then
     * fetch a segment for every position up to the requested size.
     */
    protected abstract void ensureCapacityImpl(int oldCapacity, int capacity);
}
