/*
 * Lifecycle contract for a connection service: start, later destroy.
 */
package org.zj2.lite.sdk.net.session;

import org.zj2.lite.common.Destroyable;

/**
 * 网络连接服务
 */
public interface NetConnectionService extends Destroyable {
    void start();

    void destroy();
}
