/*
 * Hands out pooled memory blocks in three size classes and owns the tables they come from.
 * allocate picks a size class and routes to the calling thread's NetAreaAllocator; when that
 * area's pages run dry it calls back allocatePage, which scans the tables and adds a new table of
 * tableCapacity until totalResourceSize reaches maxCapacity. A version counter, bumped under the
 * tables lock whenever tables are added or removed, lets unlocked scans notice concurrent changes
 * and retry. A shared periodic task walks every live allocator, releasing pages and then tables
 * idle past timeouts that shrink as usage grows, and calls System.gc() when repeated passes find
 * no free memory anywhere.
 */
package org.zj2.lite.sdk.net.allocate;

import java.lang.ref.Cleaner;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

import org.zj2.lite.common.IBuilder;
import org.zj2.lite.common.util.CollUtil;
import org.zj2.lite.common.util.NumUtil;
import org.zj2.lite.util.QueueNode;
import org.zj2.lite.util.ServiceInfo;
import org.zj2.lite.util.thread.FastThreadFactory;
import org.zj2.lite.util.thread.PeriodMonitor;

/**
 * 网络内存分配器
 */
public class NetAllocator<T> {
    /**
     * Milliseconds, compared against System.currentTimeMillis: low usage keeps tables 3 minutes
     * and pages 30 seconds, medium usage 1 minute and 15 seconds, high usage 5 seconds for both.
     */
    private static final long TABLE_LOW_IDLE_TIMEOUT = 1000 * 60 * 3;
    private static final long PAGE_LOW_IDLE_TIMEOUT = 1000 * 30;
    private static final long TABLE_MEDIUM_IDLE_TIMEOUT = 1000 * 60;
    private static final long PAGE_MEDIUM_IDLE_TIMEOUT = 1000 * 15;
    private static final long TABLE_HIGH_IDLE_TIMEOUT = 1000 * 5;
    private static final long PAGE_HIGH_IDLE_TIMEOUT = 1000 * 5;
    /**
     * Minimum gap of 30 seconds between two System.gc() calls made by fullMemoryTryGc.
     */
    private static final long PERIOD_GC_TIME = 1000 * 30;
    /**
     * Weak references let an allocator nobody uses be collected; its entry is dropped on the next
     * periodic pass. Read and changed only under the class lock held by periodClearIdleResources
     * and addAllocator.
     */
    private static final LinkedList<WeakReference<NetAllocator<?>>> ALLOCATORS = new LinkedList<>();
    private static final PeriodMonitor MONITOR;
    private static final int MAX_AREA_COUNT = 16;
    private static final int AREA_COUNT;
    private static final int AREA_MASK;
    private static final Cleaner[] CLEANERS;
    /**
     * Changed only in fullMemoryTryGc, which runs under the class lock of
     * periodClearIdleResources.
     */
    private static int fullMemoryCount;
    private static long lastInvokeGC;

    static {
        FastThreadFactory threadFactory = FastThreadFactory.newInstance("CR", 8, true);
        // The area count follows the processor count but is capped at 16, and because AREA_MASK is
        // one less, areaIdx can never index past the arrays.
        AREA_COUNT = Math.min(NumUtil.plus.ceilPower2(ServiceInfo.availableProcessors()), MAX_AREA_COUNT);
        // One Cleaner per area, all built from the monitor's thread factory, so cleanup
        // registrations spread over several cleaner threads.
        CLEANERS = CollUtil.newArray(Cleaner.class, AREA_COUNT, () -> Cleaner.create(threadFactory));
        AREA_MASK = AREA_COUNT - 1;
        // Started once at class load with periodClearIdleResources as its task, so a single task
        // serves every registered allocator.
        MONITOR = new PeriodMonitor(threadFactory, NetAllocator::periodClearIdleResources, 1000);
        fullMemoryCount = 0;
        lastInvokeGC = 0;
        MONITOR.start();
    }

    /**
     * Allocators are held weakly, so collected ones are dropped here. The GC path is only tried
     * when there is at least one live allocator and none of them reports free memory. The pass
     * holds the same lock as addAllocator, so the list never changes under the iterator.
     */
    private static synchronized void periodClearIdleResources() {
        boolean hasFreeMemory = false;
        int allocatorCount = 0;
        Iterator<WeakReference<NetAllocator<?>>> it = ALLOCATORS.iterator();
        while (it.hasNext()) {
            WeakReference<NetAllocator<?>> ref = it.next();
            NetAllocator<?> allocator = ref.get();
            if (allocator == null) {
                it.remove();
            } else {
                allocatorCount++;
                hasFreeMemory |= allocator.clearIdleResources();
            }
        }
        if (allocatorCount > 0 && !hasFreeMemory) {
            fullMemoryTryGc();
        }
    }

