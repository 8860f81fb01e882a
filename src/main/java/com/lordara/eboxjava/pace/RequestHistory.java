/*
 * Holds pending PACE requests with their futures. A future is completed when a response with a
 * matching mid arrives, or failed once the configured timeout passes. init must be called to start
 * a sweep every second that fails and removes expired entries. matchResponse completes and removes
 * the oldest entry whose mid matches. The queue is shared by the caller's thread, the sweep thread
 * and the response thread.
 */
package com.lordara.eboxjava.pace;

import com.lordara.eboxjava.entity.SystemConfig;
import com.lordara.eboxjava.util.ApplicationContextUtil;
import lombok.Data;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * @Description : 保存并管理多个请求，当有响应时进行匹配
 */
public class RequestHistory {
    /**
     * Looked up from the Spring context when the object is constructed, so the context must be
     * ready before a RequestHistory is created.
     */
    private SystemConfig config = ApplicationContextUtil.getApplicationContext().getBean(SystemConfig.class);
    /**
     * Bounded at 100 pending requests; add throws IllegalStateException when the queue is full.
     */
    private Queue<PackRequest> queue = new LinkedBlockingDeque<>(100);
    /**
     * Runs on a single daemon thread, so the sweep does not keep the JVM alive.
     */
    private ScheduledExecutorService scheduledExecutorService = new ScheduledThreadPoolExecutor(1, r -> {
        Thread t = new Thread(r, "超时清理线程");
        t.setDaemon(true);
        return t;
    });

    public void add(PACERequest request, CompletableFuture future) {
        this.queue.add(new PackRequest(request, future));
    }

    /**
     * @Description : 初始化，开启超时检查
     */
    public void init() {
        this.scheduledExecutorService.scheduleWithFixedDelay(() -> {
            Iterator<PackRequest> iterator = queue.iterator();
            while (iterator.hasNext()) {
                PackRequest pack = iterator.next();
                // 超出超时时间，触发超时回调
                if (System.currentTimeMillis() - pack.getTimestamp() >= config.getTimeout() * 1000) {
                    iterator.remove();
                    pack.getFuture().completeExceptionally(new Throwable("response timeout..." + config.getTimeout() + 's'));
                }
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    @Data
    class PackRequest {
        // 当前请求的时间戳
        private Long timestamp;
        // 发起的请求对象
        private PACERequest request;
        // 对应的 Future，用于响应回调
        private CompletableFuture<PACEResponse> future;
        // 标志当前请求对应的返回包的参数，用于判断响应包是否为当前请求的返回包
        private String mid;

        public PackRequest(PACERequest request, CompletableFuture future) {
            this.request = request;
            this.timestamp = System.currentTimeMillis();
            this.future = future;
            // The expected reply key is the station id followed by "46", so "01" gives "0146".
            this.mid = request.getStationId() + "46";
        }
    }

    /**
     * @Description : 相应包匹配
     */
    public void matchResponse(PACEResponse response) {
        String mid = response.getMid();
        PackRequest packRequest = queue.stream().filter(e -> e.getMid().equals(mid)).findFirst().orElse(null);
        // A response with no matching pending request is dropped.
        if (packRequest != null) {
            queue.remove(packRequest);
            packRequest.getFuture().complete(response);
        }
    }
}
