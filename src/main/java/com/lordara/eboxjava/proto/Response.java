/*
 * Common type for device responses, giving their payload as a Netty buffer.
 */
package com.lordara.eboxjava.proto;

import io.netty.buffer.ByteBuf;

/**
 * 设备的一次响应，getData 每次返回新的缓冲区，使用方用完释放
 */
public interface Response {
    ByteBuf getData();
}
