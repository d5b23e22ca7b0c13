package org.zj2.lite.sdk.net.message;

/**
 * Ping 消息
 */
public class NetPingMessage implements NetMessage {
}
