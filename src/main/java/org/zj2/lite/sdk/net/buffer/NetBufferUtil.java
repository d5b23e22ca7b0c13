/*
 * Moves bytes between NetByteBuffer instances and streams, channels or other NetByteBuffers. Most
 * paths copy through a scratch array or direct ByteBuffer from CodecUtil.plus.getBuffer(), in
 * chunks no larger than that scratch buffer, and return -1 when nothing moved. When either side of
 * a buffer-to-buffer transfer is an AbstractNetDynamicBuffer, transfer skips the scratch copy and
 * works straight through its segments. Several paths that read from a NetByteBuffer set readPos at
 * the end to the start plus the bytes the destination accepted.
 */
package org.zj2.lite.sdk.net.buffer;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import lombok.SneakyThrows;
import org.zj2.lite.common.util.NumUtil;
import org.zj2.lite.util.codec.CodecUtil;

public class NetBufferUtil {

    /**
     * Reads the stream to its end in chunks the size of the scratch array. The total counts bytes
     * read from the stream, and -1 means the stream gave nothing.
     */
    @SneakyThrows
    public static int transferByCacheBuf(InputStream srcStream, NetByteBuffer dstBuffer) {
        int totalWrote = 0;
        int read;
        byte[] buffer = CodecUtil.plus.getBuffer().heapBuffer();

        do {
            read = srcStream.read(buffer);
            if (read > 0) {
                dstBuffer.write(buffer, 0, read);
                totalWrote += read;
            }
        } while (read != -1);

        return totalWrote == 0 ? -1 : totalWrote;
    }

    @SneakyThrows
    public static int transferByCacheBuf(InputStream srcStream, NetByteBuffer dstBuffer, int len) {
        int totalWrote = 0;
        int read;

        int remain = len;
        byte[] buffer = CodecUtil.plus.getBuffer().heapBuffer();
        int bufLen = buffer.length;

        do {
            // Each read asks for at most the scratch length and the bytes still owed, so no more
            // than len bytes are taken from the stream.
            read = srcStream.read(buffer, 0, Math.min(bufLen, remain));
            if (read > 0) {
                dstBuffer.write(buffer, 0, read);
                totalWrote += read;
                remain -= read;
            }
        } while (read != -1 && remain > 0);

        return totalWrote == 0 ? -1 : totalWrote;
    }

    @SneakyThrows
    public static int transferByCacheBuf(NetByteBuffer srcBuffer, OutputStream dstStream, int len) {
        int read;
        byte[] buffer = CodecUtil.plus.getBuffer().heapBuffer();
        int totalRead = 0;
        int remain = len, bufLen = buffer.length, wrote;

        // readPos is saved first and written back after the loop as the start plus the counted
        // bytes.
        int readPos = srcBuffer.readPos();
        do {
            wrote = read = srcBuffer.read(buffer, 0, Math.min(bufLen, remain));
            if (read > 0) {
                dstStream.write(buffer, 0, read);
            }

            if (wrote > 0) {
                readPos += wrote;
                totalRead += wrote;
                remain -= wrote;
            }
        } while (wrote != -1 && read == wrote && remain > 0);

        srcBuffer.readPos(readPos);
        return totalRead == 0 ? -1 : totalRead;
    }

    @SneakyThrows
    public static int transferByCacheBuf(ReadableByteChannel srcChannel, NetByteBuffer dstBuffer) {
        int read;
        ByteBuffer buffer = CodecUtil.plus.getBuffer().directBuffer();
        int totalWrote = 0;

        do {
            // clear before each read and flip before each write switch the scratch buffer between
            // filling and draining. The loop stops on a 0 read, so a non-blocking channel with no
            // data ready ends the transfer.
            read = srcChannel.read(buffer.clear());
            if (read > 0) {
                dstBuffer.write(buffer.flip());
                totalWrote += read;
            }
        } while (read > 0);

        return totalWrote == 0 ? -1 : totalWrote;
    }

    @SneakyThrows
    public static int transferByCacheBuf(ReadableByteChannel srcChannel, NetByteBuffer dstBuffer, int len) {
        int read;
        ByteBuffer buffer = CodecUtil.plus.getBuffer().directBuffer();
        int totalWrote = 0;
        int remain = len, bufLen = buffer.capacity();
        do {
            // The limit caps each read at the bytes still wanted. If the scratch buffer held 4096
            // bytes, len 5000 would read up to 4096 and then up to 904.
            buffer.clear().limit(Math.min(bufLen, remain));
            read = srcChannel.read(buffer);
            if (read > 0) {
                dstBuffer.write(buffer.flip());
                totalWrote += read;
                remain -= read;
            }
        } while (read > 0 && remain > 0);

        return totalWrote == 0 ? -1 : totalWrote;
    }

