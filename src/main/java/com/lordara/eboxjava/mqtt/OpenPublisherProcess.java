/*
 * Publishes station values to two brokers at once, a Paho v3 client and a v5 client qualified as
 * lineMqttClient, under topics of the form LordaRa/project/loop/node. The bean exists only when
 * local.message.enable is "true". Script results fan out to one topic per entry, MappingResponse
 * entries go out without a loop segment, and any other value goes to the node's topic. PA_total
 * values pass a spike filter keyed by serverName plus loopUrl before they are published.
 */
package com.lordara.eboxjava.mqtt;

import com.lordara.eboxjava.entity.RequestNode;
import com.lordara.eboxjava.entity.Station;
import com.lordara.eboxjava.entity.SystemConfig;
import com.lordara.eboxjava.modbus.data.MappingResponse;
import com.lordara.eboxjava.secondarymqtt.LineMqttAutoConfiguration;

import java.util.concurrent.ConcurrentHashMap;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.mqttv5.common.MqttMessage;
import org.eclipse.paho.mqttv5.common.packet.MqttProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "local.message.enable", havingValue = "true")
// 开放消息接口，用于向指定 站点服务 定向提供数据
public class OpenPublisherProcess implements PublisherProcess {
    private static final Logger log = LoggerFactory.getLogger(OpenPublisherProcess.class);
    private MqttClient mqttClient;
    private org.eclipse.paho.mqttv5.client.MqttClient lineMqttClient;
    private SystemConfig systemConfig;

    private static final String PA_TOTAL = "PA_total";
    /**
     * Multiplier for the spike filter. With a stored 10.0, any PA_total above 50.0 is dropped.
     */
    private static final int PA_TOTAL_TIMES = 5;
    /**
     * Holds the last accepted PA_total per serverName concatenated with loopUrl. It is the
     * reference for dropping spikes once it is positive; a stored zero or negative is no reference.
     */
    private ConcurrentHashMap<String, Double> PA_total_cleanMap = new ConcurrentHashMap<>();

    public OpenPublisherProcess(MqttClient mqttClient, SystemConfig systemConfig,
            @Qualifier("lineMqttClient")
            org.eclipse.paho.mqttv5.client.MqttClient lineMqttClient) {
        this.systemConfig = systemConfig;
        this.mqttClient = mqttClient;
        this.lineMqttClient = lineMqttClient;
    }

    @Override
    public void send(String topic, MqttMessage message) {
        // 向 线体本地Mqtt 发送
        try{
            // The v5 line broker is tried first, then the v3 broker. A failure in one is logged
            // and does not stop the other.
            this.lineMqttClient.publish(topic, message);
        }catch (Exception e){
            log.error(e.toString());
        }
        // 向 Mqtt 发送
        try{
            // The v3 client accepts only its own message type, so payload, QoS and retained are
            // copied over; v5 properties such as expiry are not carried.
            org.eclipse.paho.client.mqttv3.MqttMessage v3Message = new org.eclipse.paho.client.mqttv3.MqttMessage();
            v3Message.setPayload(message.getPayload());
            v3Message.setQos(message.getQos());
            v3Message.setRetained(message.isRetained());
            this.mqttClient.publish(topic, v3Message);
        }catch (Exception e){
            log.error(e.toString());
        }
    }

