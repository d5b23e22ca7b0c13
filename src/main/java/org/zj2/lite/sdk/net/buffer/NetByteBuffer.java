package org.zj2.lite.sdk.net.buffer;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * 字节缓冲区接口
 *
 */
public interface NetByteBuffer {
	/**
	 * 获取这个缓冲区实际的底层对象
	 */
	Object rawBuffer();

	/**
	 * 是否只读
	 */
	boolean isReadonly();

	/**
	 * 确保缓冲区可以继续写入最小个数的字节
	 *
	 * @param minCapacity 需要继续可写入的字节数
	 * @return 如果返回true，调用者可以继续写入minCapacity个字节，如果返回false，说明已经无法增加容量
	 */
	boolean ensureCapacity(int minCapacity);

	/**
	 * 最大可写入的位置
	 */
	int writePos();

	/**
	 * 最大可读的位置
	 */
	int readPos();

	/**
	 * 可读的字节
	 */
	default int readableLength() {
		// writePos is the exclusive end of written data, and readPos is the next byte to read.
		return writePos() - readPos();
	}

	/**
	 * 将当前的写入位置及读取位置置为标记位置
	 */
	void mark();

	/**
	 * 将当前的读取位置置为读标记位置
	 */
	void markReadPos();

	/**
	 * 将当前的写入位置置为写标记位置
	 */
	void markWritePos();

	/**
	 * 将当前的写入及读取位置恢复到标记位置
	 */
	void reset();

	/**
	 * 将当前的读取位置恢复到读标记位置
	 */
	void resetReadPos();

	/**
	 * 将当前的写入位置恢复到写标记位置
	 */
	void resetWritePos();

	/**
	 * 清除当前缓冲区数据
	 */
	void clear();

	/**
	 * 强制设置最大可写入的位置，但是不能超过capacity，也不能小于readPos
	 *
	 * @param pos 要设置的最大可写入的位置
	 */
	int writePos(int pos);

	/**
	 * 强制设置最大可读的位置，但是不能超过writePos，也不能小于0
	 *
	 * @param pos 要设置的最大可读的位置
	 */
	int readPos(int pos);

	/**
	 * 将最大可写入位置增加n个字长
	 *
	 * @param n 增加的字占长度
	 */
	int increaseWritePos(int n);

	/**
	 * 将最大可读位置前移n个字长
	 *
	 * @param n 增加的字占长度
	 */
	int increaseReadPos(int n);

	/**
	 * 判断这个数据是否分配在堆外
	 */
	boolean isDirect();

	/**
	 * 写入一个byte的数据
	 *
	 * @param b 需要写入的数据
	 */
	boolean write(int b);

	/**
	 * 写入buf的所有数据
	 *
	 * @param buf 需要写入的数据
	 */
	default int write(byte[] buf) {
		return buf == null ? 0 : write(buf, 0, buf.length);
	}

	/**
	 * 写入buf的指定范围的数据
	 *
	 * @param buf 需要写入的数据
	 * @param off 写入数据的偏移量
	 * @param len 写入数据的字节数
	 */
	int write(byte[] buf, int off, int len);

	/**
	 * 写入buffer中剩余未读取的全部数据
	 *
	 * @param buf 需要写入的数据
	 * @return 实际写入的字节数，如果缓冲区无法继续写入，返回-1
	 */
	int write(ByteBuffer buf);

	/**
	 * 写入buf的指定长度的数据
	 *
	 * @param buf 需要写入的数据
	 * @param len 写入数据的字节数
	 * @return 实际写入的字节数，如果缓冲区无法继续写入，返回-1
	 */
	default int write(ByteBuffer buf, int len) {
		if (buf == null) {
			return 0;
		}
		// A read-only buffer answers -1 before the source buffer is touched, so its position and
		// limit stay as they were.
		if (isReadonly()) {
			return -1;
		}
		final int limit = buf.limit();
		final int off = buf.position();
		// The range is capped at the buffer's own limit. For example, position 10, limit 50 and
		// len 100 give a new limit of 50, so at most 40 bytes are offered.
		final int newLimit = Math.min(off + len, limit);
		if (off < newLimit) {
			buf.limit(newLimit);
			int wrote = write(buf);
			// Only the limit is restored. The caller's position stays advanced by the bytes
			// actually written, so it reflects what was consumed.
			buf.limit(limit);
			return wrote;
		} else {
			return 0;
		}
	}

	/**
	 * 写入buf的指定范围的数据
	 *
	 * @param buf 需要写入的数据
	 * @param off 写入数据的偏移量
	 * @param len 写入数据的字节数
	 * @return 实际写入的字节数
	 */
	default int write(ByteBuffer buf, int off, int len) {
		if (buf == null) {
			return 0;
		}
		if (isReadonly()) {
			return -1;
		}
		final int limit = buf.limit();
		final int newLimit = Math.min(off + len, limit);
		if (off < newLimit) {
			// Unlike the two-argument form, this moves the caller's position to off and does not
			// put it back. Only the limit is restored afterwards.
			buf.position(off).limit(newLimit);
			int wrote = write(buf);
			buf.limit(limit);
			return wrote;
		} else {
			return 0;
		}
	}

	/**
	 * 从输入通道中写入数据
	 *
	 * @param src 需要写入数据的通道
	 * @return 实际写入的字节数
	 */
	int write(ReadableByteChannel src);

	/**
	 * 从输入通道中写入数据
	 *
	 * @param src 需要写入数据的通道
	 * @param len 写入数据的字节数
	 * @return 实际写入的字节数
	 */
	int write(ReadableByteChannel src, int len);

	/**
	 * 从输入流中写入数据
	 *
	 * @param src 需要写入数据的输入流
	 * @return 实际写入的字节数
	 */
	int write(InputStream src);