    private static void fullMemoryTryGc() {
        // The && short-circuits, so the counter only grows once 30 seconds have passed since the
        // last GC. Example: GC at t=0; full passes at 10 s and 20 s are not counted; passes at 31
        // s, 32 s and 33 s raise the count to 1, 2 and 3, and the third one calls System.gc() and
        // resets it.
        if (lastInvokeGC < System.currentTimeMillis() - PERIOD_GC_TIME &&
                ++fullMemoryCount > 2) {
            System.gc();
            lastInvokeGC = System.currentTimeMillis();
            fullMemoryCount = 0;
            NetResourceUtil.log.info("Allocator Full GC");
        }
    }

    private static synchronized void addAllocator(NetAllocator<?> allocator) {
        ALLOCATORS.add(new WeakReference<>(allocator));
    }

    private static int areaIdx() {
        // With 8 areas the mask is 7, so thread 13 and thread 21 both get area 5; threads with the
        // same masked id share one area allocator and one cleaner.
        return (int) (Thread.currentThread().getId() & AREA_MASK);
    }

    public static Cleaner.Cleanable cleanerRegister(Object reference, Runnable cleanCommand) {
        return CLEANERS[areaIdx()].register(reference, cleanCommand);
    }

    public static <T> Builder<T> builder(NetResourceFactory<T> resourceFactory) {
        return new Builder<>(resourceFactory);
    }

    public static class Builder<T> implements IBuilder<NetAllocator<T>> {
        protected final NetResourceFactory<T> resourceFactory;
        /**
         * Defaults give 256 MiB in 16 MiB tables; the long factor keeps this product in long
         * arithmetic.
         */
        protected long maxCapacity = 64 * 1024 * 1024 * 4L;
        protected long tableCapacity = 16 * 1024 * 1024;
        protected int tinyBlockCount = 2 * 1024;
        protected int tinyBlockCapacity = 256;
        protected int mediumBlockCount = 2 * 1024;
        protected int mediumBlockCapacity = 512;
        protected int largeBlockCount = 1024;
        protected int largeBlockCapacity = 1024;

        public Builder(NetResourceFactory<T> resourceFactory) {
            this.resourceFactory = resourceFactory;
        }

        public Builder<T> maxCapacity(long maxCapacity) {
            this.maxCapacity = maxCapacity;
            return this;
        }

        public Builder<T> tableCapacity(long tableCapacity) {
            this.tableCapacity = tableCapacity;
            return this;
        }

        public Builder<T> tinyPage(int blockCount, int blockCapacity) {
            this.tinyBlockCount = NumUtil.plus.ceilPower2(blockCount);
            this.tinyBlockCapacity = NumUtil.plus.ceilPower2(blockCapacity);
            return this;
        }

        public Builder<T> mediumPage(int blockCount, int blockCapacity) {
            this.mediumBlockCount = NumUtil.plus.ceilPower2(blockCount);
            this.mediumBlockCapacity = NumUtil.plus.ceilPower2(blockCapacity);
            return this;
        }

        public Builder<T> largePage(int blockCount, int blockCapacity) {
            this.largeBlockCount = NumUtil.plus.ceilPower2(blockCount);
            this.largeBlockCapacity = NumUtil.plus.ceilPower2(blockCapacity);
            return this;
        }

        @Override
        public NetAllocator<T> build() {
            return new NetAllocator<>(this);
        }
    }

    // 资源工厂
    protected final NetResourceFactory<T> resourceFactory;
    // 最大容量
    protected final long maxCapacity;
    // 内存表容量
    protected final long tableCapacity;
    // 单个页容量
    protected final int cellCapacity;
    // 分配小块个数
    protected int tinyBlockCount;
    // 分配小页块容量
    protected int tinyBlockCapacity;
    // 分配中块个数
    protected int mediumBlockCount;
    // 分配中块容量
    protected int mediumBlockCapacity;
    // 分配大块个数
    protected int largeBlockCount;
    // 分配大块容量
    protected int largeBlockCapacity;
    // 总容量
    private volatile long totalResourceSize;
    // 版本号
    private volatile long version;
    // 内存表
    private final QueueNode.QueueHeaderTail<NetResourceTable<T>> tables;
    // 区域分配器
    private final NetAreaAllocator<T>[] areaAllocators;