    @Override
    public void send(RequestNode node, Station station, Object obj) {
        String serverName = station.getServerName();
        String loopUrl = station.getLoopUrl();
        // Each script entry goes to its own topic named by its key. Entry values must be Double,
        // or the cast throws ClassCastException. Negative values are dropped here only once a
        // positive previous value exists.
        if (obj instanceof ScriptObjectMirror) {
            ((ScriptObjectMirror) obj).forEach((key, value) -> {
                // 判断 PA_total_cleanMap 是否有正值，如果有则判断是否大于上一次值的5倍，如果大于则不提交
                if (PA_TOTAL.equals(node.getNode())) {
                    // The filter applies only while the stored reference is positive. Otherwise
                    // any value, including zero or a negative, is stored and published.
                    if (PA_total_cleanMap.containsKey(serverName + loopUrl) && PA_total_cleanMap.get(serverName + loopUrl) > 0) {
                        if ((double) value > PA_total_cleanMap.get(serverName + loopUrl) * PA_TOTAL_TIMES) {
                            return;
                        }
                        // 当前为零而上一次不为零，屏蔽
                        if ((double) value == 0 && PA_total_cleanMap.get(serverName + loopUrl) != 0) {
                            return;
                        }
                        if ((double) value < 0) {
                            return;
                        }
                    }
                    // Only values that passed the filter reach this line, so the reference follows
                    // the last published PA_total.
                    PA_total_cleanMap.put(serverName + loopUrl, (double) value);
                }
                // The last topic segment is the entry key rather than the node name; the value is
                // sent at QoS 0 and retained.
                send(createTopic(serverName, loopUrl, key),
                        value.toString().getBytes(),
                        0, true);
            });
        } else if (obj instanceof MappingResponse) {
            // Mapping status is not keyed by loop; it is published under the project only.
            sendMappingStatus((MappingResponse) obj, serverName);
        } else {
            // 判断 PA_total_cleanMap 是否有正值，如果有则判断是否大于上一次值的5倍，如果大于则不提交
            if (PA_TOTAL.equals(node.getNode())) {
                if (PA_total_cleanMap.containsKey(serverName + loopUrl) && PA_total_cleanMap.get(serverName + loopUrl) > 0) {
                    // The cast requires obj to be a Double. Example: with 10.0 stored, 60.0 is
                    // dropped and 50.0 passes.
                    if ((double) obj > PA_total_cleanMap.get(serverName + loopUrl) * PA_TOTAL_TIMES) {
                        return;
                    }
                    // 当前为零而上一次不为零，屏蔽
                    if ((double) obj == 0 && PA_total_cleanMap.get(serverName + loopUrl) != 0) {
                        return;
                    }
                }
                // 如果为负值，屏蔽
                if ((double) obj < 0) {
                    return;
                }
                PA_total_cleanMap.put(serverName + loopUrl, (double) obj);

            }
            String topic = createTopic(serverName, loopUrl, node.getNode());
            send(topic,
                    obj.toString().getBytes(),
                    0, true);
        }
    }

    @Override
    public void send(String serverName, String loopUrl, String node, Object obj) {
        String topic = createTopic(serverName, loopUrl, node);
        send(topic,
                obj.toString().getBytes(),
                0, true);
    }

    /**
     * 提交映射状态
     *
     * @param mappingResponse
     */
    public void sendMappingStatus(MappingResponse mappingResponse, String serverName) {
        // The empty loop collapses in createTopic, giving LordaRa/project/key for each entry.
        mappingResponse.forEach((key, value) -> {
            String topic = createTopic(serverName, "", key);
            send(topic, value.toString().getBytes(), 0, true);
        });
    }

    /**
     * Empty parts collapse. Example: project "P", loop "", node "N" gives "LordaRa/P//N", which
     * becomes "LordaRa/P/N". Doubled slashes inside the project or node are collapsed too.
     */
    private String createTopic(String serverName, String loop, String node) {
        // 约定 topic
        return String.format("LordaRa/%s/%s/%s", systemConfig.getProjectName(), loop, node).replaceAll("/{2,}", "/");
    }

    /**
     * MQTT 发送消息
     *
     * @param topic    主题
     * @param body     消息体
     * @param qos      级别
     * @param retained 是否保留
     */
    public void send(String topic, byte[] body, int qos, boolean retained) {
        // Each broker is tried independently. A failure is printed and logged with its topic and
        // payload, and the other publish still runs.
        try {
            this.mqttClient.publish(topic, body, qos, retained);
        } catch (MqttException e) {
            e.printStackTrace();
            log.error("消息推送失败！topic: {}, msg: {}", topic, new String(body));
        }
        try {
            // 设置MessageExpiredInterval
            MqttProperties mqttProperties = new MqttProperties();
            // Only the v5 copy carries a message expiry, taken from LineMqttAutoConfiguration; the
            // v3 publish above has none.
            mqttProperties.setMessageExpiryInterval(LineMqttAutoConfiguration.MESSAGE_EXPIRE_INTERVAL);
            // 创建 MqttMessage 对象并设置发布所需的参数
            MqttMessage mqttMessage = new MqttMessage();
            mqttMessage.setPayload(body);
            mqttMessage.setQos(qos);
            mqttMessage.setRetained(retained);
            mqttMessage.setProperties(mqttProperties);
            this.lineMqttClient.publish(topic, mqttMessage);
        } catch (org.eclipse.paho.mqttv5.common.MqttException e) {
            e.printStackTrace();
            log.error("消息推送失败！topic: {}, msg: {}", topic, new String(body));
        }
    }
}
