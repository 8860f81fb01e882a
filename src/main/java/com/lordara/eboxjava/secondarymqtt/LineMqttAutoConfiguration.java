/*
 * Spring configuration for a second MQTT connection over the Paho v5 client. It builds connection
 * options that carry a last-will message, a callback that records connection events through
 * LogService, and a singleton client. The options and callback beans are injected back into fields
 * by name and used when mqttClient() connects. After a successful connect, and again after each
 * automatic reconnect, the code publishes an "Off_Line" alarm with stage END and value 1.0. The
 * will carries value 0.0 on the same OffLine/<project>/gateway/<eboxId> topic. The callback shares
 * the mqttClient field with the client bean method.
 */
package com.lordara.eboxjava.secondarymqtt;

import com.alibaba.fastjson.JSONObject;
import com.lordara.eboxjava.entity.AlarmVO;
import com.lordara.eboxjava.entity.LogInfo;
import com.lordara.eboxjava.entity.SystemConfig;
import com.lordara.eboxjava.service.LogService;

import javax.annotation.Resource;

import org.eclipse.paho.mqttv5.client.IMqttToken;
import org.eclipse.paho.mqttv5.client.MqttCallback;
import org.eclipse.paho.mqttv5.client.MqttClient;
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions;
import org.eclipse.paho.mqttv5.client.MqttDisconnectResponse;
import org.eclipse.paho.mqttv5.common.MqttException;
import org.eclipse.paho.mqttv5.common.MqttMessage;
import org.eclipse.paho.mqttv5.common.packet.MqttProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;
import org.springframework.core.annotation.Order;

@Configuration
@Order(9)
@ComponentScan(basePackages = "com.lordara.*")
public class LineMqttAutoConfiguration {

    private static final Logger log = LoggerFactory.getLogger(LineMqttAutoConfiguration.class);

    public static final Long MESSAGE_EXPIRE_INTERVAL = 120L;


    @Resource
    private SecondMqttConfigurationProperties properties;

    /**
     * Assigned in mqttClient() and read by the callback's connectComplete; it stays null until
     * that bean method has run.
     */
    private MqttClient mqttClient;

    @Resource(name = "lineMqttConnectionOptions")
    private MqttConnectionOptions mqttConnectionOptions;

    @Resource(name = "lineMqttCallback")
    private MqttCallback mqttCallback;


    @Resource
    private LogService logService;

    /**
     * 构造MQTT回调
     *
     * @return MqttCallback
     */
    @Bean(name = "lineMqttCallback")
    public MqttCallback mqttCallback(SystemConfig config) {
        return new MqttCallback() {

            @Override
            public void disconnected(MqttDisconnectResponse mqttDisconnectResponse) {
                log.error("mqtt 连接断开,原因：" + mqttDisconnectResponse.toString());
                // Disconnects, errors and successful connects are each stored as a LogInfo with
                // type EMQX and source 127.0.0.1.
                LogInfo logInfo = new LogInfo().setSourceIp("127.0.0.1").setLogContent("MQTT 连接断开").setLogType("EMQX");
                logService.save(logInfo);
            }

            @Override
            public void mqttErrorOccurred(MqttException e) {
                LogInfo logInfo = new LogInfo().setSourceIp("127.0.0.1").setLogContent("MQTT 报错：" + e.getMessage()).setLogType("EMQX");
                logService.save(logInfo);
            }

            @Override
            public void messageArrived(String s, MqttMessage mqttMessage) throws Exception {


            }

            @Override
            public void deliveryComplete(IMqttToken iMqttToken) {

            }

            @Override
            public void connectComplete(boolean reconnect, String s) {
                log.info("MQTT 连接成功，连接方式：{}", reconnect ? "重连" : "直连");
                LogInfo logInfo = new LogInfo().setSourceIp("127.0.0.1").setLogContent("MQTT 连接成功，连接方式：" + (reconnect ? "重连" : "直连")).setLogType("EMQX");
                logService.save(logInfo);
                // The first connection also reaches here, with reconnect false, but its message is
                // published by mqttClient() instead. Each successful connection therefore gets one
                // publish.
                if (reconnect) {
                    try {
                        AlarmVO vo = new AlarmVO();
                        // Same template, condition and node as the will, but with stage END and
                        // value 1.0. The will message sets no stage and uses value 0.0.
                        vo.setTemplateId(42L).setConditionId(105L).setNode("Off_Line").setJudgmentMode("Off_Line").setStage(AlarmVO.END).setVal(1.0);
                        String sendMessage = JSONObject.toJSONString(vo);
                        MqttMessage message = new MqttMessage(sendMessage.getBytes());
                        //设置Qos
                        message.setQos(1);
                        //不保留消息，订阅方重新订阅主题后不会再收到该消息
                        message.setRetained(false);
                        // For example, project name "p1" and ebox id "7" give the topic
                        // "OffLine/p1/gateway/7".
                        mqttClient.publish("OffLine/" + config.getProjectName() + "/gateway/" + config.getEboxId(), message);
                    } catch (Exception e) {
                        // A failed publish is only logged; the reconnected client stays in use.
                        log.error("重连" + e.toString());
                    }
                }

            }

            @Override
            public void authPacketArrived(int i, MqttProperties mqttProperties) {

            }
        };
    }

