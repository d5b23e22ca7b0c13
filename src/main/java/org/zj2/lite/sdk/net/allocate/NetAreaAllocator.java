/*
 * Pools blocks for one area in three page lists, one per size class, each with a free queue and a
 * busy queue. allocate scans the free queue without locking and, on a miss, takes the list lock to
 * either move one busy page with room back to the free queue or request a new page from the parent
 * NetAllocator. A per-list version counter, bumped whenever pages are added, moved back or
 * released, makes racing callers rescan instead of fetching extra pages. The periodic cleanup
 * calls clearIdlePages, which releases expired pages and moves full ones to the busy queue.
 */
package org.zj2.lite.sdk.net.allocate;

import org.zj2.lite.util.QueueNode;

/**
 * 网络化区域分配器
 */
public class NetAreaAllocator<T> {

    /**
     * 网络分配页列表
     */
    protected static class NetAllocatePageList<T> {
        // 分配器
        private final NetAllocator<T> allocator;
        private final NetResourceBlockSize blockSize;
        // 空闲队列
        private final QueueNode.QueueHeaderTail<NetResourcePage<T>> freeNodes;
        // 繁忙队列
        private final QueueNode.QueueHeaderTail<NetResourcePage<T>> busyNodes;
        // 版本
        private volatile long version = 0;

        protected NetAllocatePageList(NetAllocator<T> allocator, NetResourceBlockSize blockSize) {
            this.allocator = allocator;
            this.blockSize = blockSize;
            this.freeNodes = new QueueNode.QueueHeaderTail<>();
            this.busyNodes = new QueueNode.QueueHeaderTail<>();
        }

        public long version() {
            return version;
        }

        /**
         * 分配
         */
        protected NetResource<T> allocate() {
            long currentVersion;
            do {
                // Same version pattern as NetAllocator.allocatePage: a version change between scan
                // and tryAllocatePage means another thread changed the pages, so scan again; null
                // only when no busy page has room and the parent has no page to give.
                currentVersion = version();
                NetResource<T> resource = allocateBlock();
                if (resource != null) {
                    return resource;
                }
            } while (tryAllocatePage(currentVersion));
            return null;
        }

        /**
         * 分配块内存
         */
        private NetResource<T> allocateBlock() {
            // Full pages stay in the free queue until the next clearIdlePages pass, so this scan
            // may pass over them.
            for (QueueNode<NetResourcePage<T>> node = freeNodes.header(); node != null; node = node.next()) {
                NetResourcePage<T> page = node.value();
                NetResource<T> block;
                if (page != null && (block = page.allocate()) != null) {
                    return block;
                }
            }
            return null;
        }

        /**
         * 尝试分配分配Page
         */
        private boolean tryAllocatePage(final long currentVersion) {
            if (version() != currentVersion) {
                return true;
            }
            synchronized (this) {
                // 版本更改
                if (version() != currentVersion) {
                    return true;
                }
                // Reusing a busy page with room is tried before asking the parent, so new pages
                // are only requested when no page in this list can take a block.
                if (swapBusyToFreePages(false)) {
                    this.version++;
                    return true;
                }
                // 到该地步，说明没有空闲的页，只能向父级申请了
                NetResourcePage<T> page = allocator.allocatePage(blockSize);
                if (page != null) {
                    // Added and versioned under the list lock, so the pending allocate retries and
                    // finds this page.
                    freeNodes.addLast(page);
                    this.version++;
                    return true;
                }
                return false;
            }
        }

        /**
         * 将有空闲资源的繁忙页移动到空闲队列
         *
         * @return 是否移动了
         */
        protected boolean swapBusyToFreePages(boolean all) {
            boolean swapped = false;
            QueueNode<NetResourcePage<T>> node = busyNodes.header();
            QueueNode<NetResourcePage<T>> prev = null;
            QueueNode<NetResourcePage<T>> next;
            while (node != null) {

                next = node.next();
                NetResourcePage<T> page = node.value();
                // Null or released pages are dropped from the busy queue, not moved to the free
                // one.
                if (page == null || page.isReleased()) {
                    busyNodes.remove(prev, node, next);
                } else if (page.hasFreeResources()) {
                    busyNodes.remove(prev, node, next);
                    freeNodes.addLast(page);
                    swapped = true;
                    // With all false only the first page with room is moved, which is enough for
                    // the pending allocate to retry.
                    if (!all) {
                        break;
                    }
                } else {
                    prev = node;
                }
                node = next;
            }
            return swapped;
        }

        /**
         * 清理当前池化的空闲页
         */
        protected void clearIdlePages(long idleTimeout) {
            synchronized (this) {
                boolean released = false;
                // 确定空闲截止时间
                long idleDeadline = System.currentTimeMillis() - idleTimeout;
                // 将所有有空闲资源的繁忙页移动到空闲队列
                swapBusyToFreePages(true);
                QueueNode<NetResourcePage<T>> node = freeNodes.header();
                QueueNode<NetResourcePage<T>> prev = null;
                QueueNode<NetResourcePage<T>> next;
                while (node != null) {
                    next = node.next();
                    NetResourcePage<T> page = node.value();
                    // 尝试释放空闲时间到期的页
                    if (tryReleaseIdlePage(page, idleDeadline)) {
                        freeNodes.remove(prev, node, next);
                        if (NetResourceUtil.log.isDebugEnabled()) {
                            NetResourceUtil.log.debug("clear idle page:" + page.resourceId());
                        }
                        released = true;
                    }
                    // 满的移动到繁忙队列
                    else if (!page.hasFreeResources()) {
                        freeNodes.remove(prev, node, next);
                        busyNodes.addLast(page);
                    }
                    // 否则保留在空闲队列
                    else {
                        prev = node;
                    }
                    node = next;
                }
                if (released) {
                    // Version moves only when pages were released, making in-flight allocate calls
                    // rescan.
                    this.version++;
                }
            }
        }

        /**
         * 尝试释放空闲的页
         */
        private boolean tryReleaseIdlePage(NetResourcePage<T> page, long idleDeadline) {
            if (page.lastActiveTime() < idleDeadline) {
                page.release();
                return page.isReleased();
            }
            return false;
        }
    }

    protected final NetAllocator<T> allocator;
    protected final NetAllocatePageList<T> tinyPageList;
    protected final NetAllocatePageList<T> mediumPageList;
    protected final NetAllocatePageList<T> largePageList;

    public NetAreaAllocator(NetAllocator<T> allocator) {
        this.allocator = allocator;
        this.tinyPageList = new NetAllocatePageList<>(allocator, NetResourceBlockSize.TINY);
        this.mediumPageList = new NetAllocatePageList<>(allocator, NetResourceBlockSize.MEDIUM);
        this.largePageList = new NetAllocatePageList<>(allocator, NetResourceBlockSize.LARGE);
    }

    public NetResource<T> allocate(NetResourceBlockSize blockSize) {
        if (blockSize == null || blockSize == NetResourceBlockSize.TINY) {
            return tinyPageList.allocate();
        } else if (blockSize == NetResourceBlockSize.MEDIUM) {
            return mediumPageList.allocate();
        } else {
            return largePageList.allocate();
        }
    }

    public NetAllocator<T> allocator() {
        return allocator;
    }

    /**
     * 清理当前池化的空闲页
     */
    public void clearIdlePages(long idleTimeout) {
        // Called for each area by NetAllocator.clearIdleResources with the page timeout chosen
        // from its usage level.
        tinyPageList.clearIdlePages(idleTimeout);
        mediumPageList.clearIdlePages(idleTimeout);
        largePageList.clearIdlePages(idleTimeout);
    }
}
