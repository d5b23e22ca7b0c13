/*
 * Base for byte buffers that keep separate read and write cursors over a raw storage object, with
 * subclasses supplying single-byte and bulk access by absolute position. The cursor setters clamp
 * readPos to 0 through writePos and writePos to 0 through capacity. Reads never pass writePos and
 * return 0 or -1 instead of throwing. Multi-byte values are built from single bytes in big-endian
 * order, marks let callers rewind either cursor once, and stream views are created lazily over the
 * same cursors.
 */
package org.zj2.lite.sdk.net.buffer;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

import org.zj2.lite.common.util.NumUtil;

public abstract class AbstractNetBuffer<T> implements NetByteBuffer {

    protected final boolean readonly;
    protected final boolean direct;
    protected final T raw;

    /**
     * Starts at 0 and nothing here raises it, so until a subclass sets it, writableLength is 0 and
     * writePos(int) clamps every position to 0.
     */
    protected int capacity;
    protected int writePos;
    protected int readPos;
    /**
     * -1 means no mark; reset and its single-cursor forms restore only marks that are not -1, then
     * clear them.
     */
    protected int markWritePos;
    protected int markReadPos;

    private OutputStream outputStream;
    private InputStream inputStream;

    /**
     * 根据堆内或直接内存，初始化一个内存缓冲区。
     *
     * @param readonly 是否只读。
     * @param direct   是否为直接内存，即是否直接在JVM堆外分配内存。
     * @param raw      当前资源的原始形态。
     */
    public AbstractNetBuffer(boolean readonly, boolean direct, T raw) {
        this.readonly = readonly;
        this.direct = direct;
        this.raw = raw;
        this.capacity = 0;

        // 初始化缓冲区读写位置
        this.writePos = 0;
        this.readPos = 0;
        // 初始化标记位置为-1，表示未标记
        this.markWritePos = -1;
        this.markReadPos = -1;
    }


    @Override
    public boolean ensureCapacity(int capacity) {
        // Only reports whether the requested size already fits; this class never grows the buffer.
        return capacity <= this.capacity;
    }

    /**
     * 检查内存缓冲区是否是直接内存。
     *
     * @return 如果内存缓冲区是直接内存，返回true；否则返回false。
     */
    @Override
    public boolean isDirect() {
        return direct;
    }

    @Override
    public T rawBuffer() {
        return raw;
    }

    public int capacity() {
        return capacity;
    }

    @Override
    public boolean isReadonly() {
        return readonly;
    }

    /**
     * 获取当前写入位置的字节索引。
     *
     * @return int 返回下一次写入操作的起始位置，即最后一个数据字节之后的位置。
     */
    @Override
    public int writePos() {
        return writePos;
    }

    /**
     * 获取缓冲区中的读取位置。
     * 读取位置（readPos）是指在当前内存缓冲区中，下一次读操作将开始的位置。
     *
     * @return 当前的读取位置，即下次读操作将开始的字节索引。
     */
    @Override
    public int readPos() {
        return readPos;
    }

    /**
     * 获取当前内存资源对象中可写入的数据长度。
     *
     * @return int 返回当前资源对象可写入的数据长度（以字节为单位）。
     * 该方法通过比较容量和写位置的差值，计算资源对象可写入的数据长度，
     * 用于确定资源对象中尚未使用的存储空间大小。
     */
    public int writableLength() {
        return capacity - writePos;
    }

    /**
     * 获取可读数据的长度。
     * 当前可读数据长度是由写入位置减去读取位置得出的。
     *
     * @return int 返回可读取的数据长度。
     */
    @Override
    public int readableLength() {
        return writePos - readPos;
    }


    /**
     * 在当前位置设置标记，以便后续reset操作能够回到这个位置。
     * 此方法用于在内存资源的读写过程中，标记当前的读写位置，
     * 以便在需要时能够返回到这个已标记的位置。
     */
    @Override
    public void mark() {
        markWritePos = writePos;
        markReadPos = readPos;
    }

    /**
     * 在当前读位置设置标记。
     * 该方法用于在资源的读操作中设置一个标记点，以便后续可以回到这个标记点重新开始读操作。
     */
    @Override
    public void markReadPos() {
        markReadPos = readPos;
    }

    /**
     * 在写入位置标记当前位置。
     * 此方法用于在需要时记录当前的写入位置，以便于后续操作可以回到这个位置。
     */
    @Override
    public void markWritePos() {
        markWritePos = writePos;
    }


    /**
     * 重置读写位置的标记。
     * <p>
     * 此方法用于在资源的读写操作过程中，回到之前标记的读写位置。
     * 如果读写位置被标记（markWritePos 或 markReadPos 不为 -1），
     * 则将读写位置重置到标记的位置，并清除标记。
     */
    @Override
    public void reset() {
        // Each cursor is restored only if its own mark is set, so after markReadPos alone, reset
        // moves readPos and leaves writePos where it is.
        if (markWritePos != -1) {
            writePos = markWritePos;
            markWritePos = -1;
        }

        if (markReadPos != -1) {
            readPos = markReadPos;
            markReadPos = -1;
        }
    }

