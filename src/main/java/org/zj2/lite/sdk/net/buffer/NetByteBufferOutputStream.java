package org.zj2.lite.sdk.net.buffer;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes into a NetByteBuffer at its write position. A write the buffer refuses, or takes only in
 * part, throws IOException.
 */
public class NetByteBufferOutputStream extends OutputStream {
	private final NetByteBuffer buffer;

	public NetByteBufferOutputStream(NetByteBuffer buffer) {
		this.buffer = buffer;
	}

	@Override
	public void write(int b) throws IOException {
		if (!buffer.write(b)) {
			throw new IOException("buffer refused the byte");
		}
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (len > 0 && buffer.write(b, off, len) != len) {
			throw new IOException("buffer took less than " + len + " bytes");
		}
	}
}
