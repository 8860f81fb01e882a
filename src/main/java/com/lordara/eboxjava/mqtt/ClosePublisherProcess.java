package com.lordara.eboxjava.mqtt;

import com.lordara.eboxjava.entity.RequestNode;
import com.lordara.eboxjava.entity.Station;
import com.lordara.eboxjava.entity.SystemConfig;
import com.lordara.eboxjava.modbus.data.MappingResponse;
import com.lordara.eboxjava.secondarymqtt.LineMqttAutoConfiguration;

import java.util.concurrent.ConcurrentHashMap;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import org.eclipse.paho.mqttv5.client.MqttClient;
import org.eclipse.paho.mqttv5.common.MqttException;
import org.eclipse.paho.mqttv5.common.MqttMessage;
import org.eclipse.paho.mqttv5.common.packet.MqttProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Active only when local.message.enable is false. Every message goes out through the MQTT v5 line
 * client alone.
 */
@Component
@ConditionalOnProperty(name = "local.message.enable", havingValue = "false")
public class ClosePublisherProcess implements PublisherProcess {
    private static final Logger log = LoggerFactory.getLogger(ClosePublisherProcess.class);
    private MqttClient lineMqttClient;
    private SystemConfig systemConfig;
    private static final String PA_TOTAL = "PA_total";
    private static final int PA_TOTAL_TIMES = 5; // 有效值，滤去 | 误差跳变情况
    /**
     * Last accepted PA_total per station, keyed by serverName + loopUrl; only a positive one is a
     * reference for dropping readings. The map is concurrent because publishing threads share it.
     */
    private ConcurrentHashMap<String, Double> PA_total_cleanMap = new ConcurrentHashMap<>();

    public ClosePublisherProcess(SystemConfig systemConfig, @Qualifier("lineMqttClient") MqttClient lineMqttClient) {
        this.systemConfig = systemConfig;
        this.lineMqttClient = lineMqttClient;
    }

    /**
     * MQTT推送消息。组合点单独推送;
     *
     * @param topic
     * @param message
     */
    @Override
    public void send(String topic, MqttMessage message) {
        // Failures are logged and swallowed, so callers never see the MqttException the interface
        // declares.
        try {
            lineMqttClient.publish(topic, message);
        } catch (Exception e) {
            log.error(e.toString());
        }
    }

    /**
     * MQTT推送消息。最简单的是普点推送;
     *
     * @param node
     * @param station
     * @param obj
     */
    @Override
    public void send(RequestNode node, Station station, Object obj) {
        String serverName = station.getServerName();
        String loopUrl = station.getLoopUrl();
        // 如果是 ScriptObjectMirror 类型
        if (obj instanceof ScriptObjectMirror) {
            ((ScriptObjectMirror) obj).forEach((key, value) -> {
                // Every entry of a script result is checked against the same per-station value,
                // whatever its key. Each value must be a Double or the cast throws.
                if (PA_TOTAL.equals(node.getNode())) {
                    if (PA_total_cleanMap.containsKey(serverName + loopUrl) && PA_total_cleanMap.get(serverName + loopUrl) > 0) {
                        // With 10.0 stored, 60.0 is dropped because it exceeds 10 × 5 = 50, while
                        // 50.0 is kept.
                        if (((Double) value) > PA_total_cleanMap.get(serverName + loopUrl) * PA_TOTAL_TIMES) {
                            return; // 与上次上传值不同，直接丢弃
                        }
                        // A zero is dropped once a positive value is stored.
                        if (((Double) value) == 0 && PA_total_cleanMap.get(serverName + loopUrl) != 0) {
                            return; // 与上次上传值不同，直接丢弃
                        }
                        // In this branch negatives are dropped only once a positive value is
                        // stored. Until then a value is stored as it comes.
                        if (((Double) value) < 0) {
                            return;
                        }
                    }
                    // Storing before publishing makes the next reading compare against this one.
                    PA_total_cleanMap.put(serverName + loopUrl, (Double) value);
                }
                send(createTopic(serverName, loopUrl, key), value.toString().getBytes(), 0, true);
            });
            return;
        } else if (obj instanceof MappingResponse) {
            sendMappingStatus((MappingResponse) obj, serverName);
            return;
        }

        // 2. 若是普点
        if (PA_TOTAL.equals(node.getNode())) {
            // Unlike the script branch, negatives are dropped below even when nothing is stored
            // yet. A stored zero is no reference for the checks here.
            if (PA_total_cleanMap.containsKey(serverName + loopUrl) && PA_total_cleanMap.get(serverName + loopUrl) > 0) {
                if (((Double) obj) > PA_total_cleanMap.get(serverName + loopUrl) * PA_TOTAL_TIMES) {
                    return; // 与上次上传值不同，直接丢弃
                }
                if (((Double) obj) == 0 && PA_total_cleanMap.get(serverName + loopUrl) != 0) {
                    return; // 与上次上传值不同，直接丢弃
                }
            }

            // 任何情况下，数字小于 0 的数据直接丢弃
            if (((Double) obj) < 0) {
                return;
            }
            PA_total_cleanMap.put(serverName + loopUrl, (Double) obj);
        }

        String topic = createTopic(serverName, loopUrl, node.getNode());
        // The payload is the value's toString in the platform default charset. Publishes from this
        // class always use QoS 0 with the retained flag set.
        send(topic, obj.toString().getBytes(), 0, true);
    }

