/*
 * Manages one raw resource from the factory, split into equal cells whose use is tracked in a
 * BitSet, where a set bit means taken. allocate finds the first run of clear bits long enough for
 * a request, marks it and wraps it in a NetResourcePage. When that page is released, its range
 * comes back through recycle, which clears the bits; both methods run under the table's monitor.
 * release goes ahead only when no cell is taken, and the raw resource is freed by a cleaning
 * action registered at construction.
 */
package org.zj2.lite.sdk.net.allocate;

import java.lang.ref.Cleaner;
import java.util.BitSet;

import org.zj2.lite.common.util.NumUtil;

public class NetResourceTable<T> extends AbstractNetResource<T> implements NetAllocatableResource<T> {

    protected final NetResourceFactory<T> resourceFactory;
    protected final T raw;

    /**
     * 单元格数量
     */
    protected final int cellCount;
    protected final int cellCapacity;
    private final BitSet cellMap;
    private final Cleaner.Cleanable cleanable;
    /**
     * Written only inside setBit, which runs under the table's lock; volatile so that unlocked
     * readers such as hasFreeResources see current values.
     */
    private volatile int freeCellCount;
    private volatile long lastActiveTime;

    public NetResourceTable(NetResourceFactory<T> resourceFactory, long resourceCapacity, int cellCapacity) {
        super(0, resourceCapacity);

        this.resourceFactory = resourceFactory;
        this.raw = resourceFactory.createResource(resourceCapacity);
        // Truncating division: 10000 bytes with 1024-byte cells gives 9 cells, and the last 784
        // bytes are never allocated.
        this.cellCount = (int) (resourceCapacity / cellCapacity);
        this.cellCapacity = cellCapacity;
        this.cellMap = new BitSet(cellCount);
        this.cleanable = NetAllocator.cleanerRegister(this, new TableCleanAction(raw));
        this.freeCellCount = this.cellCount;
        this.lastActiveTime = System.currentTimeMillis();
    }

    public int cellCount() {
        return cellCount;
    }

    public int cellCapacity() {
        return cellCapacity;
    }

    public int freeCellCount() {
        return freeCellCount;
    }

    @Override
    public boolean hasFreeResources() {
        return freeCellCount > 0;
    }

    @Override
    public boolean hasBusyResources() {
        return freeCellCount < cellCount;
    }

    public long lastActiveTime() {
        return lastActiveTime;
    }

    /**
     * 查找可用的连续空闲 count 个bit插槽。
     *
     * @param count 要分配的单元格数量。
     * @return 如果找到足够的连续空闲单元格，则返回第一个空闲单元格的索引；否则返回-1。
     * 该函数首先检查是否有足够数量的空闲单元格，然后通过遍历位图来寻找连续的一段空闲区域。
     * 多线程需要在外层应用 锁 保护数据。
     */
    protected int findCellOffset(int count) {
        // This is only a cheap rejection: enough free cells in total can still be too scattered to
        // form a run, which the scan below detects.
        if (count > freeCellCount) {
            return -1;
        }

        // 实际要检查的后续空间
        int len = count - 1;
        BitSet map = cellMap;
        // First-fit scan over clear bits. With 8 cells, cell 1 taken and count 2, off 0 fails
        // because cell 1 is set. Then off 2 is checked against cell 3, which is clear, so 2 is
        // returned.
        int off = map.nextClearBit(0);
        int pcount = cellCount;
        while (off < pcount) {
            // 如果只有1个资源就直接拿
            if (count == 1) {
                return off;
            } else if (off + count <= pcount) {
                // 范围没越界，后续的点都空闲着，就可以要了
                if (isFree(map, off + 1, len)) {
                    return off;
                }
            } else {
                // 范围越界了，就不存在有效偏移量
                break;
            }
            // Moves to the next clear bit after off, not past the blocking bit, so later starts
            // inside the failed window are still tried.
            off = map.nextClearBit(off + 1);
        }

        // 都没有找到有效的起始偏移量
        return -1;
    }

    /**
     * 检查位集合中从指定偏移量开始的连续位是否均为未设置状态（false）。
     *
     * @param map 需要检查的位集合。
     * @param off 起始偏移量。
     * @param len 要检查的连续位的数量。
     * @return 如果从指定偏移量开始的所有位都未被设置，则返回true；否则返回false。
     */
    protected static boolean isFree(BitSet map, int off, int len) {
        // 检查是否存在任一位已被设置
        for (int i = 0; i < len; i++) {
            if (map.get(off + i)) {
                return false;
            }
        }
        // 所有位均未设置，则返回true
        return true;
    }