    protected NetAllocator(Builder<T> builder) {
        this.resourceFactory = builder.resourceFactory;
        // floorMultipleOf is taken against the table capacity; with the defaults 256 MiB is
        // already a multiple of 16 MiB, so 16 tables fit.
        this.maxCapacity = NumUtil.plus.floorMultipleOf(builder.maxCapacity, builder.tableCapacity);
        this.tableCapacity = builder.tableCapacity;
        // Cell capacity is the tiny page size and goes to every new table: 2048 × 256 = 524288
        // with the defaults.
        this.cellCapacity = builder.tinyBlockCount * builder.tinyBlockCapacity;
        this.tinyBlockCount = builder.tinyBlockCount;
        this.tinyBlockCapacity = builder.tinyBlockCapacity;
        this.mediumBlockCount = builder.mediumBlockCount;
        this.mediumBlockCapacity = builder.mediumBlockCapacity;
        this.largeBlockCount = builder.largeBlockCount;
        this.largeBlockCapacity = builder.largeBlockCapacity;
        this.totalResourceSize = 0;
        this.version = 0;
        this.tables = new QueueNode.QueueHeaderTail<>();
        this.areaAllocators = new NetAreaAllocator[AREA_COUNT];
        for (int i = 0; i < AREA_COUNT; i++) {
            areaAllocators[i] = new NetAreaAllocator<>(this);
        }
        // Registering here puts this allocator under the shared periodic cleanup, which holds it
        // only weakly.
        addAllocator(this);
    }

    public boolean isDirectResource() {
        return resourceFactory.isDirectResource();
    }

    public long totalResourceSize() {
        return totalResourceSize;
    }

    public int tinyBlockCapacity() {
        return tinyBlockCapacity;
    }

    public int mediumBlockCapacity() {
        return mediumBlockCapacity;
    }

    public int largeBlockCapacity() {
        return largeBlockCapacity;
    }

    /**
     * 分配内存
     *
     * @param capacity 容量
     */
    public NetResource<T> allocate(long capacity) {
        // Size class by threshold: with the defaults a request of 200 goes to TINY, 300 to MEDIUM
        // and 600 to LARGE, always in the calling thread's area.
        if (capacity <= tinyBlockCapacity) {
            return areaAllocators[areaIdx()].allocate(NetResourceBlockSize.TINY);
        }
        if (capacity <= mediumBlockCapacity) {
            return areaAllocators[areaIdx()].allocate(NetResourceBlockSize.MEDIUM);
        }
        return areaAllocators[areaIdx()].allocate(NetResourceBlockSize.LARGE);
    }

    /**
     * 分配网络资源页
     *
     * @param blockSize 资源块大小
     */
    protected NetResourcePage<T> allocatePage(NetResourceBlockSize blockSize) {
        // A null block size is served as TINY.
        if (blockSize == null || blockSize == NetResourceBlockSize.TINY) {
            return allocatePage(tinyBlockCount, tinyBlockCapacity);
        }
        if (blockSize == NetResourceBlockSize.MEDIUM) {
            return allocatePage(mediumBlockCount, mediumBlockCapacity);
        }
        return allocatePage(largeBlockCount, largeBlockCapacity);
    }

    /**
     * 分配网络资源页
     */
    protected NetResourcePage<T> allocatePage(int blockCount, int blockCapacity) {
        long currentVersion;
        do {
            // Version is read before the scan, so a table added or removed by another thread
            // meanwhile makes tryAllocateTable ask for a rescan instead of adding another table;
            // null comes back once capacity is reached and no table can serve the page.
            currentVersion = version;
            NetResourcePage<T> page = allocatePage0(blockCount, blockCapacity);
            if (page != null) {
                return page;
            }
        } while (tryAllocateTable(currentVersion));
        return null;
    }

    /**
     * 尝试分配网络资源页
     */
    private NetResourcePage<T> allocatePage0(int blockCount, int blockCapacity) {
        for (QueueNode<NetResourceTable<T>> node = tables.header(); node != null; node = node.next()) {
            NetResourceTable<T> table;
            if ((table = node.value()) != null) {
                NetResourcePage<T> page = table.allocate(blockCount, blockCapacity);
                if (page != null) {
                    return page;
                }

            }
        }
        return null;
    }