    /**
     * 重置读取位置到先前标记的位置。
     * 一旦重置，标记被清除，以避免重复重置。
     */
    @Override
    public void resetReadPos() {
        if (markReadPos != -1) {
            readPos = markReadPos;
            markReadPos = -1;
        }
    }

    /**
     * 重置写指针位置。
     * 当前写指针位置将被重置回之前标记的位置。
     * 如果未标记过位置，则不执行任何操作。
     */
    @Override
    public void resetWritePos() {
        if (markWritePos != -1) {
            writePos = markWritePos;
            markWritePos = -1;
        }
    }

    /**
     * 清除缓冲区的内容和重置读写指针。
     */
    @Override
    public void clear() {
        // Only cursors and marks change; bytes already in the storage stay as they were until
        // overwritten.
        writePos = 0;
        readPos = 0;
        markWritePos = -1;
        markReadPos = -1;
    }

    /**
     * 设置当前写入位置。
     * 新的写入位置会被限制在 0 到 capacity 之间（包括 0 和 capacity）。
     *
     * @param pos 新的写入位置。
     * @return int - 原先的写入位置。
     */
    @Override
    public int writePos(int pos) {
        int oldPos = writePos;
        // 确保新的写入位置不会超过缓冲区容量且不会小于0
        this.writePos = NumUtil.plus.between(pos, 0, capacity);
        return oldPos;
    }

    /**
     * 更新读取位置。
     * 新的读取位置会被限制在 0 到当前写入位置之间。
     *
     * @param pos 新的读取位置。
     * @return int - 原先的读取位置。
     */
    @Override
    public int readPos(int pos) {
        int oldPos = readPos;
        // 确保新的读取位置不会超过当前的写入位置，且不会小于0。
        this.readPos = NumUtil.plus.between(pos, 0, writePos);
        return oldPos;
    }

    /**
     * 增加写入位置的偏移量。
     *
     * @param increasePos 增加的写入位置偏移量。
     * @return int, 返回原先的写入位置。
     */
    @Override
    public int increaseWritePos(int increasePos) {
        // Goes through the clamping setter: with writePos 60 and capacity 64, an increase of 10
        // ends at 64 and returns 60.
        return writePos(writePos + increasePos);
    }

    /**
     * 增加读取位置。
     *
     * @param increasePos 要增加的读取位置大小。
     * @return int 返回原先的读取位置。
     */
    @Override
    public int increaseReadPos(int increasePos) {
        return readPos(readPos + increasePos);
    }

    /**
     * 判断当前资源是否可以读取到指定位置。
     *
     * @param pos 读取结束的位置。
     * @return boolean, 如果指定位置不超过写入位置则返回true，否则返回false。
     */
    protected boolean enableRemaining(int pos) {
        // pos is an exclusive end: reading n bytes at readPos needs readPos + n to be at most
        // writePos.
        return pos <= writePos;
    }

    @Override
    public byte read() {
        int pos = readPos;
        // With readPos 10 and writePos 11, one byte is read. A second call finds 12 > 11 and
        // returns 0 without moving readPos, so a 0 result alone does not show whether a byte was
        // read.
        if (enableRemaining(pos + 1)) {
            readPos = pos + 1;
            return _readByte(pos);
        } else {
            return 0;
        }
    }

    @Override
    public short readShort() {
        int pos = readPos;
        if (enableRemaining(pos + 2)) {
            // readPos is advanced first, but decoding uses the saved pos, so the value comes from
            // the bytes just stepped over.
            readPos = pos + 2;
            return _readShort(pos);
        } else {
            return 0;
        }
    }

    @Override
    public int readInt() {
        int pos = readPos;
        if (enableRemaining(pos + 4)) {
            readPos = pos + 4;
            return _readInt(pos);
        } else {
            return 0;
        }
    }

    @Override
    public long readLong() {
        int pos = readPos;
        if (enableRemaining(pos + 8)) {
            readPos = pos + 8;
            return _readLong(pos);
        } else {
            return 0L;
        }
    }

    @Override
    public int read(byte[] buf, int off, int len) {
        // Returns 0 when nothing is asked for and -1 when something is asked for but nothing is
        // readable, matching stream conventions.
        if (buf == null || len < 1) {
            return 0;
        } else {
            int pos = readPos;

            // 计算实际可以读的长度
            len = Math.min(len, writePos - pos);
            // With readPos 5, writePos 8 and len 10, only 3 bytes are copied and 3 is returned.
            if (len < 1) {
                // 没有可读数据
                return -1;
            }

            _readBytes(pos, buf, off, len);
            readPos = pos + len;
            return len;
        }
    }

    @Override
    public int read(ByteBuffer buf) {
        // A null ByteBuffer counts as zero remaining and returns 0.
        int len = (buf == null) ? 0 : buf.remaining();
        if (len < 1) {
            return 0;
        } else {
            int pos = readPos;
            len = Math.min(len, writePos - pos);
            if (len < 1) {
                // 没有可读数据
                return -1;
            }
            _readBytes(pos, buf, len);
            readPos = pos + len;
            return len;
        }
    }