    /**
     * 设置或清除指定单元格的比特位图状态。
     *
     * @param cellOffset 单元格的偏移量。
     * @param count      需要操作的连续单元格数量。
     * @param used       是否标记这些单元格为已使用状态（true表示已用，false表示未用）。
     *                   <p>
     *                   该方法用于更新内部位图中的单元格状态，并根据操作结果相应地调整自由单元格的数量。
     *                   当设置单元格状态时，如果count为1则直接操作该单元格位；否则，操作连续的一段单元格位。
     *                   操作完成后，根据used参数的真假来增加或减少自由单元格计数。
     */
    private void setBit(int cellOffset, int count, boolean used) {
        if (count == 1) {
            // 单个单元格直接设置
            cellMap.set(cellOffset, used);
        } else {
            // The range form takes an exclusive end, so this covers cellOffset through cellOffset
            // + count - 1.
            cellMap.set(cellOffset, cellOffset + count, used);
        }

        // 更新空闲单元格计数
        if (used) {
            freeCellCount -= count;
        } else {
            freeCellCount += count;
        }
    }

    /**
     * 分配资源页面。
     * 该方法尝试分配一个具有指定数量块和每块容量的NetResourcePage对象。如果无法找到足够的空闲空间，则返回null。
     *
     * @param blockCount    分配的块数量。
     * @param blockCapacity 每个块的容量。
     * @return 返回分配得到的NetResourcePage对象，若分配失败则返回null。
     */
    synchronized public NetResourcePage<T> allocate(long blockCount, int blockCapacity) {
        // 已释放则不可分配
        if (isReleased()) {
            return null;
        }
        // 计算满足需求的内存容量。
        long allocateCapacity = NumUtil.plus.ceilMultipleOf(blockCount * blockCapacity, cellCapacity);
        // 计算所需内存容量折合成的单元格数量。
        int allocateCount = (int) (allocateCapacity / cellCapacity);
        // 尝试在cellMap中找到一个足够大的空闲区域。
        int cellOffset = findCellOffset(allocateCount);
        // 如果未找到合适的空闲区域，则返回null。
        if (cellOffset == -1) {
            return null;
        }
        // 设置合适位置的bit位，更新内存使用情况。
        setBit(cellOffset, allocateCount, true);

        // 根据返回结果拼装内存分配结果
        long resourceOffset = (long) cellOffset * cellCapacity;
        // Cell index and count become a byte offset and length. A run of 2 cells starting at cell
        // 2, with 1024-byte cells, gives offset 2048 and length 2048; recycle divides these back.
        long resourceLength = (long) allocateCount * cellCapacity;

        lastActiveTime = System.currentTimeMillis();

        // The page spans the whole cell run, so it may hold more blocks than asked for. For
        // example, 3 blocks of 512 on 1024-byte cells take 2048 bytes, which hold 4 blocks, not 3.
        return new NetResourcePage<>(this, resourceOffset, resourceLength, blockCapacity);
    }

    /**
     * 回收资源
     */
    @Override
    synchronized public void recycle(long subResourceOffset, long subResourceLength) {
        // 根据偏移量和长度计算对应的单元格
        int cellOffset = (int) (subResourceOffset / cellCapacity);
        // Expects the offset and length of a page made by allocate, which
        // NetSubResource.releaseImpl passes back. Offset 2048 and length 2048 on 1024-byte cells
        // free cells 2 and 3.
        int count = (int) (subResourceLength / cellCapacity);

        setBit(cellOffset, count, false);

        lastActiveTime = System.currentTimeMillis();
    }

    @Override
    public T raw() {
        return raw;
    }

    /**
     * 如果没有繁忙的资源块，则释放资源。
     */
    @Override
    synchronized public void release() {
        // 资源都已被释放才会回收整个资源。
        if (!hasBusyResources()) {
            // While any cell is taken the call does nothing, so the raw resource outlives every
            // page cut from it.
            super.release();
        }
    }

    @Override
    protected void releaseImpl() {
        // Cleanable.clean unregisters the action and runs it at most once, even if called again or
        // if the Cleaner has already run it.
        cleanable.clean();
    }


    /**
     * 清理内部的 资源
     */
    private static class TableCleanAction implements Runnable {

        /**
         * A static class holding only the raw object, so the action keeps no reference to the
         * table; an action that did would keep the table reachable and never run.
         */
        private final Object resource;

        private TableCleanAction(Object resource) {
            this.resource = resource;
        }

        @Override
        public void run() {
            NetResourceUtil.freeResource(resource);
        }
    }
}