	/**
	 * 从输入流中写入数据
	 *
	 * @param src 需要写入数据的输入流
	 * @param len 写入数据的字节数
	 * @return 实际写入的字节数
	 */
	int write(InputStream src, int len);

	/**
	 * 写入一个无符号的short值
	 *
	 * @param value 需要写入的数据
	 */
	boolean writeShort(int value);

	/**
	 * 写入一个无符号的int值
	 *
	 * @param value 需要写入的数据
	 */
	boolean writeInt(int value);

	/**
	 * 写入一个无符号的long值
	 *
	 * @param value 需要写入的数据
	 */
	boolean writeLong(long value);

	/**
	 * 写入一个浮点数
	 *
	 * @param value 需要写入的数据
	 */
	default boolean writeFloat(float value) {
		// Raw bits keep NaN payloads unchanged, so readFloat gives back the same bit pattern.
		return writeInt(Float.floatToRawIntBits(value));
	}

	/**
	 * 写入一个双精度浮点数
	 *
	 * @param value 需要写入的数据
	 */
	default boolean writeDouble(double value) {
		return writeLong(Double.doubleToRawLongBits(value));
	}

	/**
	 * 读取1字节的数据
	 */
	byte read();

	/**
	 * 读取字节到buffer中
	 *
	 * @param buf 读取字节的数据结构
	 */
	default int read(byte[] buf) {
		return buf == null ? 0 : read(buf, 0, buf.length);
	}

	/**
	 * 将缓冲区全部可读数据转移到指定的targetBuffer中
	 *
	 * @param targetBuffer 转移数据的目标
	 */
	default int transfer(NetByteBuffer targetBuffer) {
		return transfer(targetBuffer, readableLength());
	}

	/**
	 * 将缓冲区指定长度的数据到指定的buffer中
	 *
	 * @param targetBuffer 读取数据的数据结构
	 * @param len          读取的字节数
	 * @return 返回实际读取的字节数
	 */
	default int transfer(NetByteBuffer targetBuffer, int len) {
		// A null target or a non-positive len transfers nothing and returns 0. A read-only target
		// returns -1.
		if (targetBuffer == null || len < 1) {
			return 0;
		}
		if (targetBuffer.isReadonly()) {
			return -1;
		}
		// The request is cut to what is readable here. If nothing is readable, the call returns 0
		// and never reaches NetBufferUtil.
		len = Math.min(len, readableLength());
		if (len < 1) {
			return 0;
		} else {
			return NetBufferUtil.transfer(this, targetBuffer, len);
		}
	}

	/**
	 * 读取字节到buffer中
	 *
	 * @param buf 读取字节的数据结构
	 * @param off 缓冲区读取数据偏移量
	 * @param len 读取的字节数
	 */
	int read(byte[] buf, int off, int len);

	/**
	 * 读取字节到buffer中
	 *
	 * @param buf 读取字节的数据结构
	 */
	int read(ByteBuffer buf);

	/**
	 * 读取字节到buffer中
	 *
	 * @param buf 读取字节的数据结构
	 * @param len 读取的字节数
	 * @return 返回实际读取的字节数
	 */
	default int read(ByteBuffer buf, int len) {
		if (buf == null) {
			return 0;
		}
		final int limit = buf.limit();
		final int off = buf.position();
		final int newLimit = Math.min(off + len, limit);
		if (off < newLimit) {
			buf.limit(newLimit);
			int read = read(buf);
			buf.limit(limit);
			return read;
		} else {
			return 0;
		}
	}

	/**
	 * 读取字节到buffer中
	 *
	 * @param buf 读取字节的数据结构
	 * @param off 缓冲区读取数据偏移量
	 * @param len 读取的字节数
	 * @return 返回实际读取的字节数
	 */
	default int read(ByteBuffer buf, int off, int len) {
		if (buf == null) {
			return 0;
		}
		final int limit = buf.limit();
		final int newLimit = Math.min(off + len, limit);
		if (off < newLimit) {
			buf.position(off).limit(newLimit);
			int read = read(buf);
			buf.limit(limit);
			return read;
		} else {
			return 0;
		}
	}

	/**
	 * 读取缓冲区数据到指定的输出通道
	 *
	 * @param dst 需要写入数据的输出通道
	 * @return 实际写入的字节数
	 */
	default int read(WritableByteChannel dst) {
		int len = readableLength();
		// An empty buffer returns -1 here. The ByteBuffer forms return 0 when there is nothing to
		// move.
		return len < 1 ? -1 : read(dst, len);
	}

	/**
	 * 读取缓冲区数据到指定的输出通道
	 *
	 * @param dst 需要写入数据的输出通道
	 * @param len 写入数据的字节数
	 * @return 实际写入的字节数
	 */
	int read(WritableByteChannel dst, int len);

	/**
	 * 读取缓冲区数据到指定的输出流
	 *
	 * @param dst 需要写入数据的输出流
	 * @return 实际写入的字节数
	 */
	default int read(OutputStream dst) {
		int len = readableLength();
		return len < 1 ? -1 : read(dst, len);
	}

	/**
	 * 读取缓冲区数据到指定的输出流
	 *
	 * @param dst 需要写入数据的输出流
	 * @return 实际写入的字节数
	 */
	int read(OutputStream dst, int len);

	short readShort();

	int readInt();

	long readLong();

	/**
	 * 读取一个浮点数
	 */
	default float readFloat() {
		return Float.intBitsToFloat(readInt());
	}

	/**
	 * 读取一个双精度浮点数
	 */
	default double readDouble() {
		return Double.longBitsToDouble(readLong());
	}

	OutputStream outputStream();

	InputStream inputStream();
}
