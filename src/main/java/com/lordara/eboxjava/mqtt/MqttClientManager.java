/*
 * Keeps one Paho MQTT v5 client per broker row and turns messages from subscribed topics into
 * republished values and InfluxDB points. At startup initializeClients connects every broker. A
 * broker whose connect or subscribe fails is handed to a pool thread that retries it every 10
 * seconds. For subscribe brokers, each subscription gets a listener that parses the topic and JSON
 * payload with that subscription's rule tree and flattens the result through dataAnalysis. Each
 * resulting value is then published to every push client and saved to InfluxDB. The client and
 * status maps are shared by the startup thread, pool threads, the scheduler and Paho callback
 * threads.
 */
package com.lordara.eboxjava.mqtt;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.lordara.eboxjava.entity.JsonMappingRule;
import com.lordara.eboxjava.entity.JsonMappingValue;
import com.lordara.eboxjava.entity.MqttBroker;
import com.lordara.eboxjava.entity.MqttPushConfiguration;
import com.lordara.eboxjava.entity.MqttSubscription;
import com.lordara.eboxjava.entity.SystemConfig;
import com.lordara.eboxjava.influx.InfluxDbClientsManager;
import com.lordara.eboxjava.mapper.JsonMappingRuleMapper;
import com.lordara.eboxjava.service.JsonMappingRuleService;
import com.lordara.eboxjava.service.JsonMappingValueService;
import com.lordara.eboxjava.service.MqttBrokerService;
import com.lordara.eboxjava.service.MqttPushConfigurationService;
import com.lordara.eboxjava.service.MqttSubscriptionService;
import com.lordara.eboxjava.util.JsonParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import lombok.Data;
import lombok.SneakyThrows;

import org.eclipse.paho.mqttv5.client.IMqttMessageListener;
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
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

@Component
public class MqttClientManager {
    private static final Logger log = LoggerFactory.getLogger(MqttClientManager.class);
    /**
     * Every client that connected and finished its setup, keyed by broker id. For subscribe
     * brokers the entry is added only after all subscriptions succeed, so a broker still in its
     * retry loop is absent here.
     */
    private Map<Integer, MqttClient> clientMap = new HashMap<>();
    /**
     * Subscribe-type clients by broker id. addSubscription and removeSubscription look the client
     * up here, and the entry is removed again when one of its subscriptions fails.
     */
    private Map<Integer, MqttClient> subscribeClients = new HashMap<>();
    /**
     * Push-type clients by broker id; every value derived from incoming messages is published
     * through each of them.
     */
    private Map<Integer, MqttClient> publishClients = new HashMap<>();
    /**
     * Broker id to "Connected" or "Disconnected". A broker whose first connect failed is marked
     * "Disconnected" here while it has no clientMap entry, so the scheduled check leaves that mark
     * until a retry succeeds.
     */
    private Map<Integer, String> clientStatus = new HashMap<>();

    private MqttBrokerService mqttBrokerService;
    private MqttSubscriptionService mqttSubscriptionService;
    private MqttPushConfigurationService mqttPushConfigurationService;

    private JsonMappingRuleService jsonMappingRuleService;
    private JsonMappingRuleMapper jsonMappingRuleMapper;
    private JsonMappingValueService jsonMappingValueService;

    private SystemConfig systemConfig;
    private InfluxDbClientsManager influxDbClientsManager;

    // 设置定期检查的时间间隔，单位是毫秒
    private long clientStatusCheckInterval = 3000; // 3秒钟

    /**
     * Runs the reconnect loops started by initializeClients; each loop holds a thread until its
     * broker connects. Threads beyond the 5 core ones start only once the 500-slot queue is full,
     * so a sixth failing broker's loop waits in the queue until an earlier loop ends.
     */
    private ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor() {{
        setCorePoolSize(5);
        setMaxPoolSize(10);
        setQueueCapacity(500);
        setKeepAliveSeconds(60);
        setThreadNamePrefix("mqtt-socket-connect-thread-pool-");
        initialize();
    }};
    public MqttClientManager(MqttBrokerService mqttBrokerService,
                             MqttSubscriptionService mqttSubscriptionService,
                             MqttPushConfigurationService mqttPushConfigurationService,
                             JsonMappingRuleService jsonMappingRuleService,
                             JsonMappingRuleMapper jsonMappingRuleMapper,
                             JsonMappingValueService jsonMappingValueService,
                             SystemConfig systemConfig,
                             InfluxDbClientsManager influxDbClientsManager) {
        this.mqttBrokerService = mqttBrokerService;
        this.mqttSubscriptionService = mqttSubscriptionService;
        this.mqttPushConfigurationService = mqttPushConfigurationService;
        this.jsonMappingRuleService = jsonMappingRuleService;
        this.jsonMappingRuleMapper = jsonMappingRuleMapper;
        this.jsonMappingValueService = jsonMappingValueService;
        this.systemConfig = systemConfig;
        this.influxDbClientsManager = influxDbClientsManager;
    }

