/*
 * Marks a session key as the identifier of a session group.
 */
package org.zj2.lite.sdk.net.session;

/**
 * 链接组唯一标识
 */
public final class NetSessionGroupKey extends NetSessionKey {

    public NetSessionGroupKey(int key) {
        super(key);
    }
}
