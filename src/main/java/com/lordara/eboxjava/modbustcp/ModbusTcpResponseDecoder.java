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
        try {
            // Each call turns whatever is readable in the buffer into one response. A parse error
            // is logged, and nothing is passed on.
            ModbusTcpResponse modbusTcpResponse = new ModbusTcpResponse(in);
            out.add(modbusTcpResponse);
        }catch (Exception e) {
            log.error("解析数据异常:{}", e.toString());
        }
    }
}
