/*
 * Parses a raw RTU frame into station number, function code and payload, and gives out the payload
 * as a new buffer on each call.
 */
package com.lordara.eboxjava.rtu.response;

import com.lordara.eboxjava.proto.Response;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Arrays;

import lombok.Getter;

/**
 * RTU 响应帧: 站号(1) 功能码(1) 字节数(1) 数据(字节数) CRC(2)
 */
@Getter
public class RtuResponse implements Response {
    private final Integer unitId;
    private final Integer funcCode;
    private final byte[] data;

    public RtuResponse(byte[] buf) {
        // 帧过短时站号、功能码为 -1, 数据为空, 不抛异常
        this.unitId = buf.length > 0 ? buf[0] & 0xFF : -1;
        // & 0xFF keeps both codes in 0..255 instead of negative byte values.
        this.funcCode = buf.length > 1 ? buf[1] & 0xFF : -1;
        // 字节数超出实际读到的长度时, 只取读到的部分
        this.data = buf.length > 3 ? Arrays.copyOfRange(buf, 3, 3 + Math.min(buf[2] & 0xFF, buf.length - 3)) : new byte[0];
    }

    /**
     * 数据部分, 不含站号、功能码、字节数和 CRC
     */
    @Override
    public ByteBuf getData() {
        return Unpooled.copiedBuffer(data);
    }
}
