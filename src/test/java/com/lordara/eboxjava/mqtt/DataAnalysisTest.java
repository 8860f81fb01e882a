package com.lordara.eboxjava.mqtt;

import com.lordara.eboxjava.entity.SystemConfig;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * How MqttClientManager.dataAnalysis turns a JsonParser result into the values it publishes to
 * LordaRa/{project}/{loop}/{key} and saves with tags code = loop, node = key. Plain JUnit, no
 * Spring, no broker.
 */
class DataAnalysisTest {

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
        Map<String, Object> part = new HashMap<>();
        part.put("topicData", topicData);
        part.put("dataMap", dataMap);
        part.put("lineDataMap", lineDataMap);
        part.put("moreLoopDataMap", children);
        return part;
    }

    private static Map<String, Object> part(Map<String, String> topicData, Map<String, String> dataMap,
                                            List<Map<String, Object>> children) {
        return part(topicData, dataMap, Collections.emptyMap(), children);
    }

    /** topic -> "code node value" of each result. */
    private static Map<String, String> published(Map<String, ?> res) throws ReflectiveOperationException {
        Map<String, String> out = new TreeMap<>();
        for (Object data : res.values()) {
            out.put(field(data, "topic"), field(data, "code") + " " + field(data, "node") + " " + field(data, "value"));
        }
        return out;
    }

    private static String field(Object data, String name) throws ReflectiveOperationException {
        Field field = data.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return String.valueOf(field.get(data));
    }

    @Test
    void eachValueGoesToItsLoop() throws Exception {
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
        Map<String, Object> message = part(Collections.emptyMap(), Map.of("Ua", "220.5"),
                Map.of("E2", List.of(Map.of("P", "1200"))),
                List.of(part(Collections.emptyMap(), Map.of("T", "21"), List.of()),
                        part(Map.of("loop", "F1"), Map.of("P", "12.5"), List.of())));

        assertEquals(Map.of("LordaRa/demo/E2/P", "E2 P 1200", "LordaRa/demo/F1/P", "F1 P 12.5"),
                published(manager.dataAnalysis(message)));
    }
}