    /**
     * MQTT推送消息。除了node，其他参数都是自己构造;
     *
     * @param serverName
     * @param loopUrl
     * @param node
     * @param obj
     */
    @Override
    public void send(String serverName, String loopUrl, String node, Object obj) {
        String topic = createTopic(serverName, loopUrl, node);
        send(topic, obj.toString().getBytes(), 0, true);
    }

    /**
     * MQTT推送消息。
     *
     * @param mappingResponse
     * @param serverName
     */
    public void sendMappingStatus(MappingResponse mappingResponse, String serverName) {
        // 插入生成节点的报文
        mappingResponse.forEach((key, value) -> {
            String topic = createTopic(serverName, "", key);
            send(topic, value.toString().getBytes(), 0, true);
        });
    }

    /**
     * 动态实现生成topic
     *
     * @param serverName
     * @param loop
     * @param node
     * @return
     */
    private String createTopic(String serverName, String loop, String node) {
        // Empty parts collapse. For example, project P, server S, loop "" and node k give
        // LordaRa/P/S/PUBLISH//k, which becomes LordaRa/P/S/PUBLISH/k.
        return String.format("LordaRa/%s/%s/PUBLISH/%s/%s",
                systemConfig.getProjectName(), serverName, loop, node).replaceAll("/{2,}", "/");
    }

    /**
     * MQTTV5推送消息
     *
     * @param topic
     * @param body
     * @param qos
     * @param retained
     */
    public void send(String topic, byte[] body, int qos, boolean retained) {
        try {
            MqttProperties mqttProperties = new MqttProperties();
            // The message expiry interval also bounds how long the broker keeps the retained
            // value.
            mqttProperties.setMessageExpiryInterval(LineMqttAutoConfiguration.MESSAGE_EXPIRE_INTERVAL);
            //新建MQTT消息
            MqttMessage mqttMessage = new MqttMessage();
            //消息的内容
            mqttMessage.setPayload(body);
            //消息的服务质量(0:最多一次;1:最少一次;2:只有一次)
            mqttMessage.setQos(qos);
            //设置消息的保留状态(如果出现订阅的接收端不在线, 当他上线后发送端设置的false, 那接收端就会收不到消息, 如果是true就可以收到)
            mqttMessage.setRetained(retained);
            //设置消息保留时间
            mqttMessage.setProperties(mqttProperties);
            // Only MqttException is caught, so runtime exceptions reach the caller.
            lineMqttClient.publish(topic, mqttMessage);
        } catch (MqttException e) {
            e.printStackTrace();
            log.error("消息推送失败！topic: {}, msg: {}", topic, new String(body));
        }
    }
}
