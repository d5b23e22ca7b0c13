package org.zj2.lite.sdk.net.session;

/**
 * 会话信息
 */
public interface NetSessionInfo {

    /**
     * 获取客户端 id
     */
    String getClientId();

    /**
     * 获取命名空间
     */
    String getNamespace();
}
