/*
 * Supplies raw resources of a given capacity and by default wraps a parent range as a
 * NetSubResource; NetByteBufferResourceFactory overrides this.
 */
package org.zj2.lite.sdk.net.allocate;

/**
 * 网络资源工厂
 */
public interface NetResourceFactory<T> {
    /**
     * 获取是否创建的是直接内存
     */
    boolean isDirectResource();

    /**
     * 创建资源
     */
    T createResource(long capacity);

    /**
     * 创建资源块
     */
    default NetResource<T> createResourceBlock(NetAllocatableResource<T> parent, long resourceOffset,
                                               long resourceLength) {
        return new NetSubResource<>(parent, resourceOffset, resourceLength);
    }
}
