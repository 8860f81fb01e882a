/*
 * Tests MqttClientManager in two groups. The first builds a manager with only a SystemConfig and
 * calls dataAnalysis on nested maps shaped like JsonParser results: topicData with an optional
 * loop, dataMap, lineDataMap keyed by loop, and moreLoopDataMap holding child results. It then
 * reads each result's private fields by reflection into sorted text. The second group uses mocked
 * services and a local MQTT broker: initializeClients connects the listed brokers, a separate Paho
 * v3 client publishes test messages, and the test waits for the saves made to the mocked InfluxDB
 * manager.
 */
package com.lordara.eboxjava.mqtt;

import com.baomidou.mybatisplus.core.MybatisConfiguration;
import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.metadata.TableInfoHelper;
import com.lordara.eboxjava.entity.JsonMappingRule;
import com.lordara.eboxjava.entity.MqttBroker;
import com.lordara.eboxjava.entity.MqttSubscription;
import com.lordara.eboxjava.entity.SystemConfig;
import com.lordara.eboxjava.influx.InfluxDbClientsManager;
import com.lordara.eboxjava.service.JsonMappingRuleService;
import com.lordara.eboxjava.service.JsonMappingValueService;
import com.lordara.eboxjava.service.MqttBrokerService;
import com.lordara.eboxjava.service.MqttPushConfigurationService;
import com.lordara.eboxjava.service.MqttSubscriptionService;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.ibatis.builder.MapperBuilderAssistant;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * How MqttClientManager.dataAnalysis turns a JsonParser result into the values it publishes to
 * LordaRa/{project}/{loop}/{key} and saves with tags code = loop, node = key. Plain JUnit, no
 * Spring; the broker cases at the end use the local Mosquitto with mocked services.
 */
class DataAnalysisTest {

    /**
     * Manager for project demo with every other collaborator null; the dataAnalysis tests pass
     * with only the project name set.
     */
    private final MqttClientManager manager = manager("demo");

    private static MqttClientManager manager(String project) {
        SystemConfig systemConfig = new SystemConfig();
        systemConfig.setProjectName(project);
        return new MqttClientManager(null, null, null, null, null, null, systemConfig, null);
    }

    /** One JsonParser result. */
    private static Map<String, Object> part(Map<String, String> topicData, Map<String, String> dataMap,
                                            Map<String, List<Map<String, String>>> lineDataMap,
                                            List<Map<String, Object>> children) {
        // The four keys are the names dataAnalysis reads from each part, and moreLoopDataMap
        // carries the nested parts.
        Map<String, Object> part = new HashMap<>();
        part.put("topicData", topicData);
        part.put("dataMap", dataMap);
        part.put("lineDataMap", lineDataMap);
        part.put("moreLoopDataMap", children);
        return part;
    }

    private static Map<String, Object> part(Map<String, String> topicData, Map<String, String> dataMap,
                                            List<Map<String, Object>> children) {
        // Shorthand for a part with an empty lineDataMap.
        return part(topicData, dataMap, Collections.emptyMap(), children);
    }

    /** topic -> "code node value" of each result. */
    private static Map<String, String> published(Map<String, ?> res) throws ReflectiveOperationException {
        // A TreeMap keyed by topic, so the result does not depend on the iteration order of res.
        Map<String, String> out = new TreeMap<>();
        for (Object data : res.values()) {
            out.put(field(data, "topic"), field(data, "code") + " " + field(data, "node") + " " + field(data, "value"));
        }
        return out;
    }

    private static String field(Object data, String name) throws ReflectiveOperationException {
        // getDeclaredField searches only the result's own class, not its superclasses, and
        // setAccessible allows reading a private field. String.valueOf turns null into "null".
        Field field = data.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return String.valueOf(field.get(data));
    }

    @Test
    void eachValueGoesToItsLoop() throws Exception {
        // Neither the grandchild nor its parent has a loop, so the grandchild falls back two
        // levels to E1 from the top message.
        Map<String, Object> grandChild = part(Collections.emptyMap(), Map.of("Q", "3"), List.of());
        Map<String, Object> message = part(Map.of("loop", "E1"), Map.of("Ua", "220.5"),
                Map.of("E2", List.of(Map.of("P", "1200"), Map.of("Q", "310")), "E3", List.of(Map.of("P", "800.5"))),
                List.of(part(Map.of("loop", "F1"), Map.of("P", "12.5"), List.of()),
                        part(Collections.emptyMap(), Map.of("T", "21"), List.of(grandChild))));

        // the message's loop, each line of lineDataMap, a child's own loop, and the parent's
        // loop for a child (and its children) without one
        assertEquals(Map.of(
                "LordaRa/demo/E1/Ua", "E1 Ua 220.5",
                "LordaRa/demo/E2/P", "E2 P 1200",
                "LordaRa/demo/E2/Q", "E2 Q 310",
                "LordaRa/demo/E3/P", "E3 P 800.5",
                "LordaRa/demo/F1/P", "F1 P 12.5",
                "LordaRa/demo/E1/T", "E1 T 21",
                "LordaRa/demo/E1/Q", "E1 Q 3"), published(manager.dataAnalysis(message)));
    }

    @Test
    void valuesWithoutAnyLoopAreDropped() throws Exception {
        // With no loop at the top, Ua and the child's T are dropped. The E2 row of lineDataMap and
        // child F1 still publish because each carries its own loop.
        Map<String, Object> message = part(Collections.emptyMap(), Map.of("Ua", "220.5"),
                Map.of("E2", List.of(Map.of("P", "1200"))),
                List.of(part(Collections.emptyMap(), Map.of("T", "21"), List.of()),
                        part(Map.of("loop", "F1"), Map.of("P", "12.5"), List.of())));

        assertEquals(Map.of("LordaRa/demo/E2/P", "E2 P 1200", "LordaRa/demo/F1/P", "F1 P 12.5"),
                published(manager.dataAnalysis(message)));
    }