    @SneakyThrows
    public static int transferByCacheBuf(NetByteBuffer srcBuffer, WritableByteChannel dstChannel, int len) {
        int read;
        ByteBuffer buffer = CodecUtil.plus.getBuffer().directBuffer();
        int totalRead = 0;
        int remain = len, bufLen = buffer.capacity(), wrote;

        int readPos = srcBuffer.readPos();
        do {
            buffer.clear().limit(Math.min(bufLen, remain));
            wrote = read = srcBuffer.read(buffer);
            if (read > 0) {
                // When the channel accepts fewer bytes than were read, say 60 of 100, wrote
                // differs from read and the loop ends. readPos then lands 60 past where this chunk
                // started, leaving the other 40 unread.
                wrote = dstChannel.write(buffer.flip());
            }

            if (wrote > 0) {
                readPos += wrote;
                totalRead += wrote;
                remain -= wrote;
            }
        } while (wrote != -1 && read == wrote && remain > 0);

        // only bytes that reached the channel count as consumed
        srcBuffer.readPos(readPos);
        return totalRead == 0 ? -1 : totalRead;
    }

    public static int transfer(NetByteBuffer srcBuffer, NetByteBuffer dstBuffer, int len) {
        // A dynamic destination is preferred, then a dynamic source. The copy goes through a
        // scratch buffer only when neither side is dynamic.
        if (dstBuffer instanceof AbstractNetDynamicBuffer) {
            return transfer(srcBuffer, (AbstractNetDynamicBuffer<?>) dstBuffer, len);
        } else if (srcBuffer instanceof AbstractNetDynamicBuffer) {
            return transfer((AbstractNetDynamicBuffer<?>) srcBuffer, dstBuffer, len);
        }
        return transferByCacheBuf(srcBuffer, dstBuffer, len);
    }

    private static int transfer(AbstractNetDynamicBuffer<?> srcBuffer, NetByteBuffer dstBuffer, int len) {
        // The request is cut to the unread bytes, so no segment is read past writePos.
        int all = 0, remain = Math.min(len, srcBuffer.readableLength());
        // An empty source gives 0 here, not the -1 the scratch-buffer paths return.
        if (remain < 1) return 0;
        int rPos = srcBuffer.readPos;
        int read, write;
        do {
            ByteBuffer sBuf = srcBuffer.getByteBuffer(rPos);
            read = NumUtil.plus.min(remain, sBuf.remaining());
            // The segment limit offers the destination at most read bytes, and the loop goes on
            // only while the destination takes all of them.
            write = dstBuffer.write(sBuf.limit(sBuf.position() + read));

            if (write > 0) {
                remain -= write;
                rPos += write;
                all += write;
            }
        } while (remain > 0 && read > 0 && read == write);
        // readPos moves by exactly the bytes the destination accepted.
        srcBuffer.readPos = rPos;
        return all;
    }

    private static int transfer(NetByteBuffer srcBuffer, AbstractNetDynamicBuffer<?> dstBuffer, int len) {
        int wPos = dstBuffer.writePos;
        // Capacity for all len bytes is reserved first, even when the source holds fewer.
        dstBuffer.ensureCapacity(wPos + len);
        int remain = len, write, read;
        do {
            ByteBuffer dBuf = dstBuffer.getByteBuffer(wPos);
            // With len 10 and 6 bytes left in the current segment, 6 are requested here and the
            // other 4 from the next segment.
            write = NumUtil.plus.min(remain, dBuf.remaining());
            // writePos moves only by what the source gave, and a short read ends the loop.
            read = srcBuffer.read(dBuf.limit(dBuf.position() + write));
            if (read > 0) {
                remain -= read;
                dstBuffer.writePos = wPos += read;
            }
        } while (remain > 0 && read == write);
        // The result is the bytes actually received; the source's own read has already moved its
        // readPos.
        return len - remain;
    }

    public static int transferByCacheBuf(NetByteBuffer srcBuffer, NetByteBuffer dstBuffer, int len) {
        int all = 0;
        int readPos = srcBuffer.readPos();

        int read, write, bufLen;
        // A direct source is copied through a direct scratch buffer, and a heap source through a
        // byte array.
        if (srcBuffer.isDirect()) {
            ByteBuffer buf = CodecUtil.plus.getBuffer().directBuffer();
            bufLen = buf.capacity();
            do {
                buf.clear();
                read = srcBuffer.read(buf, 0, Math.min(len, bufLen));
                buf.flip();
                write = dstBuffer.write(buf);
                if (write > 0) {
                    all += write;
                    len -= write;
                }
            } while (len > 0 && read > 0 && read == write);
        } else {
            byte[] buf = CodecUtil.plus.getBuffer().heapBuffer();
            bufLen = buf.length;
            do {
                read = srcBuffer.read(buf, 0, Math.min(len, bufLen));
                write = dstBuffer.write(buf, 0, read);
                if (write > 0) {
                    all += write;
                    len -= write;
                }
            } while (len > 0 && read > 0 && read == write);
        }
        // readPos is set to the start plus the bytes the destination took, so bytes read into the
        // scratch buffer but refused stay unread.
        srcBuffer.readPos(readPos + all);
        return all;
    }
}