    /**
     * Runs once after construction. Failures go to the pool so startup does not block on an
     * unreachable broker.
     */
    @PostConstruct
    public void initializeClients() {
        List<MqttBroker> brokers = mqttBrokerService.list();
        for (MqttBroker broker : brokers) {
            try {
                initCreateMqttClient(broker);
            } catch (MqttException e) {
                clientStatus.put(broker.getId(), "Disconnected");
                executor.execute(new Runnable() {
                    @Override
                    @SneakyThrows
                    public void run() {
                        // 循环重连直至连接成功
                        while (true) {
                            // Each attempt builds a new client through initCreateMqttClient; the
                            // loop ends only when an attempt completes without MqttException.
                            try {
                                initCreateMqttClient(broker);
                                break; // 连接成功，跳出循环
                            } catch (MqttException ec) {
                                // An interrupt during this sleep escapes run() through
                                // @SneakyThrows and ends the loop.
                                Thread.sleep(10000); // 等待 10 秒后重试
                            }
                        }
                    }
                });
            }

        }
    }

    /**
     * Connects first and then registers by connection type. A type other than "subscribe" or
     * "push" is connected and kept only in clientMap. A subscribe client is entered in
     * subscribeClients before its subscriptions are made.
     */
    private void initCreateMqttClient(MqttBroker broker) throws MqttException {
        MqttClient client = createMqttClient(broker);
        // 根据连接类型（订阅或推送）注册到相应的组
        if ("subscribe".equals(broker.getConnectionType())) {
            subscribeClients.put(broker.getId(), client);
            List<MqttSubscription> subscriptions = mqttSubscriptionService.list(new QueryWrapper<MqttSubscription>().eq("broker_id", broker.getId()));
            try {
                for (MqttSubscription subscription : subscriptions) {
                    subscribeToTopic(subscription, client, broker);
                }
            } catch (MqttException e) {
                // 订阅失败：释放已连上的客户端，重试时会新建一个
                subscribeClients.remove(broker.getId());
                // The client is released before the exception is rethrown, so the caller's retry
                // starts again with a new client and a new connection.
                client.disconnectForcibly();
                client.close();
                // Rethrowing makes initializeClients, or its retry loop, treat a failed subscribe
                // the same as a failed connect.
                throw e;
            }
        } else if ("push".equals(broker.getConnectionType())) {
            publishClients.put(broker.getId(), client);
            List<MqttPushConfiguration> pushConfigs = mqttPushConfigurationService.list(new QueryWrapper<MqttPushConfiguration>().eq("broker_id", broker.getId()));
            for (MqttPushConfiguration configuration : pushConfigs) {

            }
        }
        clientMap.put(broker.getId(), client);
    }

