/*
 * Common type for every request sent to a device, whatever the protocol.
 */
package com.lordara.eboxjava.proto;

/**
 * 发给设备的一次请求，各协议的请求体都实现这个接口
 */
public interface Request {
    /**
     * 请求帧字节，由需要自行组帧的协议(RTU、被动TCP)覆盖
     */
    default byte[] getByte() {
        return new byte[0];
    }
}
