/*
 * Grows a byte buffer in blocks: while pooled it takes chunks from a NetAllocator, a pooled
 * request above 16 KB copies all data into one direct block, and growth after that appends direct
 * blocks rounded up to 4 KB. getByteBuffer maps an absolute position to its block, caching the
 * last hit. The block list is shared with a cleaner action that releases every block in it.
 */
package org.zj2.lite.sdk.net.buffer;

import java.lang.ref.Cleaner;
import java.nio.ByteBuffer;

import org.zj2.lite.common.Releasable;
import org.zj2.lite.common.util.NumUtil;
import org.zj2.lite.sdk.net.allocate.NetAllocator;
import org.zj2.lite.spring.InstanceHolder;
import org.zj2.lite.util.DynamicArray;

/**
 * 动态缓冲区，通过指定{@link NetAllocator}来管理缓冲区的分配，
 * 当缓冲区需要容量扩充时，会根据{@link NetAllocator}的分配方式进行扩容，
 */
public class NetDynamicByteBuffer extends AbstractNetDynamicBuffer<NetDynamicResourceBlock> implements Releasable {

	/**
	 * A constructor copies the current default into its own field, so setDefaultAllocator affects
	 * only buffers built afterwards.
	 */
	private static final InstanceHolder<NetAllocator<ByteBuffer>> DEFAULT_ALLOCATOR_HOLDER =
			InstanceHolder.of(() -> NetAllocator.builder(NetDynamicResourceFactory.INSTANCE).build());

	/**
	 * 更改当前默认的allocator
	 *
	 * @param allocator allocator
	 */
	public static void setDefaultAllocator(NetAllocator<ByteBuffer> allocator) {
		DEFAULT_ALLOCATOR_HOLDER.setInstance(allocator);
	}

	/**
	 * 获取当前默认的allocator
	 */
	public static NetAllocator<ByteBuffer> defaultAllocator() {
		return DEFAULT_ALLOCATOR_HOLDER.get();
	}

	// 分配的内存超过16kb，则一次性分配至目标容量，不在服用pooled的buffer
	private static final int MAX_POOL_BUFFER_CAPACITY = 16 * 1024;

	// 容量最接近的block
	private static final int DIRECT_BUFFER_BLOCK_SHIFT = 12;
	private static final int DIRECT_BUFFER_BLOCK_CAPACITY = 1 << DIRECT_BUFFER_BLOCK_SHIFT;

	/**
	 * Rounds up to a multiple of 4096: 5000 becomes 8192, while 8192 stays 8192.
	 */
	private static int normalizeCapacity(int capacity) {
		int r = capacity >>> DIRECT_BUFFER_BLOCK_SHIFT << DIRECT_BUFFER_BLOCK_SHIFT;
		return r < capacity ? r + DIRECT_BUFFER_BLOCK_CAPACITY : r;
	}

	protected final NetAllocator<ByteBuffer> allocator;

	private final Cleaner.Cleanable cleanable;

	/**
	 * Index of the block last found by getByteBuffer, or -1 for none; it is stale once the block
	 * list is replaced.
	 */
	private int lastIdx = -1;
	private boolean pooled;
	/**
	 * Largest chunk size requested so far; later chunks are never smaller.
	 */
	private int lastAllocateCapacity;

	/**
	 * 使用默认{@link NetAllocator}创建一个{@link NetDynamicByteBuffer}对象
	 */
	public NetDynamicByteBuffer() {
		this(defaultAllocator(), 0);
	}

	/**
	 * 使用默认{@link NetAllocator}创建一个{@link NetDynamicByteBuffer}对象
	 *
	 * @param initializeCapacity 指定buffer的初始化容量
	 */
	public NetDynamicByteBuffer(int initializeCapacity) {
		this(defaultAllocator(), initializeCapacity);
	}

	public NetDynamicByteBuffer(NetAllocator<ByteBuffer> allocator, int initializeCapacity) {
		super(allocator.isDirectResource());
		// The action holds this buffer's own block list, so blocks added later are released too.
		this.cleanable = NetAllocator.cleanerRegister(this, new BufferCleanAction(raw));
		this.allocator = allocator;
		this.lastAllocateCapacity = 0;
		pooled = true;
		if (initializeCapacity > 0) {
			this.ensureCapacity(initializeCapacity);
		}
	}

	public boolean isPooled() {
		return pooled;
	}

	@Override
	protected ByteBuffer getByteBuffer(int pos) {
		final DynamicArray<NetDynamicResourceBlock> resources = raw;
		NetDynamicResourceBlock block;
		int len, i = lastIdx;
		// If pos is past the cached block, the scan goes on from its index; otherwise it restarts
		// at 0. Blocks are in ascending start order, and null means pos lies beyond every block.
		if (i != -1) {
			if ((block = resources.get(i)) != null && pos >= block.startPos()) {
				if (pos < block.endPos()) {
					return block.buffer(pos);
				}
			} else {
				i = 0;
			}
		} else {
			i = 0;
		}
		len = resources.size();
		for (; i < len; i++) {
			block = resources.rawGet(i);
			if (pos < block.endPos()) {
				lastIdx = i;
				return block.buffer(pos);
			}
		}
		return null;
	}

