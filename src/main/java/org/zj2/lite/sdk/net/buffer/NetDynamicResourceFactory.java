/*
 * Creates NetDynamicResourceBlock instances, both as slices of a parent resource and as standalone
 * direct blocks, so NetDynamicByteBuffer gets blocks that carry start and end positions; INSTANCE
 * is the shared factory that class uses.
 */
package org.zj2.lite.sdk.net.buffer;

import java.nio.ByteBuffer;

import org.zj2.lite.sdk.net.allocate.NetAllocatableResource;
import org.zj2.lite.sdk.net.allocate.NetByteBufferResourceFactory;

public class NetDynamicResourceFactory extends NetByteBufferResourceFactory {
	public static final NetDynamicResourceFactory INSTANCE = new NetDynamicResourceFactory();

	public NetDynamicResourceFactory() {
		super(true);
	}

	@Override
	public NetDynamicResourceBlock createResourceBlock(NetAllocatableResource<ByteBuffer> parent, long resourceOffset, long resourceLength) {
		return new NetDynamicResourceBlock(parent, resourceOffset, resourceLength);
	}

	@Override
	public NetDynamicResourceBlock createResourceBlock(long capacity) {
		return new NetDynamicResourceBlock((int) capacity);
	}
}
