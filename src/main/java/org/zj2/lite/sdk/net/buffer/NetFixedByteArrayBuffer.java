/*
 * Wraps a heap byte array as a fixed-size, writable, non-direct buffer whose capacity is the array
 * length, and supplies the stream transfers and the raw position-based array copies.
 */
package org.zj2.lite.sdk.net.buffer;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import lombok.SneakyThrows;

/**
 * byte数组定长缓冲区
 */
public class NetFixedByteArrayBuffer extends AbstractNetFixedBuffer<byte[]> {

	public NetFixedByteArrayBuffer(byte[] buffer) {
		super(false, false, buffer, buffer.length);
	}

	public NetFixedByteArrayBuffer(byte[] buffer, int off, int len) {
		// writePos is set before readPos because a read position may not exceed the write
		// position.
		this(buffer);
		writePos(off + len);
		readPos(off);
	}

	@Override
	@SneakyThrows
	public int write(InputStream src, int len) {
		if (src == null || len < 1) {
			return 0;
		}
		if (readonly || (len = Math.min(len, writableLength())) < 1) {
			return -1;
		}
		final int pos = writePos;
		// InputStream.read may fill fewer than len bytes or return -1 at end of stream, so
		// writePos moves only by a positive count.
		int wrote = src.read(raw, pos, len);
		if (wrote > 0) {
			writePos = pos + wrote;
		}
		return wrote;
	}

	@Override
	@SneakyThrows
	public int read(OutputStream dst, int len) {
		if (dst == null || len < 1) {
			return 0;
		}
		if ((len = Math.min(len, readableLength())) < 1) {
			return -1;
		}
		final int pos = readPos;
		// OutputStream.write takes all len bytes at once, so readPos advances by the full len.
		dst.write(raw, pos, len);
		readPos = pos + len;
		return len;
	}

	public void _writeByte(int pos, int b) {
		raw[pos] = (byte) b;
	}

	public byte _readByte(int pos) {
		return raw[pos];
	}

	public void _writeBytes(int pos, byte[] srcBuf, int srcOff, int len) {
		System.arraycopy(srcBuf, srcOff, raw, pos, len);
	}

	public void _writeBytes(int pos, ByteBuffer srcBuf, int len) {
		srcBuf.get(raw, pos, len);
	}

	public void _readBytes(int pos, byte[] dstBuf, int dstOff, int len) {
		System.arraycopy(raw, pos, dstBuf, dstOff, len);
	}

	public void _readBytes(int pos, ByteBuffer dstBuf, int len) {
		dstBuf.put(raw, pos, len);
	}
}
