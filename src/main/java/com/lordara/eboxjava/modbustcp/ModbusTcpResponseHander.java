/*
 * Passes each decoded response to the request history of the ModbusTcpServer that ServerManager
 * has registered for this channel's id, where it completes the matching pending request.
 */
package com.lordara.eboxjava.modbustcp;

import com.lordara.eboxjava.pace.ServerManager;
import com.lordara.eboxjava.proto.Server;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 经由解码器解码后的数据
 */
public class ModbusTcpResponseHander extends SimpleChannelInboundHandler<ModbusTcpResponse> {

    private static final Logger log = LoggerFactory.getLogger(ModbusTcpResponseHander.class);

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, ModbusTcpResponse msg) throws Exception {
        try {
            Server server = ServerManager.getInstance().getServer(ctx.channel().id());
            // The response is dropped if the channel has no registered server or if that server is
            // not a ModbusTcpServer.
            if (server instanceof ModbusTcpServer) {
                ModbusTcpServer modbusTcpServer = (ModbusTcpServer) server;
                ModbusTcpRequestHistory modbusTcpRequestHistory = modbusTcpServer.getRequestHistory();
                modbusTcpRequestHistory.matchResponse(msg);
            }
        }catch (Exception e) {
            log.error("channelRead0 error:{}",e.toString());
        }
    }
}
