/*
 * Carries raw bytes to and from a serial server over one input and one output stream. Callers send
 * frames straight through write, while start runs run on a daemon thread that reads in a loop and
 * hands each chunk to the consumer. Set the consumer before start so chunks reach it. After end of
 * stream or a read error the loop pauses briefly and reads again, and a read timeout goes straight
 * back to reading.
 */
package com.lordara.eboxjava.rtu;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

/**
 * 串口服务器的收发: write 直接写出, 读线程把每次读到的字节交给 consumer
 */
@Slf4j
public class RtuTransport implements Runnable {
    /**
     * Pause in milliseconds after end of stream or a read failure, so the loop does not spin on a
     * dead stream.
     */
    private static final int READ_DELAY = 50;
    private final InputStream in;
    private final OutputStream out;
    @Setter
    private MessageControl consumer;

    public RtuTransport(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    public void start(String threadName) {
        Thread thread = new Thread(this, threadName);
        // A daemon thread does not keep the JVM alive when the rest of the program exits.
        thread.setDaemon(true);
        thread.start();
    }

    public void write(byte[] data) throws IOException {
        out.write(data);
        // Flush so the frame leaves at once rather than waiting in a buffered stream.
        out.flush();
    }

    @Override
    public void run() {
        // A burst longer than 1024 bytes arrives over several reads, and each read is handed on as
        // its own frame.
        byte[] buf = new byte[1024];
        while (true) {
            try {
                // 每次读取视为一帧
                int readCount = in.read(buf);
                if (readCount > 0) {
                    try {
                        // Copy only the bytes read, because buf is reused by the next read; for
                        // example, 7 bytes read hand over a 7-byte array.
                        consumer.data(Arrays.copyOf(buf, readCount), readCount);
                    } catch (RuntimeException e) {
                        // 无人等待(如超时后才到)或残缺的帧, 丢弃
                        log.warn("RTU 响应丢弃: {}", e.getMessage());
                    }
                    continue;
                }
            } catch (SocketTimeoutException e) {
                // 5 s 内无数据, 继续读
                continue;
            } catch (IOException e) {
                log.error("RTU 读取失败: {}", e.getMessage());
            }
            // 读到流末尾或读取失败时, 稍等再读
            try {
                // wait needs the monitor of this; here it serves as a timed sleep, which a notify
                // on this object could end early.
                synchronized (this) {
                    this.wait(READ_DELAY);
                }
            } catch (InterruptedException ignored) {
            }
        }
    }
}
