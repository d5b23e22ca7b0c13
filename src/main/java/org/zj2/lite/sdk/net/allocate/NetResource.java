/*
 * Contract for a memory resource: its raw object, its offset, length and end offset within the
 * owning table, and a release that ends its use.
 */
package org.zj2.lite.sdk.net.allocate;

import org.zj2.lite.common.Releasable;

/**
 * 网络资源
 */
public interface NetResource<T> extends Releasable {
    /**
     * 是否已释放
     */
    boolean isReleased();

    /**
     * 是否可用
     */
    boolean isEnabled();

    /**
     * 原始资源对象
     */
    T raw();

    /**
     * 所属资源表偏移量。
     */
    long resourceOffset();

    /**
     * 资源容量
     */
    long resourceLength();

    /**
     * 所属资源表结束偏移量。
     */
    long resourceEndOffset();

    @Override
    void release();
}