    /**
     * The connect is synchronous and throws MqttException when it fails. A broker row without a
     * password connects without one.
     */
    private MqttClient createMqttClient(MqttBroker broker) throws MqttException {
        MqttClient client = new MqttClient(broker.getBrokerUrl(), broker.getClientId());
        MqttConnectionOptions options = new MqttConnectionOptions();
        options.setUserName(broker.getUsername());
        options.setPassword(broker.getPassword() == null ? null : broker.getPassword().getBytes());
        // Automatic reconnect is enabled, and the disconnected callback below also calls reconnect
        // itself.
        options.setAutomaticReconnect(true);
        // Paho takes these values in seconds: a connect attempt gives up after 10 s, and
        // keep-alive pings are sent every 60 s.
        options.setConnectionTimeout(10); // 设置连接超时时间
        options.setKeepAliveInterval(60); // 设置保活心跳间隔
        // This callback only logs. For subscribe brokers subscribeToTopic installs its own
        // callback in its place, because the client keeps only the last one set.
        client.setCallback(new MqttCallback() {
            @Override
            public void disconnected(MqttDisconnectResponse mqttDisconnectResponse) {
                // 断开连接时处理
                System.out.println("Connection lost, attempting reconnect...");
                try {
                    // A failed reconnect attempt is only logged; no further retry is scheduled
                    // from here.
                    client.reconnect();
                } catch (MqttException e) {
                    log.error("Connection lost, attempting reconnect... {}", e.toString());
                }
            }

            @Override
            public void mqttErrorOccurred(MqttException e) {

            }

            @Override
            public void messageArrived(String s, MqttMessage mqttMessage) throws Exception {
                // 消息到达时处理
            }

            @Override
            public void deliveryComplete(IMqttToken iMqttToken) {
                // 消息送达后的处理（如果需要的话）
            }

            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                // 连接成功后的处理
                log.info("MQTT 连接成功，连接方式：{}", reconnect ? "重连" : "直连");
            }

            @Override
            public void authPacketArrived(int i, MqttProperties mqttProperties) {

            }
        });
        client.connect(options);
        return client;
    }

    /**
     * Does nothing if the client is not connected at call time. Each call installs a new callback
     * on the shared client, which keeps only the last one; the messages of each subscription go to
     * that subscription's own listener, so they are parsed with its own topic format and rule tree.
     */
    private void subscribeToTopic(MqttSubscription subscription, MqttClient client, MqttBroker broker) throws MqttException {
        // Rules are loaded once per call and captured by the listener, so rule changes in the
        // database take effect only when this method runs again for the subscription.
        if (client != null && client.isConnected()) {
            List<JsonMappingRule> jsonMappingRules = jsonMappingRuleService.list(new LambdaQueryWrapper<JsonMappingRule>().eq(JsonMappingRule::getSubId, subscription.getId()));
            if (jsonMappingRules.size() > 0) {
                for (JsonMappingRule jsonMappingRule : jsonMappingRules) {
                    // Value-mapping groups are looked up by group id and attached to each rule
                    // before the flat list becomes a tree. A rule with a null mapping id keeps
                    // whatever mapping it was loaded with.
                    if (null != jsonMappingRule.getKeyFieldMappingId()) {
                        jsonMappingRule.setKeyMapping(jsonMappingValueService.list(new LambdaQueryWrapper<JsonMappingValue>().eq(JsonMappingValue::getGroupId, jsonMappingRule.getKeyFieldMappingId())));
                    }
                    if (null != jsonMappingRule.getValueFieldMappingId()) {
                        jsonMappingRule.setValueMapping(jsonMappingValueService.list(new LambdaQueryWrapper<JsonMappingValue>().eq(JsonMappingValue::getGroupId, jsonMappingRule.getValueFieldMappingId())));
                    }
                }
            }
            List<JsonMappingRule> jsonMappingRulesTree = JsonParser.buildTree(jsonMappingRules);
            // 设置消息回调
            MqttCallback callback = new MqttCallback() {
                @Override
                public void disconnected(MqttDisconnectResponse mqttDisconnectResponse) {
                }

                @Override
                public void mqttErrorOccurred(MqttException e) {
                    // 处理MQTT错误逻辑
                }

                @Override
                public void messageArrived(String topic, MqttMessage mqttMessage) {
                    try {
                        // 解析 topic
                        Map<String, String> topicValues = JsonParser.parseTopic(topic, subscription.getTopicFormat());
                        // 解析 json 内容
                        Map<String, Object> dataValues = JsonParser.parseJsonWithMapping(new String(mqttMessage.getPayload()), jsonMappingRulesTree);
                        // This assumes parseJsonWithMapping returns a topicData map. A "loop"
                        // value parsed from the topic replaces any loop taken from the payload,
                        // and dataAnalysis uses it as the topic segment.
                        Map<String, String> topicData = (Map<String, String>) dataValues.get("topicData");
                        String topicLoop = topicValues.getOrDefault("loop", null);
                        if (null != topicLoop) {
                            topicData.put("loop", topicLoop);
                        }
                        // dataMap 里面有 微服务 信息和 node - 值 的对应，保存并提交
                        Map<String, ResData> res = dataAnalysis(dataValues);
                        if (res.size() > 0) {
                            res.forEach((k, v) -> {
                                try {
                                    // Each result is published to every push client first and then
                                    // stored. A failure in either step is printed, the other step
                                    // still runs, and the loop moves on to the next entry.
                                    pushMessageToAll(v.getTopic(), v.getValue().toString());
                                } catch (MqttException e1) {
                                    e1.printStackTrace();
                                }
                                try {
                                    // The point's timestamp is the arrival time in milliseconds,
                                    // not a time read from the payload.
                                    influxDbClientsManager.saveAll(systemConfig.getProjectName(), v.getCode(), v.getNode(), v.getValue().toString(), System.currentTimeMillis());
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void deliveryComplete(IMqttToken iMqttToken) {
                    // 消息送达后的处理（如果需要的话）
                }

                @Override
                @SneakyThrows
                public void connectComplete(boolean reconnect, String serverURI) {
                    // 连接成功后的处理
                    log.info("MQTT 连接成功，连接方式：{}", reconnect ? "重连" : "直连");
                    // After every connect or reconnect, all subscriptions of the broker are read
                    // again and resubscribed through subscribeToTopic, which installs a fresh
                    // callback each time. A subscription that fails is logged and the rest
                    // continue.
                    List<MqttSubscription> subscriptions = mqttSubscriptionService.list(new QueryWrapper<MqttSubscription>().eq("broker_id", broker.getId()));
                    for (MqttSubscription subscription : subscriptions) {
                        try {
                            subscribeToTopic(subscription, client, broker);
                        }catch (Exception e){
                            log.error("MQTT 订阅失败，订阅Mqtt：{}，订阅主题：{}", broker.getName(), subscription.getTopic());
                        }
                    }
                }

                @Override
                public void authPacketArrived(int i, MqttProperties mqttProperties) {

                }
            };
            client.setCallback(callback);
            // Subscribes at QoS 0. The per-subscription listener passed here receives this topic's
            // messages, so the client-wide callback set above serves mainly for its
            // connectComplete resubscription.
            client.subscribe(new org.eclipse.paho.mqttv5.common.MqttSubscription[]{new org.eclipse.paho.mqttv5.common.MqttSubscription(subscription.getTopic(), 0)},
                    new IMqttMessageListener[]{callback::messageArrived});
        }
    }

    // 定期检查客户端状态
    @Scheduled(fixedRate = 3000)
    public void checkClientStatus() {
        // Runs every 3 s on the Spring scheduler. It iterates only clientMap, so brokers that
        // never connected keep the status set at startup.
        for (Map.Entry<Integer, MqttClient> entry : clientMap.entrySet()) {
            MqttClient client = entry.getValue();
            if (client.isConnected()) {
                clientStatus.put(entry.getKey(), "Connected");
            } else {
                clientStatus.put(entry.getKey(), "Disconnected");
            }
        }
    }

    // 获取客户端状态列表
    public Map<Integer, String> getClientStatus() {
        // Returns the live map rather than a copy, so callers see later status updates.
        return clientStatus;
    }

    // 向推送组内的所有客户端推送消息
    public void publishMessage(String topic, String payload) throws MqttException {
        // Publishes with the default message settings, whereas pushMessageToAll forces QoS 0 and
        // retained. With no push clients nothing is sent and no error is raised.
        for (MqttClient client : publishClients.values()) {
            MqttMessage message = new MqttMessage(payload.getBytes());
            client.publish(topic, message);
        }
    }

    // 新增订阅时更新订阅组
    public void addSubscription(MqttSubscription subscription, MqttBroker broker) throws MqttException {
        // The row is saved even when the broker has no subscribe client. The topic is then
        // subscribed the next time that broker's subscriptions are read, on a retry or on
        // connectComplete.
        mqttSubscriptionService.save(subscription);
        MqttClient client = subscribeClients.get(subscription.getBrokerId());
        if (client != null) {
            subscribeToTopic(subscription, client, broker);
        }
    }

    // 删除订阅时更新订阅组
    public void removeSubscription(MqttSubscription subscription) throws MqttException {
        MqttClient client = subscribeClients.get(subscription.getBrokerId());
        if (client != null) {
            // Only unsubscribes on the broker; the database row stays, so a later reconnect's
            // resubscription pass subscribes the topic again.
            client.unsubscribe(subscription.getTopic());
        }
    }

    // 推送消息到指定订阅主题的所有客户端
    public void pushMessageToAll(String topic, String payload) throws MqttException {
        for (MqttClient client : publishClients.values()) {
            MqttMessage message = new MqttMessage(payload.getBytes());
            message.setQos(0);
            // Messages are retained, so a client subscribing later still receives the last value
            // of each topic.
            message.setRetained(true);
            client.publish(topic, message);
        }
    }

    /**
     * One output value: code is the loop segment, node is the key, and topic is the LordaRa topic
     * it is published to.
     */
    @Data
    private static class ResData {
        private String code;
        private String node;
        private Object value;
        private String topic;

        public ResData(String code, String node, String value, String topic) {
            this.code = code;
            this.node = node;
            this.value = value;
            this.topic = topic;
        }
    }

    public Map<Integer, MqttClient> getClientMap() {
        return clientMap;
    }

    public Map<Integer, MqttClient> getSubscribeClients() {
        return subscribeClients;
    }

    public Map<Integer, MqttClient> getPublishClients() {
        return publishClients;
    }

    /**
     * Starts the recursion with no inherited loop.
     */
    public Map<String, ResData> dataAnalysis(Map<String, Object> dataValues) {
        return dataAnalysis(dataValues, null);
    }

    /**
     * 递归处理topicData、dataMap、lineDataMap、moreLoopDataMap
     */
    public Map<String, ResData> dataAnalysis(Map<String, Object> dataValues, String parentLoop) {
        // Expects all four maps to be present; a missing one throws NullPointerException at its
        // first use. Result keys are loop concatenated with key, so a later entry with the same
        // pair replaces an earlier one.
        Map<String, ResData> res = new HashMap<>();
        // topicData 里面应该有 loop 信息
        Map<String, String> topicData = (Map<String, String>) dataValues.get("topicData");
        // dataMap 里面有 微服务 信息和 node - 值 的对应，保存并提交
        Map<String, String> dataMap = (Map<String, String>) dataValues.get("dataMap");
        // lineDataMap 里面有合并线体的数据，要提交给对应的microService
        Map<String, List<Map<String, String>>> lineDataMap = (Map<String, List<Map<String, String>>>) dataValues.get("lineDataMap");
        // moreLoopDataMap 里面有子集递归数据
        List<Map<String, Object>> moreLoopDataMap = (List<Map<String, Object>>) dataValues.get("moreLoopDataMap");
        // lineDataMap 的键即 loop
        lineDataMap.forEach((line, pairs) -> pairs.forEach(pair -> pair.forEach((key, value) -> {
            // lineDataMap is emitted at every level whatever the loop case, with its map key as
            // the loop segment. Example: project "P", line "L2", pair {"PB": "3"} gives topic
            // "LordaRa/P/L2/PB" and result key "L2PB".
            String topic = "LordaRa" + "/" + systemConfig.getProjectName() + "/" + line + "/" + key;
            res.put(line + key, new ResData(line, key, value, topic));
        })));
        // The cases are checked in order: this level's own loop first, then the inherited
        // parentLoop when children exist, then the inherited parentLoop with only dataMap, and
        // otherwise no loop.
        if (topicData.containsKey("loop")) {
            String loop = topicData.get("loop");

            if (dataMap.size() > 0) {
                dataMap.forEach((key, value) -> {
                    // Example: project "P", loop "L1", key "PA" gives topic "LordaRa/P/L1/PA" and
                    // result key "L1PA".
                    String topic = "LordaRa" + "/" + systemConfig.getProjectName() + "/" + loop + "/" + key;
                    res.put(loop + key, new ResData(loop, key, value, topic));
                });
            }
            if (moreLoopDataMap.size() > 0) {
                // 递归处理多个loop的数据
                for (Map<String, Object> map : moreLoopDataMap) {
                    // Children inherit this level's loop, which becomes the segment for their
                    // dataMap values when they carry no loop of their own.
                    Map<String, ResData> mapRes = dataAnalysis(map, loop);
                    res.putAll(mapRes);
                }
            }

        } else if (null != parentLoop && moreLoopDataMap.size() > 0) {
            // parentLoop 是上级透传下来的loop
            if (dataMap.size() > 0) {
                dataMap.forEach((key, value) -> {
                    String topic = "LordaRa" + "/" + systemConfig.getProjectName() + "/" + parentLoop + "/" + key;
                    res.put(parentLoop + key, new ResData(parentLoop, key, value, topic));
                });
            }
            for (Map<String, Object> map : moreLoopDataMap) {
                res.putAll(dataAnalysis(map, parentLoop));
            }
        } else if (null != parentLoop && dataMap.size() > 0) {
            // parentLoop 是上级透传下来的loop
            if (dataMap.size() > 0) {
                dataMap.forEach((key, value) -> {
                    String topic = "LordaRa" + "/" + systemConfig.getProjectName() + "/" + parentLoop + "/" + key;
                    res.put(parentLoop + key, new ResData(parentLoop, key, value, topic));
                });
            }
        } else {
            // Here no loop is known (or there is nothing to emit), so this level's dataMap values
            // are not emitted and only the children are searched.
            if (moreLoopDataMap.size() > 0) {
                // 如果没有loop，递归处理多个loop的数据
                for (Map<String, Object> map : moreLoopDataMap) {
                    Map<String, ResData> mapRes = dataAnalysis(map, null);
                    res.putAll(mapRes);
                }
            }
        }
        return res;
    }
}
