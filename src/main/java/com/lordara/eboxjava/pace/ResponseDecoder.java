/*
 * Turns inbound bytes into a PACEResponse and passes it on only when isNormal is true; any other
 * response is discarded.
 */
package com.lordara.eboxjava.pace;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

/**
 * @Description : 解码器
 */
public class ResponseDecoder extends ByteToMessageDecoder {

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        PACEResponse paceResponse = new PACEResponse(in);
        if (paceResponse.isNormal()) {
            out.add(paceResponse);
        }
    }
}
