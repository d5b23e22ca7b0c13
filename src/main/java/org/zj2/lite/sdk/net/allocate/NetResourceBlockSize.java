package org.zj2.lite.sdk.net.allocate;

/**
 * 网络资源块大小
 */
public enum NetResourceBlockSize {
    /**
     * 小块
     */
    TINY,
    /**
     * 中块
     */
    MEDIUM,
    /**
     * 大块
     */
    LARGE
}
