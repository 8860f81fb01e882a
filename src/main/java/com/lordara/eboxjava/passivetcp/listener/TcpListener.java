/*
 * Runs a read loop on a daemon thread started by start() and cuts the incoming byte stream into
 * frames sized by their third byte. Each frame is wrapped in an already completed future. It is
 * passed to the transmitter's data resolver along with the server and the configured request whose
 * station id and function code match the frame. setTransmitter, setRequest and setServer must be
 * called before data arrives, because the loop dereferences them for every frame. stop() clears
 * the running flag and wakes the idle wait. The loop also ends at end of stream, on an I/O error
 * other than a read timeout, or when an unchecked exception escapes.
 */
package com.lordara.eboxjava.passivetcp.listener;

import com.lordara.eboxjava.modbus.Transmitter;
import com.lordara.eboxjava.passivetcp.request.PassiveTcpRequestBase;
import com.lordara.eboxjava.passivetcp.request.PassiveTcpRequestBody;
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
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpListener implements PassiveListener, Runnable {
    private static final Logger log = LoggerFactory.getLogger(TcpListener.class);
    private static final int DEFAULT_READ_DELAY = 50;
    /**
     * Volatile so that a stop() call from another thread is seen by the loop on its next check.
     */
    private volatile boolean running = true;
    private int readDelay = DEFAULT_READ_DELAY;

    private Transmitter transmitter;
    /**
     * Candidates to pair with incoming frames. Each element must be a PassiveTcpRequestBody,
     * because run() casts every one.
     */
    private List<Request> requests;
    private Server server;

    private final InputStream in;

    public TcpListener(InputStream in) {
        this.in = in;
    }


    @Override
    public int getReadDelay() {
        return readDelay;
    }

    @Override
    public void setReadDelay(int readDelay) {
        // Zero is refused because wait(0) blocks until notified instead of timing out.
        if (readDelay < 1){
            throw new IllegalArgumentException("readDelay cannot be less than one");
        }
        this.readDelay = readDelay;
    }

    @Override
    public void start(String threadName) {
        Thread thread = new Thread(this, threadName);
        // Daemon, so a listener still blocked in read() does not keep the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void stop() {
        this.running = false;
        // notify() requires this monitor. It ends the idle wait in run() early, but a thread
        // blocked in read() sees the flag only after that read returns.
        synchronized (this){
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
        // Each read takes at most 1024 bytes; the bytes are added to those not yet framed, and each
        // complete frame is cut by its byte count.
        byte[] buf = new byte[1024];
        // 已读到、还不够一整帧的字节
        byte[] pending = new byte[0];
        try {
            while (running) {
                try {
                    // 读取数据 放到buf中
                    int readCount = in.read(buf);
                    if (readCount > 0){
                        // Grows the buffer by the bytes just read and appends them. For example, 3
                        // held bytes plus 7 read gives 10 bytes, with the new ones starting at
                        // offset 3.
                        pending = Arrays.copyOf(pending, pending.length + readCount);
                        System.arraycopy(buf, 0, pending, pending.length - readCount, readCount);
                    }
                    // 一帧: 站号(1) 功能码(1) 字节数(1) 数据 CRC(2); 一次读到的几帧逐帧处理, 不足一帧的留待下次读
                    while (pending.length >= 3 && pending.length >= 5 + (pending[2] & 0xFF)){
                        // data 收集一帧
                        byte[] data = Arrays.copyOf(pending, 5 + (pending[2] & 0xFF));
                        // The byte count is read unsigned, so a frame is 5 to 260 bytes. With a
                        // count of 4 the frame is 9 bytes, so 12 buffered bytes yield one frame
                        // and leave 3 for the next read.
                        pending = Arrays.copyOfRange(pending, data.length, pending.length);

                        PassiveTcpResponse response = new PassiveTcpResponse(data);

                        CompletableFuture<Response> future = new CompletableFuture<>();
                        // The frame is already in hand, so the future is completed before the
                        // resolver ever sees it.
                        future.complete(response);

                        // If several requests share the frame's unit id and function code, the
                        // last one in the list is kept. If none match, null is passed to add().
                        AtomicReference<Request> request = new AtomicReference<>();
                        requests.forEach(req -> {
                            // A request of any other type throws ClassCastException, which the
                            // read loop does not catch, so the thread ends.
                            PassiveTcpRequestBody requestBody = (PassiveTcpRequestBody) req;
                            Integer funcCode = requestBody.getStation().getFuncCode();
                            Integer stationId = requestBody.getStation().getStationId();

                            PassiveTcpRequestBase requestBase = response.getRequestBase();
                            // compareTo compares the Integer values, whereas == would compare
                            // references.
                            if (requestBase.getUnitId().compareTo(stationId) == 0){
                                if (requestBase.getFuncCode().compareTo(funcCode) == 0){
                                    request.set(req);
                                }
                            }
                        });

                        // A failure in add() is logged and that frame is dropped. Framing then
                        // continues with the rest of pending.
                        try {
                            transmitter
                                    .getDataResolve()
                                    .add(future, request.get(), server);
                            continue;
                        } catch (Exception e) {
                            log.error("超时或执行错误，{}, {}, {}",
                                    server.getServerName(),
                                    response.getRequestBase().getUnitId(),
                                    response.getRequestBase().getFuncCode());
                            continue;
                        }

                    }
                    // Data has just arrived, so the loop reads again at once instead of waiting.
                    if (readCount > 0){
                        continue;
                    }
                    if (readCount < 0){
                        // 对端已关闭连接(流结束), 不再读
                        running = false;
                        continue;
                    }

                    // Reached when nothing was read. Waits up to readDelay ms (50 by default), or
                    // less if stop() notifies.
                    try {
                        // wait() must hold this monitor, the same one stop() locks to call
                        // notify().
                        synchronized (this) {
                            this.wait(readDelay);
                        }
                    } catch (InterruptedException ignored) {
                    }
                } catch (SocketTimeoutException e) {
                    // 5 s 内无数据(RtuSocket 的读超时), 继续读
                } catch (IOException e) {
                    // 连接已断开(读超时之外的 IOException), 之后每次读都会失败, 不再读
                    e.printStackTrace();
                    running = false;
                }
            }
        }finally {
            // Also clears the flag when an unchecked exception, such as the cast failure above,
            // escapes the loop.
            running = false;
        }
    }
}
