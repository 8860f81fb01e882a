/*
 * Splits the inbound byte stream into Modbus TCP frames using the MBAP length field, and turns
 * each frame into a ModbusTcpResponse for the next handler.
 */
package com.lordara.eboxjava.modbustcp;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ByteBuf --> ModbusMsg
 */
public class ModbusTcpResponseDecoder extends ByteToMessageDecoder {

    private static final Logger log = LoggerFactory.getLogger(ModbusTcpResponseDecoder.class);


    @Override
    protected void decode(ChannelHandlerContext channelHandlerContext, ByteBuf in, List<Object> out) throws Exception {
        // 按 MBAP 长度字段(第 4、5 字节)切出一帧, 不足一帧时等待更多数据; 粘在一起的多帧逐帧解析
        if (in.readableBytes() < 6 || in.readableBytes() < 6 + in.getUnsignedShort(in.readerIndex() + 4)) {
            return;
        }
        // A frame is the 6-byte header plus the length value, e.g. 11 bytes for length 5;
        // readSlice advances the reader index, so a frame that fails to parse is still consumed.
        ByteBuf frame = in.readSlice(6 + in.getUnsignedShort(in.readerIndex() + 4));
        try {
            // A parse error is logged, and nothing is passed on.
            ModbusTcpResponse modbusTcpResponse = new ModbusTcpResponse(frame);
            out.add(modbusTcpResponse);
        }catch (Exception e) {
            log.error("解析数据异常:{}", e.toString());
        }
    }
}
