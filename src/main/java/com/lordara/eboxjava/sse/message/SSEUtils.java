/*
 * Holds one SseEmitter per subscription id in a concurrent map and sends messages to those
 * emitters. An emitter is created on the first subscribe. It leaves the map through its own
 * timeout, error or completion callbacks, through closeSubscribe, or through the broadcast sweep.
 * The sweep sends to every id, then drops ids whose emitter's private flags show a failed send or
 * completion. A scheduled task runs that sweep every ten minutes as a liveness probe.
 */
package com.lordara.eboxjava.sse.message;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.http.MediaType;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Component
public class SSEUtils {

    public Map<String, SseEmitter> subscribeMap = new ConcurrentHashMap<>();

    /**
     * 添加订阅
     */
    public SseEmitter addSubscribe(String id) {
        SseEmitter sseEmitter = subscribeMap.get(id);
        if (sseEmitter == null) {
            sseEmitter = new SseEmitter(0L); // 设置超时时间为0，表示永不过期
            // Each callback removes the id, so a later addSubscribe builds a fresh emitter instead
            // of returning a finished one.
            sseEmitter.onTimeout(() -> subscribeMap.remove(id));
            sseEmitter.onError((throwable) -> subscribeMap.remove(id));
            sseEmitter.onCompletion(() -> subscribeMap.remove(id));
            this.subscribeMap.put(id, sseEmitter);

        }
        return sseEmitter;
    }

    /**
     * 发送消息给指定客户端
     */
    public boolean sendSingleClientMsg(String id, Object msg) {

        SseEmitter sseEmitter = this.subscribeMap.get(id);
        if (sseEmitter == null) {
            return false;
        }
        try {
            // The message is written as a JSON-typed event. An IOException is printed and reported
            // as false, and the emitter stays in the map.
            sseEmitter.send(msg, MediaType.APPLICATION_JSON);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 关闭订阅
     */
    public boolean closeSubscribe(String id) {
        SseEmitter sseEmitter = this.subscribeMap.get(id);
        if (sseEmitter == null) {
            // An id that is not subscribed counts as already closed.
            return true;
        }
        try {
            sseEmitter.complete();
            this.subscribeMap.remove(id);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 检查与客户端的连接状态，连接未断开时返回 true
     */
    public boolean checkSseConnectAlive(SseEmitter sseEmitter) {
        if (sseEmitter == null) {
            return false;
        }
        // Reads the emitter's private sendFailed and complete flags by reflection; the emitter is
        // alive only when neither flag is set.
        return !(Boolean) getField(sseEmitter, sseEmitter.getClass(), "sendFailed") && !(Boolean) getField(sseEmitter, sseEmitter.getClass(), "complete");
    }

    // 沿继承链查找并读取私有字段
    public Object getField(Object obj, Class<?> cl, String field) {
        // Walks from cl up through its superclasses, so a field declared in a parent of the
        // emitter's class is still found; returns null if no class below Object declares it.
        while (cl != Object.class) {
            try {
                Field declaredField = cl.getDeclaredField(field);
                declaredField.setAccessible(true);
                return declaredField.get(obj);
            } catch (Exception e) {
                cl = cl.getSuperclass();
            }
        }
        return null;
    }

    /**
     * 广播通知
     */
    public void sendAllClientMsg(Object msg) {
        if (this.subscribeMap != null && !this.subscribeMap.isEmpty()) {
            // A ConcurrentHashMap key set tolerates the removals made inside this loop without
            // throwing.
            for (String key : this.subscribeMap.keySet()) {
                sendSingleClientMsg(key,msg);
                // The check runs after the send, so an emitter whose send has just failed is
                // dropped in the same pass.
                if (!checkSseConnectAlive(this.subscribeMap.get(key))) {
                    this.subscribeMap.remove(key);
                }
            }
        }
    }

    /**
     * 每10分钟进行一次网页数据检查
     */
    @Async("threadPoolTaskExecutor")
    @Scheduled(fixedDelay = 10 * 60 * 1000)
    public void checkAlive() {
        sendAllClientMsg("CHECK_ALIVE");
    }
}
