/*
 * Publishes collected values to the RabbitMQ "amq.topic" exchange, with topics built from the
 * configured project name, a loop URL and a data node. send routes script results and mapping
 * responses straight through, one message per entry. Other values pass through PA_total outlier
 * filtering first. That filtering keeps the last accepted PA_total per server and loop in a shared
 * concurrent map. The other send overloads publish without any filtering.
 */
package com.lordara.eboxjava.modbus;

import com.lordara.eboxjava.entity.RequestNode;
import com.lordara.eboxjava.entity.Station;
import com.lordara.eboxjava.entity.SystemConfig;
import com.lordara.eboxjava.modbus.data.MappingResponse;

import java.util.concurrent.ConcurrentHashMap;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
public class MqPublisher {
    /**
     * Registers a health indicator that always reports UP with a fixed "mock" version detail and
     * never contacts the broker.
     */
    @Bean
    public HealthIndicator rabbitHealthIndicator() {
        return () -> Health.up()
                .withDetail("version", "mock")
                .build();
    }

    private static final String PA_TOTAL = "PA_total";
    /**
     * 采集的数据不能超过上一次记录值的5倍以上
     */
    private static final int PA_TOTAL_TIMES = 5;
    private RabbitTemplate rabbitTemplate;
    private SystemConfig systemConfig;

    /**
     * Holds the last accepted PA_total per key, where the key is the server name concatenated with
     * the loop URL; entries are never removed, and concurrent sends may update it.
     */
    private ConcurrentHashMap<String, Double> PA_total_cleanMap = new ConcurrentHashMap<>();

    public MqPublisher(RabbitTemplate rabbitTemplate, SystemConfig systemConfig) {
        this.rabbitTemplate = rabbitTemplate;
        this.systemConfig = systemConfig;
    }

    /**
     * Script objects and mapping responses are published and return before any filtering; only
     * other values reach the PA_total checks.
     */
    public void send(RequestNode node, Station station, Object obj) {
        String serverName = station.getServerName();
        String loopUrl = station.getLoopUrl();

        if (obj instanceof ScriptObjectMirror) {
            ((ScriptObjectMirror) obj).forEach((key, value) -> {
                rabbitTemplate.convertAndSend("amq.topic",
                        createTopic(serverName, loopUrl, key), value.toString());
            });
            return;
        } else if (obj instanceof MappingResponse) {
            sendMappingStatus((MappingResponse) obj, serverName);
            return;

        }

        // 排查数据离群错误
        if (PA_TOTAL.equals(node.getNode())) {
            // 已记录过该回路大于0的PA_total值（记录为0时不作为比较基准）
            if (PA_total_cleanMap.containsKey(serverName + loopUrl) && PA_total_cleanMap.get(serverName + loopUrl) > 0) {
                // 比上一次的值大5倍，则认为是离群值
                if ((double) obj > (PA_total_cleanMap.get(serverName + loopUrl)) * PA_TOTAL_TIMES) {
                    // The check is strictly greater: after 100, 500 passes and 501 is dropped.
                    return;
                }
                // 如果上一个值不是0，而当前值是0，则忽略
                if ((double) obj == 0 && PA_total_cleanMap.get(serverName + loopUrl) != 0) {
                    // With a baseline of 100, a reading of 0 is dropped and 100 stays the
                    // baseline.
                    return;
                }
            }
            // 小于0的值，不发送到mq中
            if ((double) obj < 0) {
                // Negative readings are dropped and never become a baseline; for the PA_total
                // node, obj must be a Double, or the casts above throw ClassCastException.
                return;
            }
            // Only readings that pass get stored; for example, a first reading of 40 is stored,
            // then 200 passes (not above 5 × 40) and 201 is dropped.
            PA_total_cleanMap.put(serverName + loopUrl, (double) obj);

        }

        // 忽略该回路上的异常值98305.5
        if (PA_TOTAL.equals(node.getNode()) && "T2/1AL/LSA2".equals(loopUrl) && (double) obj == 98305.5) {
            // This check runs after the baseline update, so this value on that loop is still
            // stored as the baseline even though it is never sent.
            return;
        }

        String topic = createTopic(serverName, loopUrl, node.getNode());
        // The body is obj.toString(), so a Double goes out as text such as "12.5".
        rabbitTemplate.convertAndSend("amq.topic", topic, obj.toString());
    }

    /**
     * Publishes under caller-supplied names with no PA_total filtering.
     */
    public void send(String serverName, String loopUrl, String node, Object obj) {
        String topic = createTopic(serverName, loopUrl, node);
        rabbitTemplate.convertAndSend("amq.topic", topic, obj.toString());

    }

    /**
     * 发送映射反馈中包含的状态到 MQ 服务
     *
     * @param mappingResponse 映射反馈对象
     * @param serverName      服务器名称
     */
    public void sendMappingStatus(MappingResponse mappingResponse, String serverName) {
        // Each map entry becomes a message; the empty loop collapses in createTopic, so the topic
        // is the project name followed by the key.
        mappingResponse.forEach((key, value) -> {
            String topic = createTopic(serverName, "", key);
            rabbitTemplate.convertAndSend("amq.topic", topic, value.toString());
        });
    }

    /**
     * 创建消息发送的主题
     *
     * @param serverName 服务器名称
     * @param loop       回路名
     * @param node       数据节点
     * @return 主题
     */
    private String createTopic(String serverName, String loop, String node) {
        // Repeated slashes collapse before the switch to dots. Project "P", loop "" and node "A"
        // give "LordaRa.P.A", and slashes inside a loop name become dots too.
        return String.format("LordaRa/%s/%s/%s",
                systemConfig.getProjectName(),
                loop, node)
                .replaceAll("/{2,}", "/")
                .replace("/", ".");

    }

    /**
     * The topic is used exactly as given and is not built by createTopic.
     */
    public void send(String topic, Object obj) {
        if (rabbitTemplate.isRunning()) {
            rabbitTemplate.convertAndSend("amq.topic", topic, obj.toString());
        } else {
            rabbitTemplate.convertAndSend("amq.topic", topic, obj.toString());
        }
    }

}
