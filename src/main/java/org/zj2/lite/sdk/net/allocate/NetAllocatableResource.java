package org.zj2.lite.sdk.net.allocate;

/**
 * 网络可分配内存
 */
public interface NetAllocatableResource<T> extends NetResource<T> {
    /**
     * 是否有空闲内存
     */
    boolean hasFreeResources();

    /**
     * 是否有繁忙内存
     */
    boolean hasBusyResources();

    /**
     * 回收内存
     *
     * @param resourceOffset 回收开始的偏移量
     * @param resourceLength 回收内存长度
     */
    void recycle(long resourceOffset, long resourceLength);
}
