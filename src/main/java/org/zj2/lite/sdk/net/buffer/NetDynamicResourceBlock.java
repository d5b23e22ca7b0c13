/*
 * Ties a slice of memory to the absolute range of a dynamic buffer that it covers, so buffer(pos)
 * can turn a buffer-wide position into a position inside the slice.
 */
package org.zj2.lite.sdk.net.buffer;

import java.nio.ByteBuffer;

import org.zj2.lite.sdk.net.allocate.NetAllocatableResource;
import org.zj2.lite.sdk.net.allocate.NetByteBufferResource;

/**
 * 动态缓冲区的内存块
 */
public class NetDynamicResourceBlock extends NetByteBufferResource {
	/**
	 * 指示可用内存区块开始下标（包含该下标）
	 */
	private int startPos;

	/**
	 * 指示可用内存区块结束下标（不包含该下标）
	 */
	private int endPos;

	public NetDynamicResourceBlock(int capacity) {
		super(ByteBuffer.allocateDirect(capacity));
	}

	public NetDynamicResourceBlock(NetAllocatableResource<ByteBuffer> parent, long resourceOffset, long resourceLength) {
		super(parent, resourceOffset, resourceLength);
	}

	protected int startPos() {
		return startPos;
	}

	protected int endPos() {
		return endPos;
	}

	protected void setStartPos(int startPos) {
		this.startPos = startPos;
		this.endPos = (int) (startPos + resourceLength);
	}

	protected ByteBuffer buffer(int pos) {
		final ByteBuffer buffer = raw();
		// With resourceOffset 1024 and startPos 4096, pos 4100 maps to position 1028; setStartPos
		// must run first.
		return buffer.limit((int) resourceEndOffset).position((int) (resourceOffset + pos - startPos));
	}

}
