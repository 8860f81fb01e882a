/*
 * Connects to a Modbus TCP device with Netty and sends request bodies with a rolling transaction
 * id. connect() builds a pipeline that encodes outgoing messages and decodes and handles
 * responses, and it registers the server with ServerManager under each new channel's id. It then
 * waits for the connection attempt to finish and, if it succeeds, adds a handler that reconnects
 * whenever the channel goes inactive. Callers must set server before connect() and call connect()
 * before write(), because write() uses the channel field.
 */
package com.lordara.eboxjava.proto;

import com.lordara.eboxjava.entity.ServerConfig;
import com.lordara.eboxjava.modbustcp.ModbusMsgToModbusTcpMsgOutboundHander;
import com.lordara.eboxjava.modbustcp.ModbusTcpResponseDecoder;
import com.lordara.eboxjava.modbustcp.ModbusTcpResponseHander;
import com.lordara.eboxjava.modbustcp.request.ModbusTcpRequestBody;
import com.lordara.eboxjava.pace.ServerManager;
import com.lordara.eboxjava.sse.controller.SseController;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelId;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.concurrent.atomic.AtomicInteger;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class ModbusTcpNettyClient {
    private static final Logger log = LoggerFactory.getLogger(ModbusTcpNettyClient.class);
    private ServerConfig serverConfig;
    private NioEventLoopGroup work = new NioEventLoopGroup();
    private Bootstrap bootstrap = new Bootstrap();
    private Channel channel;
    /**
     * Read inside initChannel, so it must be set through the generated setter before connect();
     * otherwise null is what gets registered for the channel.
     */
    private Server server;
    /**
     * Shared counter for Modbus transaction ids; write() keeps the ids it sends between 1 and
     * 65535.
     */
    private AtomicInteger transactionId = new AtomicInteger(0);

    private SseController sseController;

    public ModbusTcpNettyClient(ServerConfig config, SseController sseController) {
        this.serverConfig = config;
        this.sseController = sseController;
    }

    public void connect() {
        bootstrap.group(work)
                 .channel(NioSocketChannel.class)
                 .option(ChannelOption.SO_KEEPALIVE, true)
                 .handler(new ChannelInitializer<NioSocketChannel>() {
                     @Override
                     protected void initChannel(NioSocketChannel ch) throws Exception {
                         ChannelPipeline pipeline = ch.pipeline();
                         // The channel field is set during channel initialisation, before the
                         // connection completes; connect() returns once the attempt has ended.
                         channel = ch;
                         ChannelId id = ch.id();
                         // initChannel runs for the first channel and again for every reconnect
                         // channel, so each channel id the client uses maps to this same server.
                         ServerManager.getInstance().put(id, server);
                         // ModbusMsg 转 ModbusTcpMsg
                         pipeline.addLast(new ModbusMsgToModbusTcpMsgOutboundHander(sseController));
                         pipeline.addLast(new ModbusTcpResponseDecoder());
                         pipeline.addLast(new ModbusTcpResponseHander());
                     }
                 });
        ChannelFuture future = bootstrap.connect(serverConfig.getIp(), serverConfig.getServerPort());
        future.addListener(f -> {
            if (f.isSuccess()) {
                log.info("netty client connected..., ip: {}", serverConfig.getIp());
                // channel 关闭时设置重新连接动作
                channel.pipeline().addLast(new ChannelInboundHandlerAdapter() {
                    @Override
                    public boolean isSharable() {
                        // 重连得到的新通道也挂上这同一个处理器
                        return true;
                    }

                    @Override
                    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
                        super.channelInactive(ctx);
                        log.info("channelInactive");
                        // 通道断开时, 重新连接: 关闭的通道不能再连, 由 bootstrap 新建通道(initChannel 更新 channel), 新通道连上前就挂上本处理器
                        bootstrap.connect(serverConfig.getIp(), serverConfig.getServerPort()).channel().pipeline().addLast(this);
                    }
                });
            } else {
                log.error("netty client connect fail, ip: {}", serverConfig.getIp());
            }
        });
        // 等连接结束(成功或失败)再返回, 这样 connect() 之后的 write() 已有 channel 可用
        future.awaitUninterruptibly();
    }

    public void write(ModbusTcpRequestBody request) {
        // 事务标识达到 65535 时从头开始
        if (transactionId.get() >= 65535) {
            transactionId.set(0);
        }
        request.getRequest().setTransactionId(transactionId.addAndGet(1));
        // channel holds whatever initChannel assigned last, so after a reconnect, writes go to the
        // new channel.
        channel.writeAndFlush(request);
    }
}
