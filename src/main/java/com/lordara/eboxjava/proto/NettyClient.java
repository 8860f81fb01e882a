/*
 * Keeps a TCP connection open to one PACE device. connect sets up the bootstrap, and each new
 * channel is registered with ServerManager under its id. Its pipeline encodes PACERequest objects,
 * decodes responses, and reconnects when the channel goes inactive. Failed attempts and dropped
 * connections both retry every 5 seconds on the same single-thread loop, and write uses whichever
 * channel was created most recently. setServer must be called before connect, and connect can run
 * only once because Bootstrap rejects a second group.
 */
package com.lordara.eboxjava.proto;

import com.lordara.eboxjava.entity.ServerConfig;
import com.lordara.eboxjava.pace.ModbusMsgToPACEMsgOutboundHandler;
import com.lordara.eboxjava.pace.PACERequest;
import com.lordara.eboxjava.pace.ResponseDecoder;
import com.lordara.eboxjava.pace.ResponseHandler;
import com.lordara.eboxjava.pace.ServerManager;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.concurrent.TimeUnit;

import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PACE 设备的 netty 客户端, 与 ModbusTcpNettyClient 同形
 */
public class NettyClient {
    private static final Logger log = LoggerFactory.getLogger(NettyClient.class);
    private ServerConfig serverConfig;
    /**
     * The single thread runs channel I/O and the scheduled reconnects.
     */
    private NioEventLoopGroup work = new NioEventLoopGroup(1);
    private Bootstrap bootstrap = new Bootstrap();
    /**
     * volatile because the event loop assigns it while write reads it from other threads.
     */
    private volatile Channel channel;
    /**
     * 须在 connect() 之前设置, 初始化通道时登记到 ServerManager
     */
    @Setter
    private Server server;

    public NettyClient(ServerConfig config) {
        this.serverConfig = config;
    }

    public void connect() {
        bootstrap.group(work)
                 .channel(NioSocketChannel.class)
                 .option(ChannelOption.SO_KEEPALIVE, true)
                 .handler(new ChannelInitializer<NioSocketChannel>() {
                     @Override
                     protected void initChannel(NioSocketChannel ch) throws Exception {
                         ChannelPipeline pipeline = ch.pipeline();
                         // Assigned at registration, before the connect result is known, and
                         // replaced by the channel of each later attempt.
                         channel = ch;
                         // Each attempt adds an entry under its own channel id, all pointing to
                         // the same server.
                         ServerManager.getInstance().put(ch.id(), server);
                         // PACERequest 转 PACE 报文
                         pipeline.addLast(new ModbusMsgToPACEMsgOutboundHandler());
                         pipeline.addLast(new ResponseDecoder());
                         pipeline.addLast(new ResponseHandler());
                         // 通道断开时, 重新连接
                         pipeline.addLast(new ChannelInboundHandlerAdapter() {
                             @Override
                             public void channelInactive(ChannelHandlerContext ctx) throws Exception {
                                 // The inactive event is propagated first, then a reconnect is
                                 // scheduled.
                                 super.channelInactive(ctx);
                                 log.info("channelInactive, ip: {}", serverConfig.getIp());
                                 reconnect();
                             }
                         });
                     }
                 });
        // 首次连接最多等 1 s, 让紧随构造的请求(如 /data 新建的服务)不在连上之前写出而丢失
        doConnect().awaitUninterruptibly(1, TimeUnit.SECONDS);
    }

    private ChannelFuture doConnect() {
        // The listener runs on the event loop once the attempt succeeds or fails.
        return bootstrap.connect(serverConfig.getIp(), serverConfig.getServerPort()).addListener((ChannelFutureListener) f -> {
            if (f.isSuccess()) {
                log.info("netty client connected..., ip: {}", serverConfig.getIp());
            } else {
                log.error("netty client connect fail, ip: {}", serverConfig.getIp());
                // A failed attempt schedules another one, so retries go on until a connection
                // succeeds.
                reconnect();
            }
        });
    }

    private void reconnect() {
        // The delay keeps retries to one every 5 seconds rather than a tight loop.
        work.schedule(this::doConnect, 5, TimeUnit.SECONDS);
    }

    /**
     * 未连接时写入失败, 请求由 RequestHistory 超时处理
     */
    public void write(PACERequest request) {
        // channel is null only until the first attempt registers one.
        if (channel != null) {
            channel.writeAndFlush(request);
        }
    }
}
