package com.lordara.eboxjava.passivetcp.listener;

import com.lordara.eboxjava.modbus.Transmitter;
import com.lordara.eboxjava.passivetcp.response.PassiveTcpResponse;
import com.lordara.eboxjava.proto.PassiveListener;
import com.lordara.eboxjava.proto.Request;
import com.lordara.eboxjava.proto.Response;
import com.lordara.eboxjava.proto.Server;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Like TcpListener, but every frame is passed on with the first request in the list, whatever its
 * unit id or function code.
 */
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
        // Values below one are rejected because wait(0) would block until notified instead of
        // timing out.
        if (readDelay < 1) {
            throw new IllegalArgumentException("readDelay cannot be less than one");
        }
        this.readDelay = readDelay;
    }

    @Override
    public void start(String threadName) {
        Thread thread = new Thread(this, threadName);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void stop() {
        this.running = false;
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
        try {
            while (running) {
                // Starts at 0 so a failed read counts as nothing read and falls through to the
                // delay.
                int readCount = 0;
                try {
                    // 读取数据 放到buf中
                    readCount = in.read(buf);
                } catch (IOException e) {
                }
                // A count of 0, -1 at end of stream, or a failed read all skip processing and go
                // to the wait.
                if (readCount > 0) {
                    // data 收集单次读取数据
                    byte[] data = new byte[readCount];
                    System.arraycopy(buf, 0, data, 0, readCount);
                    // buf 重新创建
                    buf = new byte[1024];

                    PassiveTcpResponse response = new PassiveTcpResponse(data);

                    CompletableFuture<Response> future = new CompletableFuture<>();
                    future.complete(response);

                    try {
                        transmitter
                                .getDataResolve()
                                .add(future, requests.get(0), server);
                        // Skips the delay so data still waiting in the stream is read at once.
                        continue;
                    } catch (Exception e) {
                        log.error("超时或执行错误，{}, {}, {}",
                                server.getServerName(),
                                response.getRequestBase().getUnitId(),
                                response.getRequestBase().getFuncCode());
                        continue;
                    }

                }

                // Waits up to readDelay ms (50 by default), or less if stop() notifies.
                try {
                    synchronized (this) {
                        this.wait(readDelay);
                    }
                } catch (InterruptedException ignored) {
                }
            }
        } finally {
            // Cleared on every exit, including an unchecked exception leaving the loop.
            running = false;
        }
    }
}
