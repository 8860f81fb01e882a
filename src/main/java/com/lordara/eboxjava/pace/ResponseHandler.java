/*
 * Routes each decoded PACEResponse to the RequestHistory of the PACEServer registered for its
 * channel, which completes the matching request's future. A channel with no registered server, or
 * with a server that is not a PACEServer, is ignored.
 */
package com.lordara.eboxjava.pace;

import com.lordara.eboxjava.proto.Server;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

/**
 * @Description : 解码完成，返回为 PACEResponse 对象时进入
 */
public class ResponseHandler extends SimpleChannelInboundHandler<PACEResponse> {

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, PACEResponse msg) throws Exception {
        Server server = ServerManager.getInstance().getServer(ctx.channel().id());
        if (server instanceof PACEServer) {
            PACEServer paceServer = (PACEServer) server;
            RequestHistory requestHistory = paceServer.getRequestHistory();
            requestHistory.matchResponse(msg);
        }
    }
}
