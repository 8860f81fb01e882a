/*
 * Runs a Netty TCP server for charging piles, created only when config.netty.enable is "true". It
 * binds config.netty.port during bean initialisation and shuts down both event loop groups on
 * destroy. Each accepted connection gets a pipeline that cuts the stream into frames by a length
 * field, turns each frame into a byte[] and passes it to the one TcpServerHandler. Because that
 * same handler instance is added to every channel, Netty requires it to be marked sharable.
 * Outbound byte[] values are written unchanged.
 */
package com.lordara.eboxjava.charging.nettyTcpServer.netty;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.bytes.ByteArrayDecoder;
import io.netty.handler.codec.bytes.ByteArrayEncoder;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * 充电桩 TCP 服务端, 收发 byte[] 报文, 交给 TcpServerHandler 处理
 */
@Component
@ConditionalOnProperty(name = "config.netty.enable", havingValue = "true")
public class NettyTcpServer {
    private static final Logger log = LoggerFactory.getLogger(NettyTcpServer.class);
    /**
     * One boss thread accepts connections, and the work group uses Netty's default thread count
     * for channel I/O.
     */
    private final NioEventLoopGroup boss = new NioEventLoopGroup(1);
    private final NioEventLoopGroup work = new NioEventLoopGroup();
    private final TcpServerHandler tcpServerHandler;

    @Value("${config.netty.port}")
    private int port;

    public NettyTcpServer(TcpServerHandler tcpServerHandler) {
        this.tcpServerHandler = tcpServerHandler;
    }

    @PostConstruct
    public void start() throws InterruptedException {
        // sync() blocks until the port is bound and rethrows a bind failure, so bean creation
        // fails rather than running without a listener.
        new ServerBootstrap().group(boss, work)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        initPipeline(ch.pipeline(), tcpServerHandler);
                    }
                })
                .bind(port).sync();
        log.info("充电桩服务端启动, 端口: {}", port);
    }

    /**
     * 按帧长度(第 3-4 字节, 含整帧)切帧, 帧以 byte[] 交给 handler, 写出的 byte[] 直接发送
     */
    static void initPipeline(ChannelPipeline pipeline, ChannelHandler handler) {
        // The length field is bytes 2-3, big-endian, and counts the whole frame. The -4 adjustment
        // cancels the 4 header bytes already counted by offset plus field, and nothing is
        // stripped, so a length of 0x0020 gives a 32-byte frame. The frame decoder must come
        // before ByteArrayDecoder so the handler only ever sees whole frames.
        pipeline.addLast(new LengthFieldBasedFrameDecoder(65535, 2, 2, -4, 0))
                .addLast(new ByteArrayDecoder())
                .addLast(new ByteArrayEncoder())
                .addLast(handler);
    }

    @PreDestroy
    public void stop() {
        // Shutdown is not awaited, so stop returns while both groups are still closing.
        boss.shutdownGracefully();
        work.shutdownGracefully();
    }
}