    /**
     * 构造MqttClient连接
     *
     * @return MqttClient
     */
    @Scope("singleton")
    @Bean(name = "lineMqttClient")
    public MqttClient mqttClient(SystemConfig config) throws MqttException {
        try {
            // A client that is still connected is reused; if the check throws, the exception is
            // ignored and a new client is built.
            if (mqttClient != null && mqttClient.isConnected()) {
                return mqttClient;
            }
        } catch (Exception e) {

        }
        String url = properties.getUrl();
        String clientId = properties.getClientId();
        // The new client replaces the field, so from here on the callback publishes through it.
        mqttClient = new MqttClient(url, clientId);
        // The callback is set before connect so that connectComplete and disconnect logging
        // already cover this first connection.
        mqttClient.setCallback(mqttCallback);
        // If connect throws a MqttException, it leaves the bean method before the announcement
        // below is published.
        mqttClient.connect(mqttConnectionOptions);
        log.info("mqtt 连接成功");
        try {
            AlarmVO vo = new AlarmVO();
            vo.setTemplateId(42L).setConditionId(105L).setNode("Off_Line").setJudgmentMode("Off_Line").setStage(AlarmVO.END).setVal(1.0);
            String sendMessage = JSONObject.toJSONString(vo);
            MqttMessage message = new MqttMessage(sendMessage.getBytes());
            //设置Qos
            message.setQos(1);
            //不保留消息，订阅方重新订阅主题后不会再收到该消息
            message.setRetained(false);
            mqttClient.publish("OffLine/" + config.getProjectName() + "/gateway/" + config.getEboxId(), message);
        } catch (Exception e) {
            log.error(e.toString());
        }
        return mqttClient;
    }

    /**
     * 创建一个connectOptions对象，用来设置客户端与服务端的连接参数
     *
     * @return MqttConnectionOptions
     */
    @Bean(name = "lineMqttConnectionOptions")
    public MqttConnectionOptions mqttConnectOptions(SystemConfig config) {
        String username = properties.getUsername();
        String password = properties.getPassword();
        int connectionTimeout = properties.getConnectionTimeout();
        int keepAliveInterval = properties.getKeepAliveInterval();
        boolean automaticReconnect = properties.isAutomaticReconnect();
        boolean cleanStart = properties.isCleanStart();

        MqttConnectionOptions options = new MqttConnectionOptions();
        options.setAutomaticReconnect(automaticReconnect);
        options.setConnectionTimeout(connectionTimeout);
        options.setKeepAliveInterval(keepAliveInterval);
        options.setCleanStart(cleanStart);
        options.setUserName(username);
        // The password is converted with the platform default charset.
        options.setPassword(password.getBytes());
        try {
            AlarmVO vo = new AlarmVO();
            vo.setTemplateId(42L).setConditionId(105L).setNode("Off_Line").setVal(0.0).setJudgmentMode("Off_Line");
            String sendMessage = JSONObject.toJSONString(vo);
            MqttMessage message = new MqttMessage(sendMessage.getBytes());
            //设置Qos
            message.setQos(1);
            //不保留消息，订阅方重新订阅主题后不会再收到该消息
            message.setRetained(false);
            // The broker publishes this will on the topic if the client is lost without a normal
            // disconnect. With QoS 1 and no retain flag, only subscribers present at that moment
            // receive it.
            options.setWill("OffLine/" + config.getProjectName() + "/gateway/" + config.getEboxId(), message);
        } catch (Exception e) {
            log.error(e.toString());
        }
        return options;
    }

}
