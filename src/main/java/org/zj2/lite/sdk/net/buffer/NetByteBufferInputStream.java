package org.zj2.lite.sdk.net.buffer;

import java.io.InputStream;

public class NetByteBufferInputStream extends InputStream {
	private final NetByteBuffer buffer;

	public NetByteBufferInputStream(NetByteBuffer buffer) {
		this.buffer = buffer;
	}

	@Override
	public int read() {
		// -1 at the end of the data, as an InputStream gives. The mask keeps a byte in 0..255, so
		// bytes above 0x7F are not returned as negative ints.
		return buffer.readableLength() < 1 ? -1 : buffer.read() & 0xFF;
	}

	@Override
	public int read(byte[] b) {
		return buffer.read(b);
	}

	@Override
	public int read(byte[] b, int off, int len) {
		return buffer.read(b, off, len);
	}

	@Override
	public long skip(long n) {
		// The skip is capped at the readable length, so readPos never moves past writePos.
		int skip = (int) Math.min(n, buffer.readableLength());
		buffer.readPos(buffer.readPos() + skip);
		return skip;
	}

	@Override
	public int available() {
		return buffer.readableLength();
	}

	@Override
	public void close() {
	}

	@Override
	public void mark(int readLimit) {
		// readLimit is ignored. The buffer's read mark stays valid until it is reset or replaced.
		buffer.markReadPos();
	}

	@Override
	public void reset() {
		buffer.resetReadPos();
	}

	@Override
	public boolean markSupported() {
		return true;
	}
}
