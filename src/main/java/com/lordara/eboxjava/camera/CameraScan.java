/*
 * Watches camera reachability in the background once the application has started, and reports the
 * results over MQTT and a websocket. On startup it loads the camera list, keeps the websocket
 * session in an AtomicReference and schedules one task every 20 seconds on a single named thread.
 * For a reachable camera the task publishes an MQTT message ending the Off_Line alarm and sends an
 * online EBoxInfo message. For an unreachable camera it records when the outage began and
 * publishes one Off_Line alarm after ten minutes.
 */
package com.lordara.eboxjava.camera;

import com.alibaba.fastjson.JSONObject;
import com.dtflys.forest.http.ForestResponse;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.lordara.eboxjava.entity.AlarmVO;
import com.lordara.eboxjava.entity.CameraInfo;
import com.lordara.eboxjava.entity.SystemConfig;
import com.lordara.eboxjava.http.CameraStatus;
import com.lordara.eboxjava.mqtt.PublisherProcess;
import com.lordara.eboxjava.service.CameraInfoService;
import com.lordara.eboxjava.ws.Message;
import com.lordara.eboxjava.ws.WsClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.websocket.Session;

import org.eclipse.paho.mqttv5.common.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Spring runs ApplicationRunner beans with lower order values first, so this scan starts only
 * after those runners.
 */
@Component
@Order(value = 99)
public class CameraScan implements ApplicationRunner {

    private final static Logger log = LoggerFactory.getLogger(CameraScan.class);

    /**
     * Set in run and read again by each scan pass, so a list passed to setCameraInfos later is
     * used from the next pass on.
     */
    private List<CameraInfo> cameraInfos = new ArrayList<>();

    /**
     * A single thread runs every pass, so passes never overlap. With fixed-delay scheduling, each
     * pass starts 20 seconds after the previous one ends.
     */
    private ScheduledExecutorService scheduledExecutorService = new ScheduledThreadPoolExecutor(1, r-> new Thread(r, "摄像头状态扫描"));

    private CameraStatus cameraStatus;

    private WsClient wsClient;

    private SystemConfig systemConfig;

    private CameraInfoService cameraInfoService;

    private PublisherProcess publisherProcess;

    /**
     * Maps the ip concatenated with the net port to the time an outage was first seen, or to 0
     * once that outage's alarm has been sent. A missing entry means the camera is not known to be
     * down. Caffeine may evict entries once more than 20 are held, which restarts the ten-minute
     * wait for the evicted camera.
     */
    private final Cache<String, Long> offLineCamera = Caffeine.newBuilder().maximumSize(20).
            build();

    public CameraScan(CameraStatus cameraStatus, WsClient wsClient,
                      SystemConfig systemConfig, CameraInfoService cameraInfoService, PublisherProcess publisherProcess){
        this.cameraStatus = cameraStatus;
        this.wsClient = wsClient;
        this.systemConfig = systemConfig;
        this.cameraInfoService = cameraInfoService;
        this.publisherProcess = publisherProcess;
    }

