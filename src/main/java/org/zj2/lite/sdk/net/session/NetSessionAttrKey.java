/*
 * Each new key takes the next integer from one shared counter starting at 0, and that integer
 * serves as the attribute slot index.
 */
package org.zj2.lite.sdk.net.session;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 网络会话属性Key
 */
public final class NetSessionAttrKey extends NetSessionKey {
    private static final AtomicInteger INC_KEY = new AtomicInteger(0);

    public NetSessionAttrKey() {
        super(INC_KEY.getAndIncrement());
    }
}
