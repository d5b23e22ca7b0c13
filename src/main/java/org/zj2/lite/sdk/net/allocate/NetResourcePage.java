/*
 * Hands out fixed-size blocks carved from one range of a table's raw resource. The constructor
 * pushes every block index onto a free stack. allocate pops an index, turns it into an absolute
 * offset and asks the table's factory for a block resource, while recycle maps an offset back to
 * its index and pushes it again. An inherited state counter goes up on each allocation and down on
 * each recycle, and no allocation is made while it is negative.
 */
package org.zj2.lite.sdk.net.allocate;

import org.zj2.lite.util.SIntQueue;
import org.zj2.lite.util.StackIntArray;

public class NetResourcePage<T> extends NetSubResource<T> implements NetAllocatableResource<T> {

    protected final NetResourceTable<T> table;

    /*
     * 页面资源总目数
     */
    protected final int blockCount;

    /*
     * 页面每个资源块的容量
     */
    protected final int blockCapacity;

    /*
     * 页面中空闲资源块的索引。
     * 同一个页面的资源块大小一致。
     */
    protected final StackIntArray freeBlocks;
    private volatile long lastActiveTime;

    public NetResourcePage(NetResourceTable<T> table, long resourceOffset, long resourceLength, int blockCapacity) {
        super(table, resourceOffset, resourceLength);

        this.table = table;
        this.blockCapacity = blockCapacity;
        // Integer division drops any tail shorter than a block: a 2000-byte range with 512-byte
        // blocks gives 3 blocks and leaves 464 bytes unused.
        this.blockCount = (int) (resourceLength / blockCapacity);
        this.freeBlocks = new StackIntArray(blockCount);
        this.lastActiveTime = System.currentTimeMillis();
        for (int i = 0; i < blockCount; i++) {
            this.freeBlocks.add(i);
        }
    }

    /**
     * 分配一个空闲的资源块，并将其状态标记为使用中。
     *
     * @return NetResource<T> - 返回分配出的资源对象。如果当前页面没有可用的资源块，则返回null。
     * <p>
     * 该方法从空闲块索引中取出一个可用块，
     * 计算其对应的偏移量offset，
     * 最后通过资源工厂创建相应的NetResource实例对象返回。
     */
    public NetResource<T> allocate() {
        NetResource<T> resource = null;
        if (isEnabled()) {
            // 快速过滤 并 增加 STATE，防止使用时关闭资源
            if (freeBlocks.size() > 0 && increaseState()) {
                // The size check above is not atomic with this poll, so another thread may take
                // the last index first, and poll then returns the empty marker.
                int blockIndex = this.freeBlocks.poll();
                if (!SIntQueue.isNull(blockIndex)) {
                    // The long cast keeps the product from overflowing int; with resourceOffset
                    // 4096, index 3 and blockCapacity 512 the block starts at 5632.
                    long subOffset = this.resourceOffset + (long) blockIndex * blockCapacity;
                    lastActiveTime = System.currentTimeMillis();
                    resource = table.resourceFactory.createResourceBlock(this, subOffset, blockCapacity);
                } else {
                    // Undoes the increment made by increaseState, since no block was handed out.
                    decreaseState();
                }
            }
        }

        return resource;
    }

    public int blockCount() {
        return blockCount;
    }

    public int blockCapacity() {
        return blockCapacity;
    }

    public long lastActiveTime() {
        return lastActiveTime;
    }

    /**
     * 释放指定偏移量的子资源块，并重置其分配状态为未被使用。
     *
     * @param subResourceOffset 子资源的偏移量
     * @param subResourceLength 子资源的长度
     */
    @Override
    public void recycle(long subResourceOffset, long subResourceLength) {
        // 计算子资源块在页面中的块索引
        int i = (int) ((subResourceOffset - resourceOffset) / blockCapacity);
        // Reverses the offset computed in allocate: (5632 - 4096) / 512 gives index 3. The length
        // argument is not used because every block has the same size.
        freeBlocks.add(i);
        lastActiveTime = System.currentTimeMillis();
        decreaseState();
    }

    /**
     * 增加状态计数器的值。
     * 该方法通过循环使用CAS（比较并交换）原子操作来安全地增加状态计数。
     *
     * @return boolean 返回状态是否成功增加。
     * 如果STATE小于0，则不进行修改并返回false；
     * 否则尝试进行CAS操作以增加STATE值，如果成功则返回true，失败则继续尝试直到成功或确定无法增加为止。
     */
    private boolean increaseState() {
        int s;
        // Re-reads state after every failed CAS and gives up once it is negative, so the page
        // refuses new allocations for as long as its state stays below zero.
        while ((s = state) > -1) {
            if (STATE_UPDATER.compareAndSet(this, s, s + 1)) {
                return true;
            }
        }
        return false;
    }


    /**
     * 减少状态值。
     * <p>
     * 该方法通过循环尝试来安全地减少STATE的值，并使用CAS操作确保在多线程环境下状态更新的一致性。
     * 如果当前状态已经是-1，则直接退出；否则，它会尝试将状态从当前值减一。
     */
    private void decreaseState() {
        int s;
        // Stops at exactly -1, so a decrement never moves the counter from -1 to -2.
        while ((s = state) != -1) {
            if (STATE_UPDATER.compareAndSet(this, s, s - 1)) {
                return;
            }
        }
    }

    @Override
    public boolean hasFreeResources() {
        return freeBlocks.size() > 0;
    }

    @Override
    public boolean hasBusyResources() {
        return freeBlocks.size() < blockCount;
    }
}