    @Override
    public int read(WritableByteChannel channel, int len) {
        if (channel == null || len < 1) {
            return 0;
        }

        // len is capped at the readable length before the transfer, so the helper is never asked
        // for more bytes than were written.
        len = Math.min(len, readableLength());
        if (len < 1) {
            return -1;
        }

        return NetBufferUtil.transferByCacheBuf(this, channel, len);
    }

    @Override
    public int read(OutputStream stream, int len) {
        if (stream == null || len < 1) {
            return 0;
        }

        len = Math.min(len, readableLength());
        if (len < 1) {
            return -1;
        }

        return NetBufferUtil.transferByCacheBuf(this, stream, len);
    }


    @Override
    public OutputStream outputStream() {
        OutputStream stream = outputStream;
        if (stream == null) {
            // Created on the first call and cached, so every later call returns the same stream
            // over this buffer's cursors.
            outputStream = stream = new NetByteBufferOutputStream(this);
        }
        return stream;
    }

    @Override
    public InputStream inputStream() {
        InputStream stream = inputStream;
        if (stream == null) {
            inputStream = stream = new NetByteBufferInputStream(this);
        }
        return stream;
    }


    protected abstract void _writeByte(int pos, int v);

    protected void _writeShort(int pos, int v) {
        // Big-endian: the high byte goes first. _writeByte receives values wider than 8 bits, such
        // as v >>> 8, so implementations must store only the low byte.
        _writeByte(pos, v >>> 8);
        _writeByte(pos + 1, v);
    }

    protected void _writeInt(int pos, int v) {
        // 0x01020304 is written as 01, 02, 03, 04 at pos through pos + 3.
        _writeByte(pos, v >>> 24);
        _writeByte(pos + 1, v >>> 16);
        _writeByte(pos + 2, v >>> 8);
        _writeByte(pos + 3, v);
    }

    protected void _writeLong(int pos, long v) {
        _writeByte(pos, (int) (v >>> 56));
        _writeByte(pos + 1, (int) (v >>> 48));
        _writeByte(pos + 2, (int) (v >>> 40));
        _writeByte(pos + 3, (int) (v >>> 32));
        _writeByte(pos + 4, (int) (v >>> 24));
        _writeByte(pos + 5, (int) (v >>> 16));
        _writeByte(pos + 6, (int) (v >>> 8));
        _writeByte(pos + 7, (int) v);
    }

    protected abstract byte _readByte(int pos);

    protected short _readShort(int pos) {
        // 从pos位置读取第一个字节，为高阶字节
        short b = (short) (0xff & _readByte(pos));
        // The 0xff masks keep the signed bytes from sign-extending: bytes AB and CD give 0xABCD,
        // which as a short is -21555.
        b <<= 8; // 高阶字节左移8位

        // 从pos+1位置读取第二个字节，为低阶字节
        b |= 0xff & _readByte(pos + 1);
        return b;
    }

    protected int _readInt(int pos) {
        // 从pos位置读取第一个字节，将其转换为赋给变量b
        int b = 0xff & _readByte(pos);
        // 将已读到的字节向左移动8位
        b <<= 8;
        // 读取pos+1位置的字节，并将其与已读到的部分字节合并
        b |= 0xff & _readByte(pos + 1);
        // 再次向左移动8位，以准备接收后续字节
        b <<= 8;
        // 读取pos+2位置的字节，并将其与已读到的部分字节合并
        b |= 0xff & _readByte(pos + 2);
        // 再次向左移动8位，以准备接收后续字节
        b <<= 8;
        // 读取pos+3位置的字节，并将其与已读到的部分字节合并
        b |= 0xff & _readByte(pos + 3);
        // 返回合并后的整数值 b
        return b;
    }

    /**
     * Same pattern as _readInt, widened to long: each masked byte is shifted in from the right, so
     * seven zero bytes followed by FF give 255, not -1.
     */
    protected long _readLong(int pos) {
        // 从pos位置开始读取一个字节，作为long的最高字节
        long b = 0xff & _readByte(pos);
        // 将已读取的字节移到高位
        b <<= 8;
        // 读取下一个字节，并将其加入到最终的long值中
        b |= 0xff & _readByte(pos + 1);
        // 依此类推，逐步读取剩余的字节，直到填满long值的所有位
        b <<= 8;
        b |= 0xff & _readByte(pos + 2);
        b <<= 8;
        b |= 0xff & _readByte(pos + 3);
        b <<= 8;
        b |= 0xff & _readByte(pos + 4);
        b <<= 8;
        b |= 0xff & _readByte(pos + 5);
        b <<= 8;
        b |= 0xff & _readByte(pos + 6);
        b <<= 8;
        b |= 0xff & _readByte(pos + 7);
        // 返回最终构造的long值
        return b;
    }

    /**
     * The bulk hooks take absolute positions and do not move cursors; the read methods above
     * update readPos themselves after calling them.
     */
    protected abstract void _writeBytes(int pos, byte[] buf, int off, int len);

    protected abstract void _writeBytes(int pos, ByteBuffer buf, int len);

    protected abstract void _readBytes(int pos, byte[] buf, int off, int len);

    protected abstract void _readBytes(int pos, ByteBuffer buf, int len);

}
