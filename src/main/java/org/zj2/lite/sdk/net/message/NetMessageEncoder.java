package org.zj2.lite.sdk.net.message;

import org.zj2.lite.sdk.net.session.NetSession;

/**
 * 网络消息编码器
 * <pre>
 *   若无法编码请直接返回null
 * </pre>
 */
public interface NetMessageEncoder {
    /**
     * 编码
     *
     * @param session Not Null
     * @param message Not Null
     * @return {@link NetMessage}
     */
    NetMessage encode(NetSession session, Object message);
}
