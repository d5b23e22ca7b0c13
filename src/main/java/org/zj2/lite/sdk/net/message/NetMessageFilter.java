package org.zj2.lite.sdk.net.message;

import org.zj2.lite.sdk.net.session.NetSession;
import org.zj2.lite.util.filter.HandleFilter;

/**
 * 网络消息过滤器
 */
public interface NetMessageFilter {
    /**
     * 过滤
     *
     * @param session  Not Null
     * @param message  解码时为: Not Null ，编码时可能为: Null 。
     *                 {@link NetMessage#canRelease()} 返回 true 时需要在相关过程进行释放 {@link NetMessage#release()} 否则会造成内存泄露
     * @param isEncode 是否为编码过程
     * @return {@link NetMessage}
     */
    NetMessage doFilter(NetSession session, NetMessage message, boolean isEncode);

    /**
     * The wrapped filter runs after the downstream encoders have produced the NetMessage.
     */
    static HandleFilter<Object, NetMessage> encodeFilter(NetMessageFilter filter) {
        return new NetMessageEncodeFilter(filter);
    }

    /**
     * The wrapped filter runs on the raw NetMessage before the downstream decoders.
     */
    static HandleFilter<NetMessage, Object> decodeFilter(NetMessageFilter filter) {
        return new NetMessageDecodeFilter(filter);
    }
}