	@Override
	protected void ensureCapacityImpl(int currentCapacity, int newCapacity) {
		if (pooled) {
			if (newCapacity > MAX_POOL_BUFFER_CAPACITY) {
				capacity = changeToDirectBlock(newCapacity);
			} else {
				capacity = increasePooledBlock(currentCapacity, newCapacity);
			}
		} else {
			capacity = increaseDirectBlock(currentCapacity, newCapacity);
		}
	}

	/**
	 * 将缓冲区内容转换为单块的direct形式
	 */
	protected int changeToDirectBlock(int targetCapacity) {
		final DynamicArray<NetDynamicResourceBlock> resources = raw;
		targetCapacity = normalizeCapacity(targetCapacity);
		final NetDynamicResourceBlock block = NetDynamicResourceFactory.INSTANCE.createResourceBlock(targetCapacity);
		block.setStartPos(0);
		ByteBuffer buffer, target = block.raw();
		// Copying from the lower of readPos and the read mark up to the higher of writePos and the
		// write mark keeps marked positions valid, and target.position(rpos) keeps each byte at
		// its absolute offset.
		int len, rpos = markReadPos == -1 ? readPos : Math.min(markReadPos, readPos);
		int wpos = markWritePos == -1 ? this.writePos : Math.max(this.writePos, markWritePos);
		target.position(rpos);
		while (rpos < wpos && (buffer = getByteBuffer(rpos)) != null) {
			len = NumUtil.plus.min(target.remaining(), wpos - rpos, buffer.remaining());
			buffer.limit(buffer.position() + len);
			target.put(buffer);
			rpos += len;
		}
		NetDynamicResourceBlock b;
		// Old blocks are freed only after the copy, since getByteBuffer read from them; lastIdx
		// indexed the old list.
		for (int i = 0, size = resources.size(); i < size; i++) {
			b = resources.rawGet(i);
			b.release();
		}
		resources.clear();
		resources.add(block);
		this.lastIdx = -1;
		this.pooled = false;
		return targetCapacity;
	}

	// 从池中分配内存
	protected int increasePooledBlock(int currentCapacity, int targetCapacity) {
		// With a tiny size of 512, growing a non-empty buffer to 2000 picks 512-byte chunks, so
		// the loop below may add several.
		int allocateCapacity = getAllocateCapacity(currentCapacity, targetCapacity);
		allocateCapacity = Math.max(lastAllocateCapacity, allocateCapacity);
		lastAllocateCapacity = allocateCapacity;
		while (currentCapacity < targetCapacity) {
			NetDynamicResourceBlock block = (NetDynamicResourceBlock) allocator.allocate(allocateCapacity);
			// A failed allocation falls back to copying everything into one direct block of
			// targetCapacity.
			if (block == null) {
				return changeToDirectBlock(targetCapacity);
			} else {
				block.setStartPos(currentCapacity);
				currentCapacity = (int) (currentCapacity + block.resourceLength());
				capacity = currentCapacity;
				raw.add(block);
			}
		}
		return currentCapacity;
	}

	/**
	 * 根据当前容量及目标容量，获取当前需要分配的内容大小
	 */
	protected int getAllocateCapacity(int nowCapacity, int targetCapacity) {
		final int tinyBlockCapacity = allocator.tinyBlockCapacity();
		final int mediumBlockCapacity = allocator.mediumBlockCapacity();
		if (nowCapacity == 0) {
			if (targetCapacity <= tinyBlockCapacity) {
				return tinyBlockCapacity;
			} else if (targetCapacity <= mediumBlockCapacity) {
				return mediumBlockCapacity;
			}
		} else {
			// Later growth keeps a size class while the target is at most four times that size, so
			// a buffer grows by several small chunks before moving up.
			if (targetCapacity <= tinyBlockCapacity << 2) {
				return tinyBlockCapacity;
			} else if (targetCapacity <= mediumBlockCapacity << 2) {
				return mediumBlockCapacity;
			}
		}
		return allocator.largeBlockCapacity();
	}

	protected int increaseDirectBlock(int currentCapacity, int targetCapacity) {
		// Growing from 20480 to 25000 adds an 8192-byte block and returns 28672.
		int blockCapacity = normalizeCapacity(targetCapacity - currentCapacity);
		NetDynamicResourceBlock block = NetDynamicResourceFactory.INSTANCE.createResourceBlock(blockCapacity);
		block.setStartPos(currentCapacity);
		raw.add(block);
		return currentCapacity + blockCapacity;
	}

	@Override
	public void release() {
		// Cleanable.clean runs the action at most once, so repeated calls free the blocks only
		// once.
		cleanable.clean();
	}

	private static class BufferCleanAction implements Runnable {

		/**
		 * Holds only the block list, not the owning buffer, since a cleaner action that reached
		 * the buffer would keep it reachable.
		 */
		private final DynamicArray<NetDynamicResourceBlock> resources;

		private BufferCleanAction(DynamicArray<NetDynamicResourceBlock> resources) {
			this.resources = resources;
		}

		@Override
		public void run() {
			NetDynamicResourceBlock b;
			for (int i = 0, size = resources.size(); i < size; i++) {
				b = resources.rawGet(i);
				b.release();
			}
		}
	}

}
