/*
 * Wraps a ByteBuffer as a fixed-size buffer with the wrapped buffer's read-only flag, direct flag
 * and capacity, tracking read and write positions apart from the ByteBuffer's own. Each bulk copy
 * calls clear() before setting position and limit, since earlier calls leave them moved.
 */
package org.zj2.lite.sdk.net.buffer;

import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import lombok.SneakyThrows;

/**
 * ByteBuffer定长缓冲区
 *
 */
public class NetFixedByteBuffer extends AbstractNetFixedBuffer<ByteBuffer> {

	public NetFixedByteBuffer(ByteBuffer buffer) {
		// 获取buffer也是定长
		super(buffer.isReadOnly(), buffer.isDirect(), buffer, buffer.capacity());
	}

	public NetFixedByteBuffer(ByteBuffer buffer, int off, int len) {
		// writePos is set first because readPos may not exceed it.
		this(buffer);
		writePos(off + len);
		readPos(off);
	}

	@Override
	public void _writeByte(int pos, int b) {
		raw.put(pos, (byte) b);
	}

	@Override
	public byte _readByte(int pos) {
		return raw.get(pos);
	}

	@Override
	public void _writeBytes(int pos, byte[] srcBuf, int srcOff, int len) {
		raw.clear().position(pos).put(srcBuf, srcOff, len);
	}

	@Override
	public void _writeBytes(int pos, ByteBuffer srcBuf, int len) {
		final int limit = srcBuf.limit();
		// The source limit is cut to len bytes for the put and restored afterwards, leaving the
		// source position advanced by len.
		raw.clear().position(pos).put(srcBuf.limit(srcBuf.position() + len));
		srcBuf.limit(limit);
	}

	@Override
	public void _readBytes(int pos, byte[] dstBuf, int dstOff, int len) {
		raw.clear().position(pos).get(dstBuf, dstOff, len);
	}

	@Override
	public void _readBytes(int pos, ByteBuffer dstBuf, int len) {
		dstBuf.put(raw.clear().position(pos).limit(pos + len));
	}

	@Override
	@SneakyThrows
	public int write(ReadableByteChannel src, int len) {
		if (src == null || len < 1) {
			return 0;
		}
		if (readonly || (len = Math.min(len, writableLength())) < 1) {
			return -1;
		}
		final int pos = writePos;
		// A channel may read fewer bytes or return -1 at end of stream, so writePos moves only by
		// a positive count.
		int wrote = src.read(raw.clear().position(pos).limit(pos + len));
		if (wrote > 0) {
			writePos = pos + wrote;
		}
		return wrote;
	}

	@Override
	@SneakyThrows
	public int read(WritableByteChannel dst, int len) {
		if (dst == null || len < 1) {
			return 0;
		}
		if ((len = Math.min(len, readableLength())) < 1) {
			return -1;
		}
		final int pos = readPos;
		// A channel may accept only part of the range, so readPos advances by the count actually
		// written.
		int read = dst.write(raw.clear().position(pos).limit(pos + len));
		if (read > 0) {
			readPos = pos + read;
		}
		return read;
	}

}
