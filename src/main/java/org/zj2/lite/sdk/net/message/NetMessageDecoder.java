package org.zj2.lite.sdk.net.message;

import org.zj2.lite.sdk.net.session.NetSession;

/**
 * 网络消息解码器
 * <pre>
 *   若无法解码请直接返回null
 * </pre>
 */
public interface NetMessageDecoder {
    /**
     * 解码
     *
     * @param session Not Null
     * @param message Not Null {@link NetMessage#canRelease()} 返回 true 时需要在相关过程进行释放 {@link NetMessage#release()} 否则会造成内存泄露
     * @return 解码后的消息主体 {@link Object}
     */
    Object decode(NetSession session, NetMessage message);
}
