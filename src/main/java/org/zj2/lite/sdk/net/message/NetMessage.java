package org.zj2.lite.sdk.net.message;

import org.zj2.lite.common.Releasable;

/**
 * 网络消息
 */
public interface NetMessage extends Releasable {
}
