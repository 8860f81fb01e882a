/*
 * Keeps a WebSocket client connected to the address in the ws.path property and pushes status
 * frames over it. The constructor builds two protobuf messages from SystemConfig only once, a
 * device-info body and a heartbeat body, so later config changes are not sent. At startup Spring
 * calls run, which tries one connect and then schedules a task on a single named thread. Every 3
 * seconds after a 1 second delay, that task connects if there is no session yet and sends both
 * messages, info first, while the session is open. The session field is shared by start, the
 * scheduled task and the Lombok accessors.
 */
package com.lordara.eboxjava.ws;

import com.lordara.eboxjava.entity.SystemConfig;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.websocket.ContainerProvider;
import javax.websocket.DeploymentException;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import lombok.Data;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Data
@Order(1)
@Component
public class WsClient implements ApplicationRunner {
    @Value("${ws.path}")
    private String path;

    private Session session;

    private Message.MessageBody info;
    private Message.MessageBody heart;
    private SystemConfig systemConfig;
    private ScheduledExecutorService scheduledExecutorService;

    /**
     * Protobuf builder setters reject null, so a null project name, ebox id or area id makes bean
     * creation fail with a NullPointerException.
     */
    public WsClient(SystemConfig systemConfig) {
        // One thread, and scheduleWithFixedDelay starts the next tick only after the previous one
        // ends, so sends never run concurrently on the session.
        this.scheduledExecutorService = new ScheduledThreadPoolExecutor(
                1, r -> new Thread(r, "ws 心跳"));

        this.systemConfig = systemConfig;
        Message.EBoxInfo.Builder builder = Message.EBoxInfo.newBuilder();
        builder.setOnline(true);
        builder.setProjectName(systemConfig.getProjectName());
        builder.setDeviceId(systemConfig.getEboxId());
        builder.setAreaId(systemConfig.getAreaId());
        Message.EBoxInfo eBoxInfo = builder.build();

        Message.MessageBody.Builder body = Message.MessageBody.newBuilder();
        body.setDataType(Message.MessageBody.DataType.EBoxInfo);
        body.setEBoxInfo(eBoxInfo);
        this.info = body.build();

        Message.MessageBody.Builder hbBuilder = Message.MessageBody.newBuilder();
        hbBuilder.setDataType(Message.MessageBody.DataType.Heartbeat);
        Message.Heartbeat.Builder hbb = Message.Heartbeat.newBuilder();
        hbb.setDeviceId(systemConfig.getEboxId());
        hbBuilder.setHeartbeat(hbb.build());
        this.heart = hbBuilder.build();
    }

    /**
     * 启动 ws 客户端
     */
    public Session start() throws IOException, DeploymentException {
        // URI.create throws IllegalArgumentException for a malformed ws.path; both callers catch
        // it and handle it like a failed connect.
        URI uri = URI.create(this.path);
        WebSocketContainer webSocketContainer = ContainerProvider.getWebSocketContainer();
        // The field changes only on success; if connectToServer throws, the previous value stays,
        // which is null before the first success.
        this.session = webSocketContainer.connectToServer(WsClientEndpoint.class, uri);
        return this.session;
    }

    @Override
    public void run(ApplicationArguments args) throws Exception {
        // A failed first connect does not stop the start: the heartbeat below retries it.
        try {
            start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The task reads this.session on every tick, so it picks up the session a reconnect
        // created. Closed sessions are skipped, not retried; a first connect that never
        // succeeded is retried on each tick.
        scheduledExecutorService.scheduleWithFixedDelay(() -> {
            try {
                if (null == this.session) {
                    start();
                }
                if (this.session.isOpen()) {
                    RemoteEndpoint.Basic basicRemote = this.session.getBasicRemote();
                    basicRemote.sendObject(info.toByteArray());
                    basicRemote.sendObject(heart.toByteArray());
                }
            } catch (Throwable e) {
                // Catching Throwable keeps the task scheduled, because an exception escaping a
                // scheduleWithFixedDelay task would cancel every later tick.
                e.printStackTrace();
            }
        }, 1, 3, TimeUnit.SECONDS);
    }


}
