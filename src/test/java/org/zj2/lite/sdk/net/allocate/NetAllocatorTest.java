/*
 * Checks the pooled allocator against its size tiers. Requests are rounded up to 256, 512 or
 * 1024-byte blocks, and a full allocator returns null until a block is released, after which that
 * same offset is handed out again. Idle pages and whole tables are freed, and freeResource
 * dispatches to close or release.
 */
package org.zj2.lite.sdk.net.allocate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Closeable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.zj2.lite.common.Releasable;

class NetAllocatorTest {

    /**
     * One table of 4 KiB cut into cells of 1 KiB: 16 tiny blocks fill it.
     */
    private static NetAllocator<ByteBuffer> smallAllocator() {
        return NetAllocator.builder(new NetByteBufferResourceFactory(false))
                .maxCapacity(4096).tableCapacity(4096)
                .tinyPage(4, 256).mediumPage(4, 512).largePage(4, 1024).build();
    }

    @Test
    void allocatesBlocksOfEachTier() {
        // With the default builder, one allocation of each tier makes the allocator report 16 MiB
        // in total.
        NetAllocator<ByteBuffer> allocator = NetAllocator.builder(new NetByteBufferResourceFactory()).build();
        NetResource<ByteBuffer> tiny = allocator.allocate(100);
        NetResource<ByteBuffer> medium = allocator.allocate(300);
        NetResource<ByteBuffer> large = allocator.allocate(1000);
        assertEquals(256, tiny.resourceLength());
        assertEquals(512, medium.resourceLength());
        assertEquals(1024, large.resourceLength());
        assertEquals(16 * 1024 * 1024, allocator.totalResourceSize());
        tiny.release();
        assertTrue(tiny.isReleased());
        // The freed tiny block's offset is the one the next small request gets back.
        assertEquals(tiny.resourceOffset(), allocator.allocate(1).resourceOffset());
    }

    @Test
    void fullAllocatorGivesNullUntilABlockIsReleased() {
        NetAllocator<ByteBuffer> allocator = smallAllocator();
        List<NetResource<ByteBuffer>> blocks = new ArrayList<>();
        // Each 200-byte request takes a 256-byte block, and 16 × 256 = 4096 fills the only table
        // the 4096 maximum allows.
        for (int i = 0; i < 16; i++) {
            blocks.add(allocator.allocate(200));
        }
        assertNull(allocator.allocate(200));
        assertNull(allocator.allocate(2000));
        // No second table was created for the refused requests.
        assertEquals(4096, allocator.totalResourceSize());
        NetResource<ByteBuffer> released = blocks.get(5);
        released.release();
        // The second release gives nothing back, so after one re-allocation the allocator is full
        // again.
        released.release();
        NetResource<ByteBuffer> again = allocator.allocate(200);
        assertNotNull(again);
        assertEquals(released.resourceOffset(), again.resourceOffset());
        assertNull(allocator.allocate(200));
    }

    @Test
    void idlePagesAndTablesAreFreed() throws InterruptedException {
        NetAllocator<ByteBuffer> allocator = smallAllocator();
        NetAreaAllocator<ByteBuffer> area = new NetAreaAllocator<>(allocator);
        NetResource<ByteBuffer> block = area.allocate(NetResourceBlockSize.LARGE);
        // While the large block is held, a medium block cannot be had, even after clearing idle
        // pages.
        assertNull(area.allocate(NetResourceBlockSize.MEDIUM));
        area.clearIdlePages(-1000);
        assertNull(area.allocate(NetResourceBlockSize.MEDIUM));
        block.release();
        area.clearIdlePages(-1000);
        // Only after the large block is released and the pages are cleared does a 512-byte medium
        // block come out.
        NetResource<ByteBuffer> medium = area.allocate(NetResourceBlockSize.MEDIUM);
        assertEquals(512, medium.resourceLength());
        medium.release();
        area.clearIdlePages(-1000);

        // the table is idle past the 5 s timeout of a fully used allocator
        Thread.sleep(5100);
        // After the sleep, the whole table is freed and the total drops to 0, yet a new allocation
        // still succeeds.
        allocator.clearIdleResources();
        assertEquals(0, allocator.totalResourceSize());
        assertNotNull(allocator.allocate(1));
    }

    @Test
    void freeResourceClosesOrReleases() {
        AtomicInteger calls = new AtomicInteger();
        // The Closeable adds 1 and the Releasable adds 10, while the direct ByteBuffer adds
        // nothing; the total of 11 shows each was freed exactly once.
        NetResourceUtil.freeResource((Closeable) calls::incrementAndGet);
        NetResourceUtil.freeResource(new Releasable() {
            @Override
            public void release() {
                calls.addAndGet(10);
            }
        });
        NetResourceUtil.freeResource(ByteBuffer.allocateDirect(16));
        assertEquals(11, calls.get());
    }
}
