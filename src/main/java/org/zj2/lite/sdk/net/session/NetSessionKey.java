/*
 * Holds a fixed int key that identifies a session; subclasses mark what kind of key it is.
 */
package org.zj2.lite.sdk.net.session;

/**
 * 链接会话唯一标识
 */
public abstract class NetSessionKey {

    private final int key;

    public NetSessionKey(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
