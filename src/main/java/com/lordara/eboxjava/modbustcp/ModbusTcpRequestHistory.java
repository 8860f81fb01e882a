/*
 * Tracks in-flight Modbus TCP requests in a bounded queue so that responses can complete the
 * futures handed out for them. Each entry keeps its send time and the transaction id, unit id and
 * function code that identify its reply. A single daemon thread sweeps the queue every second and
 * fails entries older than the configured timeout. matchResponse completes the first matching
 * entry and publishes the response bytes as hex to the station's SSE loop URL. init must run once
 * to start the sweep.
 */
package com.lordara.eboxjava.modbustcp;

import com.lordara.eboxjava.entity.SystemConfig;
import com.lordara.eboxjava.modbustcp.request.ModbusTcpRequestBody;
import com.lordara.eboxjava.sse.controller.SseController;
import com.lordara.eboxjava.util.ApplicationContextUtil;
import com.lordara.eboxjava.util.ByteUtil;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 请求记录
 */
public class ModbusTcpRequestHistory {

    private static final Logger log = LoggerFactory.getLogger(ModbusTcpRequestHistory.class);

    private SystemConfig config;

    private SseController sseController;

    @Data
    class TcpRequest {
        private Long timestamp;

        private ModbusTcpRequestBody request;

        private CompletableFuture<ModbusTcpResponse> future;

        private Integer mid;

        private Integer stationId;

        private Integer functionCode;


        public TcpRequest(ModbusTcpRequestBody request, CompletableFuture future) {
            this.request = request;
            // Send time in epoch milliseconds, compared against the timeout by the sweep.
            this.timestamp = System.currentTimeMillis();
            this.future = future;
            mid = request.getRequest().getTransactionId();
            stationId = request.getRequest().getUnitId();
            functionCode = request.getRequest().getFuncCode();
        }
    }

    /**
     * Holds at most 10000 pending requests; add throws IllegalStateException when the queue is
     * full.
     */
    private Queue<TcpRequest> queue = new LinkedBlockingDeque<>(10000);

    private ScheduledExecutorService scheduledExecutorService = new ScheduledThreadPoolExecutor(1, (Runnable r) -> {
        Thread t = new Thread(r, "超时清理线程");
        t.setDaemon(true);
        return t;
    });

    private DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME;


    public ModbusTcpRequestHistory() {
        // The Spring application context must already be available when this object is
        // constructed.
        config = ApplicationContextUtil.getApplicationContext().getBean(SystemConfig.class);
        sseController = ApplicationContextUtil.getApplicationContext().getBean(SseController.class);
    }

    public void add(ModbusTcpRequestBody requestBody, CompletableFuture future) {
        queue.add(new TcpRequest(requestBody, future));
    }

    public void init() {
        scheduledExecutorService.scheduleWithFixedDelay(() -> {
            Iterator<TcpRequest> iterator = queue.iterator();
            while (iterator.hasNext()) {
                TcpRequest pack = iterator.next();
                // Timeout is in seconds; with 3, a request is failed on the first sweep at least
                // 3000 ms after it was added, so after 3 to about 4 seconds.
                if (System.currentTimeMillis() - pack.getTimestamp() >= config.getTimeout() * 1000) {
                    iterator.remove();
                    pack.getFuture().completeExceptionally(new Throwable("response timeout..." + config.getTimeout()+'s'));
                }
            }
        }, 1, 1, TimeUnit.SECONDS);
    }


    public void matchResponse(ModbusTcpResponse response) {
        try {
            Integer mid = response.getMid();
            Integer stationId = response.getStationId();
            Integer functionCode = response.getFunctionCode();
            // The first entry in queue order with equal transaction id, unit id and function code
            // wins; if none matches, get(0) throws and the catch logs it. The matched entry stays
            // queued, and a later sweep's completeExceptionally has no effect on its already
            // completed future.
            TcpRequest tcpRequest = queue.stream().filter(e -> e.getMid().equals(mid) && e.getStationId().equals(stationId) && e.getFunctionCode().equals(functionCode)).collect(Collectors.toList()).get(0);
            if (tcpRequest != null) {
                tcpRequest.getFuture().complete(response);
                //响应发布数据
                LocalDateTime localDateTime = LocalDateTime.now();
                sseController.publishMessage(tcpRequest.getRequest().getStation().getLoopUrl(), "[" + dateTimeFormatter.format(localDateTime) + "] 响应: " + ByteUtil.toHexStringModbus(response.getBytes()));
            }
        }catch (Exception e) {
            log.error(e.toString());
        }
    }
}