    /**
     * 尝试分配Table
     */
    private boolean tryAllocateTable(long currentVersion) {
        // 版本已变化，重新尝试
        if (currentVersion != version) {
            return true;
        }
        // 检测资源是否足够
        if (totalResourceSize < maxCapacity) {
            // Double-checked under the tables lock: version and capacity are read again so that
            // only one thread adds a table for a given version, and totalResourceSize and version
            // change only while this lock is held.
            synchronized (tables) {
                // 版本更改
                if (currentVersion != version) {
                    return true;
                }
                // 检测资源是否不足
                if (totalResourceSize >= maxCapacity) {
                    return false;
                }
                // 仅为从最后尝试分配一次，因此如果没有找到，手动创建
                final NetResourceTable<T> table = new NetResourceTable<>(resourceFactory, tableCapacity, cellCapacity);
                // 将新创建的Table添加到最后
                tables.addLast(table);
                // Each table counts tableCapacity toward the total, and the version bump makes
                // concurrent scanners retry so they see the new table.
                totalResourceSize += tableCapacity;
                version++;
            }
            return true;
        }
        return false;
    }

    /**
     * 清理所有空闲资源
     */
    protected boolean clearIdleResources() {
        long tableIdleTimeout = TABLE_LOW_IDLE_TIMEOUT;
        long pageIdleTimeout = PAGE_LOW_IDLE_TIMEOUT;
        // Whole percent of maxCapacity: 240 MiB of 256 MiB is 93, so the 5-second high timeouts
        // apply; 176 MiB is 68 and takes the medium ones.
        long percent = totalResourceSize * 100 / maxCapacity;
        // 资源使用超过90%，清理更积极
        if (percent >= 90) {
            tableIdleTimeout = TABLE_HIGH_IDLE_TIMEOUT;
            pageIdleTimeout = PAGE_HIGH_IDLE_TIMEOUT;
        }
        // 资源使用超过66%，清理更积极
        else if (percent >= 66) {
            tableIdleTimeout = TABLE_MEDIUM_IDLE_TIMEOUT;
            pageIdleTimeout = PAGE_MEDIUM_IDLE_TIMEOUT;
        }
        for (NetAreaAllocator<T> areaAllocator : areaAllocators) {
            areaAllocator.clearIdlePages(pageIdleTimeout);
        }
        try {
            return clearIdleTables(tableIdleTimeout);
        } catch (Throwable ignored) {
        }
        // A failure while clearing tables is swallowed and reported as free memory, so that pass
        // never counts toward the forced GC.
        return true;
    }

    /**
     * 清理空闲的网络资源表
     */
    private boolean clearIdleTables(long idleTimeout) {
        QueueNode<NetResourceTable<T>> node = tables.header();
        if (node == null) {
            return true;
        }
        // 确定空闲截止时间
        long idleDeadline = System.currentTimeMillis() - idleTimeout;
        boolean hasFree = false;
        synchronized (tables) {
            boolean removed = false;
            // Header read again under the lock because the unlocked read above may already be
            // stale.
            node = tables.header();
            QueueNode<NetResourceTable<T>> prev = null;
            QueueNode<NetResourceTable<T>> next;
            while (node != null) {
                next = node.next();
                NetResourceTable<T> table = node.value();
                // 尝试释放空闲资源
                if (tryReleaseIdleTable(table, idleDeadline)) {
                    // prev only moves when a node is kept, so it always points at the last
                    // retained node when a node is unlinked.
                    tables.remove(prev, node, next);
                    totalResourceSize -= tableCapacity;
                    hasFree = true;
                    removed = true;
                } else {
                    hasFree |= table.hasFreeResources();
                    prev = node;
                }
                node = next;
            }
            // Room to add another table counts as free memory even when every existing table is
            // full.
            hasFree |= totalResourceSize < maxCapacity;
            if (removed) {
                // Bumped only on removal, so allocatePage loops that started before it rescan the
                // changed list.
                this.version++;
            }
        }
        return hasFree;
    }

    /**
     * 尝试释放空闲的Table
     */
    private boolean tryReleaseIdleTable(NetResourceTable<T> table, long idleDeadline) {
        if (table.lastActiveTime() < idleDeadline) {
            table.release();
            // Result read back from isReleased rather than assumed, so a table that stays enabled
            // after release is kept in the list and still counts toward the total.
            return table.isReleased();
        }
        return false;
    }

    @Override
    public String toString() {
        // Summed without the tables lock, so the counts can mix states while tables are being
        // added or removed.
        long freeCellCount = 0;
        long totalCellCount = 0;
        for (QueueNode<NetResourceTable<T>> node = tables.header(); node != null; node = node.next()) {
            NetResourceTable<T> table = node.value();
            if (table != null) {
                totalCellCount += table.cellCount();
                freeCellCount += table.freeCellCount();
            }
        }
        return "NetAllocator{" + freeCellCount + "/" + totalCellCount + "," + totalResourceSize + "}";
    }
}
