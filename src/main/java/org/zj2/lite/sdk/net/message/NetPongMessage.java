package org.zj2.lite.sdk.net.message;

/**
 * 对 Ping 消息的回应
 */
public class NetPongMessage implements NetMessage {
}