    /** A manager over mocked services whose brokers are the given ones. */
    private static MqttClientManager manager(InfluxDbClientsManager influx, MqttSubscriptionService subscriptions,
                                            JsonMappingRuleService rules, MqttBroker... brokers) {
        // initializeClients gets exactly the given brokers from this list.
        MqttBrokerService brokerService = mock(MqttBrokerService.class);
        when(brokerService.list()).thenReturn(List.of(brokers));
        SystemConfig systemConfig = new SystemConfig();
        systemConfig.setProjectName("demo");
        // The fifth collaborator stays null and the others are mocks. influx may be null when a
        // test checks no saves.
        return new MqttClientManager(brokerService, subscriptions, mock(MqttPushConfigurationService.class), rules, null,
                mock(JsonMappingValueService.class), systemConfig, influx);
    }

    private static MqttBroker broker(int id, String type, String password) {
        MqttBroker broker = new MqttBroker();
        broker.setId(id);
        broker.setBrokerUrl("tcp://127.0.0.1:1883");
        // A nanoTime suffix gives each client a fresh id, because an MQTT broker disconnects an
        // earlier client that has the same id.
        broker.setClientId("test-" + System.nanoTime());
        broker.setPassword(password);
        broker.setConnectionType(type);
        return broker;
    }

    private static void close(MqttClientManager manager) throws Exception {
        // The manager holds Paho MQTT v5 clients, unlike the v3 client the test publishes with.
        // Each one is disconnected and then closed.
        for (org.eclipse.paho.mqttv5.client.MqttClient client : manager.getClientMap().values()) {
            client.disconnect();
            client.close();
        }
    }

    @Test
    void eachSubscriptionParsesItsMessagesWithItsOwnFormatAndRules() throws Exception {
        // Registers JsonMappingRule's table info with MyBatis-Plus, so that query wrappers on that
        // entity can be built without Spring.
        TableInfoHelper.initTableInfo(new MapperBuilderAssistant(new MybatisConfiguration(), ""), JsonMappingRule.class);
        // A unique topic root keeps messages from other runs on the same broker out of these
        // subscriptions.
        String base = "t" + System.nanoTime();
        MqttSubscription a = new MqttSubscription();
        a.setId(1);
        // topic is the MQTT filter, where + matches one level. topicFormat names that level
        // {loop}, so L1 in <base>/a/L1 becomes the loop.
        a.setTopic(base + "/a/+");
        a.setTopicFormat(base + "/a/{loop}");
        MqttSubscription b = new MqttSubscription();
        b.setId(2);
        b.setTopic(base + "/b/+");
        b.setTopicFormat(base + "/b/{loop}");
        MqttSubscriptionService subscriptions = mock(MqttSubscriptionService.class);
        when(subscriptions.list(any(Wrapper.class))).thenReturn(List.of(a, b));
        JsonMappingRule ruleA = new JsonMappingRule();
        ruleA.setParentId(0L);
        ruleA.setJsonPath("$.v");
        ruleA.setKeyField("v");
        ruleA.setValueField("v");
        ruleA.setCustomName("A");
        JsonMappingRule ruleB = new JsonMappingRule();
        ruleB.setParentId(0L);
        ruleB.setJsonPath("$.w");
        ruleB.setKeyField("w");
        ruleB.setValueField("w");
        ruleB.setCustomName("B");
        JsonMappingRuleService rules = mock(JsonMappingRuleService.class);
        // Successive list calls return ruleA and then ruleB. The assertions expect subscription a
        // to use rule A and b to use rule B, so rules must be loaded for a before b.
        when(rules.list(any(Wrapper.class))).thenReturn(List.of(ruleA), List.of(ruleB));
        InfluxDbClientsManager influx = mock(InfluxDbClientsManager.class);
        // The one broker has connection type subscribe; the subscriptions it listens to come from
        // the mocked service.
        MqttClientManager manager = manager(influx, subscriptions, rules, broker(1, "subscribe", "x"));
        manager.initializeClients();
        try {
            // A separate client with in-memory persistence publishes at QoS 0 without retain, so
            // the manager must already be subscribed when these messages are sent.
            MqttClient client = new MqttClient("tcp://127.0.0.1:1883", "test-" + System.nanoTime(), new MemoryPersistence());
            client.connect();
            client.publish(base + "/a/L1", "{\"v\":1}".getBytes(), 0, false);
            client.publish(base + "/b/L2", "{\"w\":2}".getBytes(), 0, false);
            client.disconnect();
            client.close();

            // Messages are handled on the client's own threads, so each check waits up to 5000 ms.
            // The arguments are the project, the loop from the topic, the rule's custom name and
            // the value read by $.v or $.w.
            verify(influx, timeout(5000)).saveAll(eq("demo"), eq("L1"), eq("A"), eq("1"), anyLong());
            verify(influx, timeout(5000)).saveAll(eq("demo"), eq("L2"), eq("B"), eq("2"), anyLong());
        } finally {
            close(manager);
        }
    }

    @Test
    void aBrokerWithoutPasswordConnects() throws Exception {
        // A push broker with a null password. The other services stay null, since only the
        // connection is checked.
        MqttClientManager manager = manager(null, null, null, broker(7, "push", null));
        manager.initializeClients();
        try {
            // The client map is keyed by broker id, here 7.
            assertTrue(manager.getClientMap().get(7).isConnected());
        } finally {
            close(manager);
        }
    }
}
