/*
 * Reads bytes from an InputStream on a daemon thread and cuts them into frames sized by their
 * third byte, like TcpListener. The difference is that every frame goes to the transmitter's data
 * resolver paired with the first configured request, with no matching. Read failures are handled
 * before framing. So after a timeout, an error or end of stream, complete frames already buffered
 * are still delivered, and the pass ends in the idle wait. stop() clears the flag and notifies
 * that wait. Any exception from add(), including one caused by unset requests or transmitter, is
 * logged and drops only that frame.
 */
package com.lordara.eboxjava.passivetcp.listener;

import com.lordara.eboxjava.modbus.Transmitter;
import com.lordara.eboxjava.passivetcp.response.PassiveTcpResponse;
import com.lordara.eboxjava.proto.PassiveListener;
import com.lordara.eboxjava.proto.Request;
import com.lordara.eboxjava.proto.Response;
import com.lordara.eboxjava.proto.Server;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpSingleRequestListener implements PassiveListener, Runnable {
    private static final Logger log = LoggerFactory.getLogger(TcpSingleRequestListener.class);
    private static final int DEFAULT_READ_DELAY = 50;
    private volatile boolean running = true;
    private int readDelay = DEFAULT_READ_DELAY;

    private Transmitter transmitter;
    private List<Request> requests;
    private Server server;

    private final InputStream in;

    public TcpSingleRequestListener(InputStream in) {
        this.in = in;
    }


    @Override
    public int getReadDelay() {
        return readDelay;
    }

    @Override
    public void setReadDelay(int readDelay) {
        // Values below one are rejected because wait(0) would block until notified.
        if (readDelay < 1) {
            throw new IllegalArgumentException("readDelay cannot be less than one");
        }
        this.readDelay = readDelay;
    }

    @Override
    public void start(String threadName) {
        Thread thread = new Thread(this, threadName);
        // Daemon, so a thread blocked in read() does not hold the JVM open.
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void stop() {
        this.running = false;
        // notify() needs this monitor. It cuts the idle wait in run() short.
        synchronized (this) {
            this.notify();
        }
    }

    @Override
    public void setTransmitter(Transmitter transmitter) {
        this.transmitter = transmitter;
    }

    @Override
    public void setRequest(List<Request> req) {
        this.requests = req;
    }

    @Override
    public void setServer(Server server) {
        this.server = server;
    }

    @Override
    public void run() {
        byte[] buf = new byte[1024];
        // 已读到、还不够一整帧的字节
        byte[] pending = new byte[0];
        try {
            while (running) {
                // Stays 0 when the read throws. After a timeout or error the pass then appends
                // nothing and ends in the idle wait.
                int readCount = 0;
                try {
                    // 读取数据 放到buf中
                    readCount = in.read(buf);
                } catch (SocketTimeoutException e) {
                    // 5 s 内无数据(RtuSocket 的读超时), 继续读
                } catch (IOException e) {
                    // 连接已断开, 之后每次读都会失败, 不再读
                    log.error("被动监听读取失败, 停止: {}", e.toString());
                    // This pass still frames the bytes already held and waits once before the loop
                    // condition stops it.
                    running = false;
                }
                if (readCount > 0) {
                    pending = Arrays.copyOf(pending, pending.length + readCount);
                    // Appends the new bytes after those held. For example, 2 held plus 8 read
                    // gives 10 bytes, with the new ones starting at offset 2.
                    System.arraycopy(buf, 0, pending, pending.length - readCount, readCount);
                }
                // 对端已关闭连接(流结束), 不再读
                if (readCount < 0) {
                    running = false;
                }
                // 一帧: 站号(1) 功能码(1) 字节数(1) 数据 CRC(2); 一次读到的几帧逐帧处理, 不足一帧的留待下次读
                while (pending.length >= 3 && pending.length >= 5 + (pending[2] & 0xFF)) {
                    // data 收集一帧
                    byte[] data = Arrays.copyOf(pending, 5 + (pending[2] & 0xFF));
                    // For example, a byte count of 2 makes a 7-byte frame, so 7 buffered bytes are
                    // used exactly and pending becomes empty.
                    pending = Arrays.copyOfRange(pending, data.length, pending.length);

                    PassiveTcpResponse response = new PassiveTcpResponse(data);

                    CompletableFuture<Response> future = new CompletableFuture<>();
                    // Completed at once because the frame has already been read.
                    future.complete(response);

                    try {
                        // The frame's station and function code are not checked. An empty request
                        // list throws IndexOutOfBoundsException here, which is logged like any
                        // other add() failure, and the frame is dropped.
                        transmitter
                                .getDataResolve()
                                .add(future, requests.get(0), server);
                        continue;
                    } catch (Exception e) {
                        log.error("超时或执行错误，{}, {}, {}",
                                server.getServerName(),
                                response.getRequestBase().getUnitId(),
                                response.getRequestBase().getFuncCode());
                        continue;
                    }

                }
                // Bytes just arrived, so the loop reads again without waiting.
                if (readCount > 0) {
                    continue;
                }

                // A count of 0, -1 at end of stream, or a failed read go to the wait: up to readDelay
                // ms (50 by default), or less if stop() notifies.
                try {
                    // Holds the monitor that stop() notifies on.
                    synchronized (this) {
                        this.wait(readDelay);
                    }
                } catch (InterruptedException ignored) {
                }
            }
        } finally {
            // Clears the flag even if an exception thrown outside the read, such as from the log
            // call, ends the loop.
            running = false;
        }
    }
}