    @Override
    public void run(ApplicationArguments args) throws Exception {
        cameraInfos = cameraInfoService.list();

        // Held in an AtomicReference so the scheduled lambda can swap in a new session when the
        // current one is closed.
        AtomicReference<Session> session = new AtomicReference<>(wsClient.getSession());

        // 定时扫描摄像头在线状态，上报在线信息和离线告警
        Runnable r = () -> {
            try {
                for (CameraInfo cameraInfo : cameraInfos) {
                    ForestResponse<String> response = cameraStatus.getCameraStatus(String.format("%s:%s",
                            cameraInfo.getIp(), cameraInfo.getNetPort()));

                    if (!response.isError()) {
                        // The MQTT end message and the cache reset both sit inside this check. If
                        // the session is closed, a reachable camera triggers neither of them in
                        // this pass.
                        if (session.get().isOpen()) {
                            try {
                                try {
                                    AlarmVO alarmVO = new AlarmVO();
                                    // Stage END with value 1.0 is published on every pass while
                                    // the camera stays reachable, not only when it recovers.
                                    alarmVO.setTemplateId(186L).setConditionId(370L)
                                            .setNode("Off_Line").setJudgmentMode("Off_Line")
                                            .setStage(AlarmVO.END).setVal(1.0);
                                    String alarmVOJson = JSONObject.toJSONString(alarmVO);
                                    MqttMessage message = new MqttMessage(alarmVOJson.getBytes());
                                    message.setQos(0);
                                    message.setRetained(false);
                                    publisherProcess.send("OffLine/" + systemConfig.getProjectName() + "/camera/" + cameraInfo.getCameraId(), message);
                                    // Clears any recorded outage, so the next failure starts a
                                    // fresh ten-minute wait.
                                    offLineCamera.invalidate(cameraInfo.getIp() + cameraInfo.getNetPort());
                                } catch (Exception e) {
                                    log.error(e.toString());
                                }
                                // Sent even if the MQTT publish above failed, because the inner
                                // try catches that failure.
                                session.get().getBasicRemote().sendObject(createCameraInfo(cameraInfo).toByteArray());
                            } catch (Exception e) {
                                log.error("camera 发送错误");
                            }
                        } else {
                            log.error("session 不在线");
                            // First asks the client for its current session and starts a new
                            // connection only if that one is also closed. The camera is not
                            // reported in this pass.
                            session.set(wsClient.getSession());
                            if (!session.get().isOpen()) {
                                log.error("session 任然不在线");
                                session.set(wsClient.start());
                                if (!session.get().isOpen()) {
                                    log.error("session 任然任然不在线");
                                }
                            } else {
                                log.error("session 替换成功");
                            }
                        }

                    } else {
                        // A second probe screens out a single failed request. If it succeeds, the
                        // camera is left alone for this pass, with no online report and no change
                        // to the cache.
                        response = cameraStatus.getCameraStatus(String.format("%s:%s",
                                cameraInfo.getIp(), cameraInfo.getNetPort()));
                        if(!response.isError()){
                            continue;
                        }
                        Long offlineSince = offLineCamera.getIfPresent(cameraInfo.getIp() + cameraInfo.getNetPort());
                        if (offlineSince == null) {
                            // The first failure only starts the clock; no alarm is sent yet.
                            offLineCamera.put(cameraInfo.getIp() + cameraInfo.getNetPort(), System.currentTimeMillis());
                            continue;
                        }
                        // 0 means this outage's alarm was already published, so it is not repeated
                        // until a reachable pass clears the entry.
                        if(offlineSince == 0){
                            continue;
                        }

                        // Example: an outage first seen at 1,000,000 ms triggers the alarm on the
                        // first pass that runs after 1,600,000 ms.
                        if (System.currentTimeMillis() - offlineSince > 10 * 60 * 1000) {
                            try {
                                AlarmVO alarmVO = new AlarmVO();
                                alarmVO.setTemplateId(186L).setConditionId(370L)
                                        .setNode("Off_Line").setJudgmentMode("Off_Line")
                                        .setVal(-1.0);
                                String alarmVOJson = JSONObject.toJSONString(alarmVO);
                                MqttMessage message = new MqttMessage(alarmVOJson.getBytes());
                                message.setQos(0);
                                message.setRetained(false);
                                publisherProcess.send("OffLine/" + systemConfig.getProjectName() + "/camera/" + cameraInfo.getCameraId(), message);
                                // Set only after send returns, so a failed publish keeps the
                                // timestamp and the alarm is tried again on the next pass.
                                offLineCamera.put(cameraInfo.getIp() + cameraInfo.getNetPort(), 0L);
                            } catch (Exception e) {
                                log.error(e.toString());
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        };

        scheduledExecutorService.scheduleWithFixedDelay(r, 1, 20, TimeUnit.SECONDS);
    }

    /**
     * Builds the websocket payload for one camera. The online flag is always true, the device id
     * is the camera id, and the project name and area id come from the system configuration. The
     * scan sends it as toByteArray bytes.
     */
    public Message.MessageBody createCameraInfo(CameraInfo cameraInfo){
        Message.EBoxInfo.Builder builder = Message.EBoxInfo.newBuilder();
        builder.setOnline(true);
        builder.setProjectName(systemConfig.getProjectName());
        builder.setDeviceId(cameraInfo.getCameraId());
        builder.setAreaId(systemConfig.getAreaId());

        Message.EBoxInfo eBoxInfo = builder.build();

        Message.MessageBody.Builder bodyBuilder = Message.MessageBody.newBuilder();
        bodyBuilder.setDataType(Message.MessageBody.DataType.EBoxInfo);
        bodyBuilder.setEBoxInfo(eBoxInfo);

        return bodyBuilder.build();
    }

    public List<CameraInfo> getCameraInfos() {
        return cameraInfos;
    }

    public ScheduledExecutorService getScheduledExecutorService() {
        return scheduledExecutorService;
    }

    public CameraStatus getCameraStatus() {
        return cameraStatus;
    }

    public WsClient getWsClient() {
        return wsClient;
    }

    public SystemConfig getSystemConfig() {
        return systemConfig;
    }

    public CameraInfoService getCameraInfoService() {
        return cameraInfoService;
    }

    public PublisherProcess getPublisherProcess() {
        return publisherProcess;
    }

    public Cache<String, Long> getOffLineCamera() {
        return offLineCamera;
    }

    public void setCameraInfos(final List<CameraInfo> cameraInfos) {
        this.cameraInfos = cameraInfos;
    }

    public void setScheduledExecutorService(final ScheduledExecutorService scheduledExecutorService) {
        // Replacing the executor after run does not move the task already scheduled, which keeps
        // running on the original executor.
        this.scheduledExecutorService = scheduledExecutorService;
    }

    public void setCameraStatus(final CameraStatus cameraStatus) {
        this.cameraStatus = cameraStatus;
    }

    public void setWsClient(final WsClient wsClient) {
        this.wsClient = wsClient;
    }

    public void setSystemConfig(final SystemConfig systemConfig) {
        this.systemConfig = systemConfig;
    }

    public void setCameraInfoService(final CameraInfoService cameraInfoService) {
        this.cameraInfoService = cameraInfoService;
    }

    public void setPublisherProcess(final PublisherProcess publisherProcess) {
        this.publisherProcess = publisherProcess;
    }
}
